/*
 * Drives the channel tab (tab 2) through Host and checks its list by each row's joined texts. One
 * test opens a channel and taps the last row to append the next page. The other goes into channels
 * and comes back by the back key and by the back menu item, checking when that item is visible.
 */
package cn.gartania.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.ListView;

import cn.garvaBex.www.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** Channels. */
@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {
	static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	/**
	 * Builds the options menu the way the framework does before showing it, so each item's
	 * visibility matches the screen's current state.
	 */
	static RoboMenu menu(ListActivity screen) {
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void channelOpensItsVideosAndMoreAppendsTheNextPage() throws Exception {
		ChannelList channels = (ChannelList) Host.tab(new Host().tabs(), 2);
		ListView list = Host.loaded(channels);
		// Row 0 has no shown text and joins to an empty string, so channel rows start at 1.
		assertEquals(Arrays.asList("", "News | Reports from today", "Music | Concerts and clips"), Host.rows(list));

		Host.tap(list, 1);
		list = Host.loaded(channels);
		assertEquals(Arrays.asList("", "Morning report | 02:05", "City council | 05:00", "Weather week | 01:01",
				"Harbour night | 01:35", "More…"), Host.rows(list));

		Host.tap(list, 5);
		ListView shown = list;
		// Tapping "More…" replaces that row with the next page's item, so the list keeps six rows
		// and the marker is gone.
		assertTrue(Host.waitFor(() -> shown.getChildCount() == 6 && !Host.rows(shown).contains("More…"), 5000));
		assertEquals("Old archive | 03:20", Host.rows(list).get(5));
	}

	@Test
	public void backKeyAndMenuItemReturnThroughTheHistory() throws Exception {
		ChannelList channels = (ChannelList) Host.tab(new Host().tabs(), 2);
		ListView list = Host.loaded(channels);
		assertFalse(menu(channels).findItem(R.id.menu_list_back).isVisible());
		// At the top level, false means the key is not consumed and is left to the default
		// handling.
		assertFalse(channels.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));

		Host.tap(list, 2);
		Host.loaded(channels);
		assertEquals("Live concert | 01:02:05", Host.rows(list).get(1));
		// One level down, the back key is consumed and the list goes back to the channels.
		assertTrue(channels.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
		Host.loaded(channels);
		assertEquals("Music | Concerts and clips", Host.rows(list).get(2));

		Host.tap(list, 1);
		Host.loaded(channels);
		RoboMenu menu = menu(channels);
		assertTrue(menu.findItem(R.id.menu_list_back).isVisible());
		assertTrue(channels.onOptionsItemSelected(menu.findItem(R.id.menu_list_back)));
		Host.loaded(channels);
		assertEquals("News | Reports from today", Host.rows(list).get(1));
		assertFalse(menu(channels).findItem(R.id.menu_list_back).isVisible());
	}
}
