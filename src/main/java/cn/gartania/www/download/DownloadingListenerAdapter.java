/*
 * No-op implementation of every DownloadingListener callback, so a listener can extend it and
 * override only the events it handles.
 */
package cn.gartania.www.download;

import cn.gartania.www.dataStruct.TranscodeItem;

public class DownloadingListenerAdapter implements DownloadingListener {

	public void onProgress(int finish, int total) {
	}

	public void onFinish() {
	}

	public void onCancel() {
	}

	public void onPause() {
	}

	public void onFailed() {

	}

	public void onStatus(String status) {

	}

	public void onStart() {
	}

	public void onException(Exception e) {
	}
	
	public void onTranscodeFinish(TranscodeItem item) {
	}

	public void onPercent(int percent) {
	}
	
	public void onTranscodeError(TranscodeItem item) {
	}
}
