/*
 * Tests the home list built from the recommend feed, its images, feed parsing and failure
 * handling. served() tells a fetched icon from a placeholder by bitmap width, and the image tests
 * poll it. Each test makes its own Host, except the parser test, which runs FeedParser directly on
 * a string.
 */
package cn.gartania.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.gartania.www.dataStruct.ADClientItem;
import cn.gartania.www.dataStruct.BaseClientItem;
import cn.gartania.www.dataStruct.ImageClientItem;
import cn.gartania.www.dataStruct.VideoClientItem;
import cn.gartania.www.paser.FeedParser;
import cn.gartania.www.paser.FeedParserListenerAdapter;
import cn.gartania.www.service.ParamSetting;
import cn.garvaBex.www.R;

import java.io.ByteArrayInputStream;
import java.io.File;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The home list. */
@RunWith(RobolectricTestRunner.class)
public class RecommendListTest {
	/** Whether the row's icon is the served image (16 pixels wide; the placeholders have 48). */
	static boolean served(View row) {
		Drawable d = ((ImageView) row.findViewById(R.id.listicon)).getDrawable();
		// A placeholder need not be a BitmapDrawable, so the type is checked before the width is
		// read.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 16;
	}

	@Test
	public void listsTheRecommendFeedWithAdFirst() throws Exception {
		ListView list = new Host().home();
		// Row 0 is the ad and row 1 an image item, both with empty text; channel rows show name
		// and description, and video rows show caption and duration.
		assertTrue(list.getItemAtPosition(0) instanceof ADClientItem);
		assertTrue(list.getItemAtPosition(1) instanceof ImageClientItem);
		assertEquals(Arrays.asList("", "", "News | Reports from today", "Music | Concerts and clips",
				"Morning report | 02:05", "Live concert | 01:02:05"), Host.rows(list));
	}

	@Test
	public void eachImageIsFetchedOnceAndShownWhenItArrives() throws Exception {
		ListView list = new Host().home();
		// Rows 1, 2 and 4 carry images, and each of the three image paths counted below must be
		// requested once.
		assertTrue(Host.waitFor(() -> served(list.getChildAt(1)) && served(list.getChildAt(2)) && served(list.getChildAt(4)), 5000));
		// The fetched image is saved under the image path as v1.jpg.
		assertTrue(new File(ParamSetting.getImagePath("v1.jpg")).isFile());
		// Building row 4 again must not fetch again; the 200 ms pause gives a second request time
		// to arrive and show in the count.
		list.getAdapter().getView(4, null, list);
		Host.waitFor(() -> false, 200);
		assertEquals(1, Host.server.hits("/video/v1.png"));
		assertEquals(1, Host.server.hits("/channel/news.png"));
		assertEquals(1, Host.server.hits("/banner/top.png"));
	}

	@Test
	public void anImageThatCannotBeSavedIsNotFetchedAgainAndAgain() throws Exception {
		Host host = new Host();
		host.service();
		// Removing the image folder once the service is up makes saving fail; the video image must
		// still be requested only once in half a second.
		File folder = new File(ParamSetting.ImagePath());
		for (File f : folder.listFiles()) {
			f.delete();
		}
		folder.delete();
		host.home();
		Host.waitFor(() -> false, 500);
		assertEquals(1, Host.server.hits("/video/v1.png"));
	}

	@Test
	public void numbersInAFeedMayHaveSpaceAroundThem() throws Exception {
		// Spaces and newlines around numbers must be trimmed before parsing: " 1 ", "\n125\n" and
		// " 64000".
		String xml = "<feed><item type=\"video_list\"><id>v1</id><type> 1 </type><duration>\n125\n</duration></item>"
				+ "<item type=\"video_detail\"><vid>v2</vid><videosize> 64000</videosize></item></feed>";
		FeedParserListenerAdapter listener = new FeedParserListenerAdapter();
		FeedParser.getDefault().parse(new ByteArrayInputStream(xml.getBytes()), listener);
		BaseClientItem[] items = listener.getFeedItems();
		// One item comes out for each item element, in feed order.
		assertEquals(2, items.length);
		assertEquals(125, ((VideoClientItem) items[0]).duration);
		assertEquals(64000, ((VideoClientItem) items[1]).size);
	}

	@Test
	public void aFailedFeedShowsNetErrorOrTheNetworkToastOffline() throws Exception {
		Host host = new Host();
		// The unreachable port makes the feed request fail, and the home tab shows "net error" in
		// its progress text.
		try (ServerSocket closed = new ServerSocket(0)) {
			Host.proxy(closed.getLocalPort());
		}
		ListActivity home = (ListActivity) Host.tab(host.tabs(), 1);
		TextView text = home.findViewById(R.id.progressText);
		assertTrue(Host.waitFor(() -> "net error".equals(text.getText().toString()), 5000));
		assertEquals(View.VISIBLE, text.getVisibility());

		// With no network, loading page 2 shows the network toast instead.
		host.network(-1);
		home.getData("http://iapp.videoservice.example/Recommend.do?p=2", true);
		assertTrue(Host.waitFor(() -> ShadowToast.getLatestToast() != null, 5000));
		assertEquals(home.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
	}
}
