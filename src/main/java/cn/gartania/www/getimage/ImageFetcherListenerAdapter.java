/*
 * A no-op ImageFetcherListener; subclasses override only the callbacks they need.
 */
package cn.gartania.www.getimage;

public class ImageFetcherListenerAdapter implements ImageFetcherListener {
	@Override
	public void onException(Exception e) {
	}

	@Override
	public void onFetched(String url, int index) {
	}

	@Override
	public void onFaild() {
	}

}
