/*
 * Checks the library tab against a test host. library() queues two downloads from the home list,
 * waits for both to finish and returns the library list once it shows two rows. The tests then
 * check the row text and icons, that a newly finished download reloads the list, the delete mode
 * switched by menu and back key, and that tapping a row opens the player on the local file or
 * shows a toast when the file is gone. Each test gets its Host from library(), so the inherited
 * stopService stops it afterwards.
 */
package cn.gartania.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import cn.gartania.www.dataStruct.VideoClientItem;
import cn.garvaBex.www.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** The library tab. */
@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest extends HostedTest {

	/** Downloads the two recommended videos and shows the library tab. */
	ListView library() throws Exception {
		// Assigned to the inherited field so that stopService stops this host after the test.
		host = new Host();
		TabFrame frame = host.tabs();
		// Tab 1 is the home list, whose rows 4 and 5 are its two video rows, "Morning report" and
		// "Live concert".
		ListView home = Host.loaded((ListActivity) Host.tab(frame, 1));
		DownloadTest.choose(home, 4, "Download");
		DownloadTest.choose(home, 5, "Download");
		// Both downloads must be finished in library(host, 1) before the library tab is read, or
		// it would list fewer rows; the wait allows ten seconds.
		assertTrue(Host.waitFor(() -> DownloadTest.library(host, 1).size() == 2, 10000));
		// Tab 4 is the library screen, and its list is found by view id.
		ListView list = Host.tab(frame, 4).findViewById(R.id.MyListView);
		// The list fills after the tab opens, so the row count is polled.
		assertTrue(Host.waitFor(() -> list.getChildCount() == 2, 5000));
		return list;
	}

	/**
	 * Counts rows whose delete icon is visible: 0 means normal mode, and the row count means
	 * delete mode.
	 */
	static int deleteButtons(ListView list) {
		int shown = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			shown += list.getChildAt(i).findViewById(R.id.deleteicon).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		return shown;
	}

	@Test
	public void listsFinishedDownloadsAndReloadsWhenOneFinishes() throws Exception {
		ListView list = library();
		// Durations show as mm:ss, or h:mm:ss past an hour, so 125 seconds reads 02:05.
		assertEquals(Arrays.asList("Morning report | 02:05", "Live concert | 01:02:05"), Host.rows(list));
		assertTrue(Host.waitFor(() -> RecommendListTest.served(list.getChildAt(0)) && RecommendListTest.served(list.getChildAt(1)), 5000));

		// A third video is queued straight through the service, using the same local file as v1;
		// its 300 seconds should read 05:00.
		VideoClientItem video = DownloadTest.video("v3", "City council", 1000, "http://127.0.0.1:" + Host.server.port() + "/file/v1.mp4");
		video.duration = 300;
		assertTrue(host.service.addToQueue(video));
		// Nothing here refreshes the list, so the third row appears only if the library reloads
		// when a download finishes.
		assertTrue(Host.waitFor(() -> list.getChildCount() == 3, 5000));
		assertEquals("City council | 05:00", Host.rows(list).get(2));
	}

	@Test
	public void deleteModeShowsTheDeleteButtonsAndDeleteRemovesRowAndFile() throws Exception {
		ListView list = library();
		// The list's context is the library activity itself, so its menu and key handlers can be
		// called directly.
		LibraryActivity library = (LibraryActivity) list.getContext();
		RoboMenu menu = new RoboMenu(library);
		library.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.menu_library_done).isVisible());
		assertEquals(0, deleteButtons(list));

		// Delete turns on delete mode: both rows show their delete button, and the menu swaps
		// delete for done.
		assertTrue(library.onOptionsItemSelected(menu.findItem(R.id.menu_library_delete)));
		assertTrue(Host.waitFor(() -> deleteButtons(list) == 2, 1000));
		assertFalse(menu.findItem(R.id.menu_library_delete).isVisible());
		assertTrue(menu.findItem(R.id.menu_library_done).isVisible());
		assertTrue(library.onOptionsItemSelected(menu.findItem(R.id.menu_library_done)));
		assertTrue(Host.waitFor(() -> deleteButtons(list) == 0, 1000));
		assertTrue(menu.findItem(R.id.menu_library_delete).isVisible());

		library.onOptionsItemSelected(menu.findItem(R.id.menu_library_delete));
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back in delete mode is consumed and leaves the mode; a second back is not consumed.
		assertTrue(library.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(Host.waitFor(() -> deleteButtons(list) == 0, 1000));
		assertFalse(library.onKeyDown(KeyEvent.KEYCODE_BACK, back));

		library.onOptionsItemSelected(menu.findItem(R.id.menu_library_delete));
		// Entering the mode was already asserted above, so the result is not checked here.
		Host.waitFor(() -> deleteButtons(list) == 2, 1000);
		// Deleting row 0 removes v1's file and its library entry and shrinks the list to one row,
		// while v2 is kept.
		list.getChildAt(0).findViewById(R.id.deleteicon).performClick();
		assertFalse(DownloadTest.file("v1").exists());
		assertTrue(DownloadTest.file("v2").exists());
		assertEquals(Arrays.asList("Live concert"), DownloadTest.captions(DownloadTest.library(host, 1)));
		assertTrue(Host.waitFor(() -> list.getChildCount() == 1, 1000));
	}

	@Test
	public void tapPlaysTheFileOrSaysItIsGone() throws Exception {
		ListView list = library();
		// Row 1 is v2: the player gets its local path with stream false, so the VideoView receives
		// a file path, not a URI.
		Host.tap(list, 1);
		videoView player = (videoView) host.follow();
		assertEquals(DownloadTest.file("v2").getPath(), player.getIntent().getStringExtra("path"));
		assertFalse(player.getIntent().getBooleanExtra("stream", true));
		assertEquals(DownloadTest.file("v2").getPath(), shadowOf((android.widget.VideoView) player.findViewById(R.id.surface_view)).getVideoPath());

		// Once the file behind row 0 is removed, tapping it shows a toast and starts no activity.
		assertTrue(DownloadTest.file("v1").delete());
		Host.tap(list, 0);
		assertEquals("file does not exist", ShadowToast.getTextOfLatestToast());
		assertNull(host.follow());
	}
}
