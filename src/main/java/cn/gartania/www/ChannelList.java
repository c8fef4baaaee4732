/*
 * List screen that sets its own request URL template and its own message identity numbers, then
 * leaves the rest to inherited ListActivity code.
 */
package cn.gartania.www;

import android.os.Bundle;

public class ChannelList extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Set before super.onCreate so the value is already in place when the inherited onCreate
		// runs; the %s placeholder is left for a token.
		this.initUrl = "http://iapp.vuclip.com/channel.do?token=%s&isCompress=1&type=android_91_casee";
		
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
	protected void setupMessage() {
	
		NOTIFY_SERVICE_MESSAGE_VIDEO_DETAIL_FAILED = 21;
		NOTIFY_SERVICE_MESSAGE_VIDEO_TRANSCODE_FAILED = 22;
		NOTIFY_SERVICE_MESSAGE_VIDEO_DETAIL = 23;
		NOTIFY_SERVICE_MESSAGE_FETCHER_FAILED = 24;
		NOTIFY_SERVICE_MESSAGE_RECOMMEND = 25;
		NOTIFY_SERVICE_MESSAGE_RECOMMEND_MORE = 26;
		
		NOTIFY_SERVICE_MESSAGE_IMAGE = 27;
		NOTIFY_SERVICE_MESSAGE_IMAGE_FAILED = 28;
		
	}

}
