/*
 * Tests the settings tab: the storage text, where the ad banner sits, the mobile-network setting
 * held by the service, and the about image that back or the menu closes. open() takes tab 5 from
 * the frame and pauses briefly so work the tab posted has run.
 */
package cn.gartania.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.garvaBex.www.R;

import com.casee.adsdk.CaseeAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** Settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	static SettingActivity open(Host host) {
		SettingActivity settings = (SettingActivity) Host.tab(host.tabs(), 5);
		Host.waitFor(() -> false, 20);
		return settings;
	}

	@Test
	public void showsStorageAndTheAdBanner() throws Exception {
		SettingActivity settings = open(new Host());
		// Shows used or free storage over the total, in Mb.
		assertEquals("2048Mb/4096Mb", ((TextView) settings.findViewById(R.id.setting_size_detail)).getText().toString());
		ViewGroup frame = settings.findViewById(R.id.settingFrame);
		// The ad view is the frame's last child, pinned to its bottom.
		View ad = frame.getChildAt(frame.getChildCount() - 1);
		assertTrue(ad instanceof CaseeAdView);
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) ad.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
	}

	@Test
	public void edgeSettingIsKeptByTheServiceAndDecidesMobileNetworks() throws Exception {
		Host host = new Host();
		host.network(ConnectivityManager.TYPE_MOBILE);
		SettingActivity settings = open(host);
		CheckBox edge = settings.findViewById(R.id.setting_net);
		// On a mobile network with the setting off, the service reports the network as not usable.
		assertFalse(edge.isChecked());
		assertFalse(host.service.isNetActive());

		// Each click flips the setting, shows a toast and changes the service's flag; while it is
		// on, mobile counts as active.
		edge.performClick();
		assertEquals(settings.getString(R.string.setting_change), ShadowToast.getTextOfLatestToast());
		assertTrue(host.service.getEdgeEnable());
		assertTrue(host.service.isNetActive());
		// Wi-Fi counts as active either way, so after the setting goes off again only mobile is
		// refused.
		host.network(ConnectivityManager.TYPE_WIFI);
		edge.performClick();
		assertTrue(host.service.isNetActive());
		host.network(ConnectivityManager.TYPE_MOBILE);
		assertFalse(host.service.isNetActive());

		// A third click turns it on again, and a newly opened settings tab reads it back as
		// checked.
		edge.performClick();
		SettingActivity again = open(host);
		assertTrue(((CheckBox) again.findViewById(R.id.setting_net)).isChecked());
	}

	@Test
	public void aboutImageShownByItsButtonAndHiddenByBack() throws Exception {
		SettingActivity settings = open(new Host());
		View image = settings.findViewById(R.id.setting_about_img);
		assertFalse(image.isShown());
		settings.findViewById(R.id.setting_about).performClick();
		assertTrue(image.isShown());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back is consumed only while the image is shown, so the second back is not.
		assertTrue(settings.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertFalse(image.isShown());
		assertFalse(settings.onKeyDown(KeyEvent.KEYCODE_BACK, back));

		settings.findViewById(R.id.setting_about).performClick();
		RoboMenu menu = new RoboMenu(settings);
		settings.onCreateOptionsMenu(menu);
		// onPrepareOptionsMenu shows the back item only while the image is shown.
		settings.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_list_back).isVisible());
		assertTrue(settings.onOptionsItemSelected(menu.findItem(R.id.menu_list_back)));
		assertFalse(image.isShown());
		settings.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.menu_list_back).isVisible());
	}
}
