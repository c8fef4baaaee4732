/*
 * Tests search: the menu item opens the system search dialog, results come in pages that end in a
 * "More…" row, a new search intent replaces the results, and an empty result shows a toast and
 * closes. The results tests open SearchQueryResults through host.search and wait for its list with
 * Host.loaded.
 */
package cn.gartania.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import cn.garvaBex.www.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Search. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	@Test
	public void searchMenuItemAsksForTheSystemSearch() throws Exception {
		ListActivity home = (ListActivity) Host.tab(new Host().tabs(), 1);
		Object searchManager = home.getSystemService(Context.SEARCH_SERVICE);
		// The SearchManager creates its dialog only when asked, so this private field turning
		// non-null shows that the menu item asked for search.
		assertNull(ReflectionHelpers.getField(searchManager, "mSearchDialog"));
		RoboMenu menu = ChannelListTest.menu(home);
		assertTrue(home.onOptionsItemSelected(menu.findItem(R.id.menu_list_search)));
		assertNotNull(ReflectionHelpers.getField(searchManager, "mSearchDialog"));
	}

	@Test
	public void resultsArePagedWithAMoreRow() throws Exception {
		Host host = new Host();
		SearchQueryResults results = (SearchQueryResults) host.search("r");
		ListView list = Host.loaded(results);
		// Row 0 has empty text, and the last row, "More…", loads the next page.
		assertEquals(Arrays.asList("", "Morning report | 02:05", "Live concert | 01:02:05", "Weather week | 01:01",
				"Harbour night | 01:35", "More…"), Host.rows(list));
		// Search is hidden on the results screen itself.
		assertFalse(ChannelListTest.menu(results).findItem(R.id.menu_list_search).isVisible());

		// Tapping "More…" makes a second request to the search endpoint and adds two results and a
		// new "More…", for eight rows.
		Host.tap(list, 5);
		assertTrue(Host.waitFor(() -> list.getChildCount() == 8, 5000));
		assertEquals(Arrays.asList("Old archive | 03:20", "Two-part opera | 01:30:00", "More…"),
				Host.rows(list).subList(5, 8));
		assertEquals(2, Host.server.hits("/search.do"));
		// Back is consumed and finishes the results screen.
		assertTrue(results.onKeyDown(KeyEvent.KEYCODE_BACK, ChannelListTest.BACK));
		assertTrue(results.isFinishing());
	}

	@Test
	public void aSecondSearchOnTheResultsScreenListsItsResults() throws Exception {
		SearchQueryResults results = (SearchQueryResults) new Host().search("r");
		ListView list = Host.loaded(results);
		// A new query through onNewIntent replaces the list with its own results, three rows in
		// all.
		results.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "opera"));
		assertTrue(Host.waitFor(() -> list.getChildCount() == 3, 5000));
		assertEquals(Arrays.asList("", "Two-part opera | 01:30:00", "More…"), Host.rows(list));
	}

	@Test
	public void noResultShowsTheToastAndCloses() throws Exception {
		Host host = new Host();
		SearchQueryResults results = (SearchQueryResults) host.search("nothing like this");
		// A query with no matches shows the no-result toast and finishes the screen.
		assertTrue(Host.waitFor(results::isFinishing, 5000));
		assertEquals(results.getString(R.string.no_result), ShadowToast.getTextOfLatestToast());
	}
}
