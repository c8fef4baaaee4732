/*
 * Lists search results page by page on top of ListActivity. The query text comes from an
 * ACTION_SEARCH intent, both at creation and on later intents. initRequest builds the search URL
 * from the service token, the encoded query and the page number, then passes it to getData.
 * showMoreBtn ends the list with a next-page item that carries the URL of the following page.
 * setupMessage assigns message codes 31 to 38.
 */
package cn.gartania.www;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import cn.gartania.www.dataStruct.BaseClientItem;
import cn.gartania.www.dataStruct.NextPageClientItem;
import cn.garvaBex.www.R;

import java.net.URLEncoder;

public class SearchQueryResults extends ListActivity {

	@Override
	protected void setupMessage() {
		NOTIFY_SERVICE_MESSAGE_VIDEO_DETAIL_FAILED = 31;
		NOTIFY_SERVICE_MESSAGE_VIDEO_TRANSCODE_FAILED = 32;
		NOTIFY_SERVICE_MESSAGE_VIDEO_DETAIL = 33;
		NOTIFY_SERVICE_MESSAGE_FETCHER_FAILED = 34;
		NOTIFY_SERVICE_MESSAGE_RECOMMEND = 35;
		NOTIFY_SERVICE_MESSAGE_RECOMMEND_MORE = 36;
		NOTIFY_SERVICE_MESSAGE_IMAGE = 37;
		NOTIFY_SERVICE_MESSAGE_IMAGE_FAILED = 38;
	}

	/**
	 * Starts at 1, and showMoreBtn increments it before building each next-page URL, so after the
	 * first page the item points at p=2.
	 */
	private int page = 1;
	private String queryString;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reset before super.onCreate runs, so any request started from there uses page 1.
		page = 1;
		super.onCreate(savedInstanceState);
		
	    Intent intent = getIntent();
	    String intentAction = intent.getAction();
	    if (Intent.ACTION_SEARCH.equals(intentAction)) {
	      doSearchQuery(intent, "onCreate()");
	    }
	}

	@Override
	protected boolean onBack() {
		finish();
		return true;
	}
	
	@Override
	protected void initRequest() {
		// Needs a connected serviceBinder and a non-null queryString, since URLEncoder.encode
		// throws NullPointerException on null.
		String token = serviceBinder.token();
		// The one-argument encode uses the platform default charset and turns spaces into "+",
		// e.g. "cat video" becomes "cat+video".
		String q = URLEncoder.encode(queryString);
		String url = String.format("http://iapp.vuclip.com/search.do?token=%s&q=%s&isCompress=1&p=%d&type=android_91_casee", token, q, page);
		getData(url, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_list_search);
		// The search entry is hidden because this screen is already showing search results.
		item.setVisible(false);
		return true;
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);	
		// The new search replaces the launch intent, and its results replace the list.
		setIntent(intent);
		String intentAction = intent.getAction();
	    if (Intent.ACTION_SEARCH.equals(intentAction)) {
	      doSearchQuery(intent, "onNewIntent()");
	      // If the service is not connected yet, the new query is only stored here and no request
	      // is sent.
	      if (serviceBinder != null) {
	        page = 1;
	        initRequest();
	      }
	    }
	}
	
	private void doSearchQuery(Intent intent, String launchVar) {
		queryString = intent.getStringExtra(SearchManager.QUERY);
	}
	
	@Override
	protected void noResult() {
		Toast.makeText(this, getResources().getString(R.string.no_result), Toast.LENGTH_SHORT).show();
		finish();
	}
	
	@Override
	protected void showMoreBtn() {
		if (messageList != null && messageList.size() > 0) {
			int listSize = messageList.size();
			if (listSize > 0) {
				BaseClientItem lastItem = messageList.get(listSize - 1);
				// Removing any old next-page item first keeps at most one at the end; e.g. [10
				// results, next p=2] becomes [10 results, next p=3].
				if (lastItem instanceof NextPageClientItem) {
					messageList.remove(lastItem);
				}
				NextPageClientItem nextPageItem = new NextPageClientItem();
				nextPageItem.type = BaseClientItem.ITEM_NEXTPAGE;
				String token = serviceBinder.token();
				String q = URLEncoder.encode(queryString);
				page++;
				String url = String.format("http://iapp.vuclip.com/search.do?token=%s&q=%s&isCompress=1&p=%d&type=android_91_casee", token, q, page);
				nextPageItem.nextPageUrl = url;
				messageList.add(nextPageItem);
			}
		}
	}

}
