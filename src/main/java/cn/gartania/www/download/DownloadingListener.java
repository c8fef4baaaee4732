/*
 * Callbacks through which a download or transcode task reports start, progress as counts or
 * percent, status text, end states and exceptions, plus the transcode item on error or finish.
 */
package cn.gartania.www.download;

import cn.gartania.www.dataStruct.TranscodeItem;

public interface DownloadingListener {
	public void onProgress(int finish, int total);

	public void onFinish();

	public void onCancel();

	public void onPause();

	public void onFailed();
	
	public void onStart();
	
	public void onPercent(int percent);

	public void onStatus(String status);

	public void onException(Exception e);
	
	public void onTranscodeError(TranscodeItem item);
	
	public void onTranscodeFinish(TranscodeItem item);
}
