/*
 * Checks the downloads tab against the queue that the service from Host keeps. Each test first
 * queues three items from channel 2's video dialogs. It then reads the rows by their text views
 * and by the drawable resource behind the status icon, and acts by clicking the row's buttons.
 * Every click is followed by a short wait so that the main looper runs what the click posted.
 */
package cn.gartania.www;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.gartania.www.service.BusinessService;
import cn.garvaBex.www.R;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The downloads tab. */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest extends HostedTest {

	/** Queues the two-part opera (its first part waits for the transcode) and the concert. */
	ListView queued() throws Exception {
		ListView list = channel(2);
		// In this order the opera's parts take rows 0 and 1 and the concert takes row 2, which
		// every test below relies on.
		DownloadTest.choose(list, 2, "Download");
		DownloadTest.choose(list, 1, "Download");
		DownloadActivity downloads = (DownloadActivity) Host.tab(frame, 3);
		ListView rows = downloads.findViewById(R.id.MyListView);
		assertTrue(Host.waitFor(() -> rows.getChildCount() == 3, 5000));
		return rows;
	}

	static int status(ListView list, int row) {
		// Gives the drawable resource the icon's background was built from: edit_pause for the
		// running row, edit_start for a waiting or paused one.
		return shadowOf(list.getChildAt(row).findViewById(R.id.statusicon).getBackground()).getCreatedFromResId();
	}

	static String text(ListView list, int row, int view) {
		return ((TextView) list.getChildAt(row).findViewById(view)).getText().toString();
	}

	static void click(ListView list, int row, int button) {
		list.getChildAt(row).findViewById(button).performClick();
		// A condition that never holds just turns the main looper for 50 ms.
		Host.waitFor(() -> false, 50);
	}

	@Test
	public void listsTheQueueWithTheRunningItemsProgress() throws Exception {
		ListView list = queued();
		for (int i = 0; i < 3; i++) {
			String[] rows = {"Two-part opera_1", "Two-part opera_2", "Live concert"};
			assertEquals(rows[i], text(list, i, R.id.listtext));
		}
		assertEquals("pause", text(list, 1, R.id.listdetail));
		assertEquals(R.drawable.edit_pause, status(list, 0));
		assertEquals(R.drawable.edit_start, status(list, 1));
		ProgressBar bar = list.getChildAt(0).findViewById(R.id.progress_horizontal);
		assertEquals(View.VISIBLE, bar.getVisibility());

		Intent progress = new Intent(BusinessService.NOTIFY_SERVICE_MESSAGE);
		progress.putExtra(BusinessService.NOTIFY_SERVICE_MESSAGE_IDENTITY, BusinessService.NOTIFY_SERVICE_MESSAGE_DOWNLOAD_NOTIFY);
		// With 12 * 1024 of 48 * 1024 bytes done, the running row should read "12KiB/48KiB" and
		// its bar should show 25, a quarter.
		progress.putExtra("PREF_DOWNLOAD_TYPE", 2);
		progress.putExtra("PREF_DOWNLOAD_DONE_SIZE", 12 * 1024);
		progress.putExtra("PREF_DOWNLOAD_TOTAL_SIZE", 48 * 1024);
		list.getContext().sendBroadcast(progress);
		// The transcode's own status lines keep coming, so each task is checked as it runs.
		long end = System.currentTimeMillis() + 2000;
		while (!"12KiB/48KiB".equals(text(list, 0, R.id.listdetail)) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals("12KiB/48KiB", text(list, 0, R.id.listdetail));
		assertEquals(25, bar.getProgress());
	}

	@Test
	public void statusButtonPausesOrSwitchesAndAFinishedRowLeaves() throws Exception {
		ListView list = queued();
		// A click on the running row's icon pauses it, so nothing runs and row 0 shows the start
		// icon again.
		click(list, 0, R.id.statusicon);
		assertEquals(-1, host.service.getCurItem());
		assertEquals(R.drawable.edit_start, status(list, 0));
		assertEquals("pause", text(list, 0, R.id.listdetail));

		click(list, 1, R.id.statusicon);
		assertEquals(1, host.service.getCurItem());
		assertEquals(R.drawable.edit_pause, status(list, 1));

		// Starting the concert pauses row 1. The concert then finishes, leaves the list, and is
		// the only finished library entry.
		click(list, 2, R.id.statusicon);
		assertEquals(R.drawable.edit_start, status(list, 1));
		assertTrue(Host.waitFor(() -> list.getChildCount() == 2, 5000));
		assertEquals(Arrays.asList("Live concert"), DownloadTest.captions(DownloadTest.library(host, 1)));
	}

	@Test
	public void deleteRemovesTheItemEverywhereAndTheEmptyQueueShowsItsImage() throws Exception {
		ListView list = queued();
		// Gives the first part a file on disk, so the last delete can be seen to remove it.
		Files.write(DownloadTest.file("v7_1").toPath(), new byte[100]);
		click(list, 2, R.id.deleteicon);
		// Deleting the concert and then the second part leaves only the first part, which is still
		// the running item at index 0.
		click(list, 1, R.id.deleteicon);
		assertEquals(Arrays.asList("Two-part opera_1"), DownloadTest.captions(DownloadTest.library(host, 0)));
		assertEquals(0, host.service.getCurItem());
		click(list, 0, R.id.deleteicon);
		assertFalse(DownloadTest.file("v7_1").exists());
		assertEquals(0, DownloadTest.library(host, 0).size());
		assertEquals(0, list.getAdapter().getCount());
		// Once the queue is empty, nothing starts again within 300 ms.
		assertFalse(Host.waitFor(() -> host.service.getCurItem() != -1, 300));
		DownloadActivity downloads = (DownloadActivity) list.getContext();
		assertEquals(View.VISIBLE, downloads.findViewById(R.id.ListImageView).getVisibility());
		assertEquals(View.INVISIBLE, list.getVisibility());
		assertEquals(R.drawable.nodownload,
				shadowOf(((android.widget.ImageView) downloads.findViewById(R.id.ListImageView)).getDrawable()).getCreatedFromResId());
	}
}
