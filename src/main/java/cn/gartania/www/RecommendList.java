/*
 * Configures ListActivity for the recommend feed. initUrl is assigned before super.onCreate runs,
 * and setupMessage assigns this screen's message identity codes 11 to 18.
 */
package cn.gartania.www;

import android.os.Bundle;

public class RecommendList extends ListActivity {


	@Override
	public void onCreate(Bundle savedInstanceState) {
		initUrl = "http://iapp.vuclip.com/Recommend.do?token=%s&isCompress=1&type=android_91_casee";
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void setupMessage() {
		// These values keep this screen's codes apart from the 31 to 38 range that
		// SearchQueryResults uses.
		NOTIFY_SERVICE_MESSAGE_VIDEO_DETAIL_FAILED = 11;
		NOTIFY_SERVICE_MESSAGE_VIDEO_TRANSCODE_FAILED = 12;
		NOTIFY_SERVICE_MESSAGE_VIDEO_DETAIL = 13;
		NOTIFY_SERVICE_MESSAGE_FETCHER_FAILED = 14;
		NOTIFY_SERVICE_MESSAGE_RECOMMEND = 15;
		NOTIFY_SERVICE_MESSAGE_RECOMMEND_MORE = 16;
		NOTIFY_SERVICE_MESSAGE_IMAGE = 17;
		NOTIFY_SERVICE_MESSAGE_IMAGE_FAILED = 18;
	}

}
