package cn.gartania.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@Test
	public void offlineWithoutTokenShowsDialogOne() throws Exception {
		Host host = new Host();
		host.network(-1);
		Main main = host.open(Main.class, new Intent());
		assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 2000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(cn.garvaBex.www.R.string.alert_dialog_two_buttons_title_nonet),
				shadowOf(dialog).getTitle());
	}
}
