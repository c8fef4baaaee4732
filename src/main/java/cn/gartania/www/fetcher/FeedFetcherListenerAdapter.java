/*
 * A no-op listener whose onProgress returns true, so downloads continue and subclasses override
 * only what they need.
 */
package cn.gartania.www.fetcher;

public class FeedFetcherListenerAdapter implements FeedFetcherListener {
	@Override
	public void onException(Exception e) {
	}

	@Override
	public void onFetched(String url, String charset, byte[] data) {
	}

	@Override
	public boolean onProgress(int percent) {
		return true;
	}

	@Override
	public void onFaild() {
	}

}
