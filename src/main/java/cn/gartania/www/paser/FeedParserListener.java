/*
 * Receives what FeedParserHandler extracts: items, the token, global streaming and download flags,
 * the version and the update text.
 */
package cn.gartania.www.paser;

import cn.gartania.www.dataStruct.BaseClientItem;

public interface FeedParserListener {
	void onTokenLoad(String token);
	void onItemLoad(BaseClientItem item);
	void onStreaming(boolean streaming); 
	void onDownload(boolean download);
	void onVersion(int version);
	void onUpdateInfo(String info);
}
