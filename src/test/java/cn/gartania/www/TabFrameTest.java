/*
 * Tests the main TabFrame: the five tabs with their labels, icons and screens, the exit prompt on
 * back, the update prompt driven by a service broadcast, and the title-bar spinner driven by
 * download broadcasts. Broadcasts are sent from the frame with the service's message action and
 * identity extra, then a short wait lets the receiver run before the check.
 */
package cn.gartania.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabWidget;

import cn.gartania.www.service.BusinessService;
import cn.garvaBex.www.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main frame. */
@RunWith(RobolectricTestRunner.class)
public class TabFrameTest {
	@Test
	public void fiveTabsInOrderWithLabelsAndIcons() throws Exception {
		TabFrame frame = new Host().tabs();
		TabWidget tabs = frame.getTabWidget();
		// Host.tab counts from 1, so tab i + 1 matches label i.
		String[] labels = {"Home", "Channels", "Downloads", "Library", "Settings"};
		int[] icons = {R.drawable.tab_home, R.drawable.tab_channel, R.drawable.tab_download, R.drawable.tab_library,
				R.drawable.tab_setting};
		Class<?>[] screens = {RecommendList.class, ChannelList.class, DownloadActivity.class, LibraryActivity.class,
				SettingActivity.class};
		assertEquals(5, tabs.getTabCount());
		for (int i = 0; i < 5; i++) {
			View tab = tabs.getChildTabViewAt(i);
			assertEquals(labels[i], Host.texts(tab));
			ImageView icon = tab.findViewById(android.R.id.icon);
			// getCreatedFromResId gives the drawable resource the icon was loaded from.
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
			assertEquals(screens[i], Host.tab(frame, i + 1).getClass());
		}
	}

	@Test
	public void backAsksBeforeExit() throws Exception {
		TabFrame frame = new Host().tabs();
		// Back is consumed and asks first: the negative button keeps the frame and the positive
		// one finishes it.
		assertTrue(frame.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(frame.getString(R.string.alert_dialog_two_buttons_title), shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(Host.waitFor(frame::isFinishing, 100));
		frame.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(frame::isFinishing, 1000));
	}

	@Test
	public void updatePromptOnlyAboveVersionOne() throws Exception {
		TabFrame frame = new Host().tabs();
		// Opening the frame leads to an update prompt within five seconds, carrying the server's
		// message.
		assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(frame.getString(R.string.update_prompt), shadowOf(dialog).getTitle());
		assertEquals("Version 2 is out: faster start and a new library screen.", shadowOf(dialog).getMessage());

		ShadowAlertDialog.reset();
		Intent reply = new Intent(BusinessService.NOTIFY_SERVICE_MESSAGE);
		reply.putExtra(BusinessService.NOTIFY_SERVICE_MESSAGE_IDENTITY, BusinessService.NOTIFY_SERVICE_MESSAGE_CHECKUPDATE);
		// A reply with serverApp 1 brings no dialog.
		reply.putExtra("serverApp", 1);
		reply.putExtra("updateInfo", "same version");
		frame.sendBroadcast(reply);
		Host.waitFor(() -> false, 50);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void spinnerShowsForDownloadStatusFourOnly() throws Exception {
		TabFrame frame = new Host().tabs();
		// The spinner is the platform's circular progress view in the window decor, found by its
		// system id.
		int id = Resources.getSystem().getIdentifier("progress_circular", "id", "android");
		View spinner = frame.getWindow().getDecorView().findViewById(id);
		// Status 4 shows it and any other status hides it; the order 4, 2, 4, 0 checks showing,
		// hiding and showing again.
		for (int status : new int[] {4, 2, 4, 0}) {
			Intent reply = new Intent(BusinessService.NOTIFY_SERVICE_MESSAGE);
			reply.putExtra(BusinessService.NOTIFY_SERVICE_MESSAGE_IDENTITY, BusinessService.NOTIFY_SERVICE_MESSAGE_DOWNLOAD_NOTIFY);
			reply.putExtra("PREF_DOWNLOAD_TYPE", 1);
			reply.putExtra("PREF_DOWNLOAD_STATUS", status);
			frame.sendBroadcast(reply);
			Host.waitFor(() -> false, 20);
			assertEquals(status == 4, spinner.getVisibility() == View.VISIBLE);
		}
	}
}
