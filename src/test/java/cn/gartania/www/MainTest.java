/*
 * Covers the launch screen. Main gets a token from the test server and checks network and storage,
 * then either starts TabFrame and finishes, or shows a dialog. start() reuses one Host, so a test
 * can launch Main twice against the same service and preferences. waitForStart and waitForDialog
 * poll because these outcomes arrive asynchronously; after five seconds they give up and may
 * return null.
 */
package cn.gartania.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import cn.garvaBex.www.R;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start-up. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	Host host;

	/**
	 * Makes the host on the first call only.
	 */
	Main start() throws Exception {
		if (host == null) {
			host = new Host();
		}
		return host.open(Main.class, new Intent(Intent.ACTION_MAIN));
	}

	static Intent waitForStart(Host host) {
		Intent[] started = new Intent[1];
		// The array lets the lambda keep the intent it took, since getNextStartedActivity removes
		// it from the queue.
		Host.waitFor(() -> (started[0] = shadowOf(host.app).getNextStartedActivity()) != null, 5000);
		return started[0];
	}

	static AlertDialog waitForDialog() {
		Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void getsTokenAndOpensTabFrame() throws Exception {
		Main main = start();
		Intent next = waitForStart(host);
		assertEquals(TabFrame.class.getName(), next.getComponent().getClassName());
		// The token came from the server, which was asked exactly once.
		assertTrue(host.service.token().startsWith("t"));
		assertEquals(1, Host.server.hits("/getToken.jsp"));
		assertTrue(main.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void tokenFailureShowsDialogOneWhichFinishes() throws Exception {
		host = new Host();
		// The port is freed as soon as the socket closes, so pointing the proxy at it leaves
		// nothing to answer and the token request fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			Host.proxy(closed.getLocalPort());
		}
		Main main = start();
		AlertDialog dialog = waitForDialog();
		assertEquals(main.getString(R.string.alert_dialog_two_buttons_title_nonet), shadowOf(dialog).getTitle());
		assertNull(shadowOf(host.app).getNextStartedActivity());
		// The positive button on the no-network dialog finishes Main instead of going on.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(main::isFinishing, 1000));
	}

	@Test
	public void offlineGoesOnWithAStoredTokenOnly() throws Exception {
		host = new Host();
		// Network type -1 is used here as offline.
		host.network(-1);
		Main main = start();
		AlertDialog dialog = waitForDialog();
		assertEquals(main.getString(R.string.alert_dialog_two_buttons_title_nonet), shadowOf(dialog).getTitle());
		assertNull(shadowOf(host.app).getNextStartedActivity());

		// A token kept in the "mobileTV" preferences lets the next start go on offline without
		// asking the server.
		host.service.getSharedPreferences("mobileTV", 0).edit().putString("token", "kept").commit();
		// Cleared so the null check below sees only dialogs from the second start.
		ShadowAlertDialog.reset();
		main = start();
		assertEquals(TabFrame.class.getName(), waitForStart(host).getComponent().getClassName());
		assertEquals(0, Host.server.hits("/getToken.jsp"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void storageWarningsStillGoOn() throws Exception {
		host = new Host();
		// With a card of zero size the no-sdcard dialog shows, and its positive button still goes
		// on to TabFrame.
		host.card(0, 0);
		Main main = start();
		AlertDialog dialog = waitForDialog();
		assertEquals(main.getString(R.string.alert_dialog_no_sdcard), shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(TabFrame.class.getName(), waitForStart(host).getComponent().getClassName());

		// 4 GB with 100 MB left: less than 200 MB left.
		host.card(1024 * 1024, 25600);
		ShadowAlertDialog.reset();
		main = start();
		dialog = waitForDialog();
		assertEquals(main.getString(R.string.alert_dialog_nomorespace), shadowOf(dialog).getTitle());
		// peek leaves the intent queued for waitForStart; the 200 ms check shows that TabFrame is
		// held back while the low-space dialog is up.
		assertFalse(Host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null, 200));
		// Cancelling the dialog, not only its button, lets start-up go on.
		dialog.cancel();
		assertEquals(TabFrame.class.getName(), waitForStart(host).getComponent().getClassName());
	}
}
