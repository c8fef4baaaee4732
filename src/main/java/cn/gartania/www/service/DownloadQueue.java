package cn.gartania.www.service;

import cn.gartania.www.dataStruct.LibraryClientItem;
import cn.gartania.www.download.DownloadingListener;
import cn.gartania.www.download.DownloadingThread;

import java.util.ArrayList;
import java.util.List;

/**
 * The unfinished library items, downloaded one at a time. Each run gets its own
 * DownloadingThread, so the end of a paused or cancelled run still reports to the listener after
 * the next item has started.
 */
public class DownloadQueue {
	private final BusinessService service;
	private final DownloadingListener listener;
	private final List<LibraryClientItem> items = new ArrayList<LibraryClientItem>();
	/** Index of the running item, -1 when none runs. */
	private int curItem = -1;
	private DownloadingThread thread = null;

	public DownloadQueue(BusinessService service, DownloadingListener listener) {
		this.service = service;
		this.listener = listener;
	}

	/** Queues the library rows not yet finished. */
	public void Load() {
		service.getLibraryList(items, 0);
	}

	public void StartQueue() {
		startQueue(false);
	}

	/**
	 * Starts the first ready item when none runs. added tells that the call follows addToQueue;
	 * either way a running item is left alone.
	 */
	public void startQueue(boolean added) {
		if (curItem != -1) {
			return;
		}
		for (int i = 0; i < items.size(); i++) {
			// Only READY items start. Items left at STOP wait for changeStatus.
			if (items.get(i).downloadStatus == LibraryClientItem.DOWNLOAD_STATUS_READY) {
				start(i);
				return;
			}
		}
	}

	private void start(int pos) {
		LibraryClientItem item = items.get(pos);
		// A paused item restarted through changeStatus goes back to READY here.
		item.downloadStatus = LibraryClientItem.DOWNLOAD_STATUS_READY;
		curItem = pos;
		thread = new DownloadingThread(listener);
		thread.startDownloadThread(item.videoType != 1000, item.downloadUrl,
				ParamSetting.LibraryVideoPath() + item.videoPath());
	}

	private void pauseCurrent() {
		// curItem is cleared before the thread is told to pause, so a start that follows is not
		// blocked by this run.
		items.get(curItem).downloadStatus = LibraryClientItem.DOWNLOAD_STATUS_STOP;
		curItem = -1;
		thread.onPause();
	}

	public void addToQueue(LibraryClientItem item) {
		items.add(item);
	}

	public void getQueueList(List<LibraryClientItem> list) {
		list.addAll(items);
	}

	public LibraryClientItem getItem(int pos) {
		// Null for a position outside the queue, which lets callers ignore out-of-range taps.
		return pos >= 0 && pos < items.size() ? items.get(pos) : null;
	}

	public int getCurItem() {
		return curItem;
	}

	/** A tap on the running item pauses it; a tap on another pauses the running one and starts that. */
	public void changeStatus(int pos) {
		if (getItem(pos) == null) {
			return;
		}
		// Taken before pauseCurrent clears curItem.
		boolean running = pos == curItem;
		if (curItem != -1) {
			pauseCurrent();
		}
		if (!running) {
			start(pos);
		}
	}

	/** Removes the item, cancelling it first when it runs; false when there is no such item. */
	public boolean deleteItem(int pos) {
		if (getItem(pos) == null) {
			return false;
		}
		if (pos == curItem) {
			// Cancelled rather than paused, since the item leaves the queue.
			thread.onCancel();
		}
		delete(pos);
		return true;
	}

	/** Takes the item out of the queue, keeping curItem on the same running item. */
	public void delete(int pos) {
		// Later indices shift down by one, and curItem moves with them: deleting 0 while item 2
		// runs leaves curItem at 1.
		items.remove(pos);
		if (pos == curItem) {
			// The thread is not touched here; deleteItem cancels it first.
			curItem = -1;
		} else if (pos < curItem) {
			curItem--;
		}
	}

	/** Pauses the running item, so that its partial file is resumed next time. */
	public void Stop() {
		if (curItem != -1) {
			pauseCurrent();
		}
	}
}
