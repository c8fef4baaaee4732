/*
 * Opens Main and follows each activity the app starts, printing the screen's class and the text of
 * any dialog that is showing. It stops once ten seconds pass with no new activity. When the chain
 * ends on TabFrame, it prints each tab's label, then waits for the first tab's list to fill and
 * prints each row's item type and texts.
 */
package cn.gartania.www;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TabWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start here: opens Main under Robolectric as a device would and prints what each
 * screen shows until the home list has loaded. Run it with `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		Activity screen = host.open(Main.class, new Intent(Intent.ACTION_MAIN));
		while (true) {
			System.out.println("screen: " + screen.getClass().getSimpleName());
			Activity[] next = new Activity[1];
			// The one-element array lets the lambda hand back the activity that follow() opened;
			// the wait ends as soon as a new activity or any dialog appears.
			Host.waitFor(() -> (next[0] = host.follow()) != null || ShadowDialog.getLatestDialog() != null, 10000);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("  dialog: " + Host.texts(dialog.getWindow().getDecorView()));
			}
			// No new activity means the chain has settled, even when a dialog ended the wait
			// early.
			if (next[0] == null) {
				break;
			}
			screen = next[0];
		}
		if (screen instanceof TabFrame) {
			TabWidget tabs = ((TabFrame) screen).getTabWidget();
			for (int i = 0; i < tabs.getTabCount(); i++) {
				System.out.println("  tab " + (i + 1) + ": " + Host.texts(tabs.getChildTabViewAt(i)));
			}
			Activity home = Host.tab((TabFrame) screen, 1);
			ListView list = home.findViewById(cn.garvaBex.www.R.id.MyListView);
			Host.waitFor(() -> list.getChildCount() > 0, 10000);
			System.out.println("  home list (" + home.getClass().getSimpleName() + "):");
			for (int i = 0; i < list.getChildCount(); i++) {
				System.out.println("    " + list.getItemAtPosition(i).getClass().getSimpleName() + ": "
						+ Host.texts(list.getChildAt(i)));
			}
		}
	}
}
