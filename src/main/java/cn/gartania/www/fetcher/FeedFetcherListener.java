/*
 * Callbacks that FeedFetcher uses to report a downloaded feed, a failure, an exception or
 * progress.
 */
package cn.gartania.www.fetcher;

public interface FeedFetcherListener {
	void onFetched(String url,String charset,byte[] data);
	void onFaild();
	void onException(Exception e);
    boolean onProgress(int percent);
}
