/*
 * Callbacks that ImageFetcher uses to report a saved image by index, or a failure.
 */
package cn.gartania.www.getimage;

public interface ImageFetcherListener {
	void onFetched(String url, int index);
	void onFaild();
	void onException(Exception e);
}
