package cn.gartania.www;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.gartania.www.cache.CacheManager;
import cn.gartania.www.download.DownloadingThread;
import cn.gartania.www.service.BusinessService;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import stub.VideoService;

/**
 * Does for the tests and the start what a device does beyond Robolectric: a mounted card, the
 * network, the video service (the stand-in, reached as the HTTP proxy), the one BusinessService
 * handed to every bindService, opening the activities the app starts, and a turning main looper.
 */
public class Host {
	public static VideoService server;
	public final Application app = RuntimeEnvironment.getApplication();
	public BusinessService service;

	/** A 4 GB card with 2 GB free, Wi-Fi, and the stand-in as the HTTP proxy. */
	public Host() throws IOException {
		// The server is created once and reused; it is reset for each new Host.
		if (server == null) {
			server = new VideoService("stubs/videoservice/catalog.txt");
		}
		server.reset();
		// JVM-wide proxy properties, so HTTP connections reach the local server whatever host
		// their URL names.
		proxy(server.port());
		// 1048576 blocks of 4 KB is 4 GB, and 524288 free blocks is 2 GB.
		card(1024 * 1024, 512 * 1024);
		network(ConnectivityManager.TYPE_WIFI);
		// Clears state left by an earlier Host: the cache and DownloadingThread's static token.
		CacheManager.getInstance().destroy();
		DownloadingThread.token = null;
	}

	public static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** The card at /sdcard, in 4 KB blocks. */
	public void card(int blocks, int free) {
		// Free and available block counts are given the same value.
		ShadowStatFs.registerStats("/sdcard", blocks, free, free);
	}

	/** A connected network of the given type, or none for -1. */
	public void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network reads as no connection.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Creates the service, as the first startService would, and hands its binder to bindService. */
	public BusinessService service() {
		if (service == null) {
			// Created once per Host; later calls return the same service.
			service = Robolectric.buildService(BusinessService.class).create().get();
			// Every bindService for BusinessService receives this binder from now on.
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BusinessService.class),
					service.onBind(new Intent(app, BusinessService.class)));
		}
		return service;
	}

	public <T extends Activity> T open(Class<T> cls, Intent intent) {
		service();
		// The service exists before the activity binds to it.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Opens the activity the app asked for last, or returns null when it asked for none. */
	public Activity follow() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		try {
			// The intent must name its class; getComponent is used without a null check.
			return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Opens TabFrame with the home tab loading. */
	public TabFrame tabs() {
		return open(TabFrame.class, new Intent());
	}

	/** Opens TabFrame and gives the home tab's list once loaded. */
	public ListView home() {
		return loaded((ListActivity) tab(tabs(), 1));
	}

	/** The screen's list, once a reply has filled it. */
	public static ListView loaded(ListActivity screen) {
		ListView list = screen.findViewById(cn.garvaBex.www.R.id.MyListView);
		// Fails after five seconds instead of returning an empty or hidden list.
		if (!waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0, 5000)) {
			throw new AssertionError("the list did not load");
		}
		return list;
	}

	/** Stops the service, and with it the download under way. */
	public void stop() {
		if (service != null) {
			service.onDestroy();
		}
	}

	/** Shows tab n (1 to 5) and gives its activity. */
	public static Activity tab(TabFrame frame, int n) {
		// Tab ids are "1" to "5", one above the TabHost index.
		frame.getTabHost().setCurrentTab(n - 1);
		return frame.getLocalActivityManager().getActivity(String.valueOf(n));
	}

	/** A tap on row pos of the list. */
	public static void tap(ListView list, int pos) {
		// getChildAt counts from the first visible row: position 7 with row 3 at the top is child
		// 4.
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, pos);
	}

	/** The texts of each row the list view shows. */
	public static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			out.add(texts(list.getChildAt(i)));
		}
		return out;
	}

	/**
	 * What the system's search dialog does with a query: sends ACTION_SEARCH to the activity the
	 * manifest names as the app's default searchable, which is then opened.
	 */
	public Activity search(String query) throws Exception {
		Bundle meta = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)
				.setClassName(app, meta.getString("android.app.default_searchable"));
		app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return follow();
	}

	/** Turns the main looper, with its clock, until the condition holds; false after the time given. */
	public static boolean waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// Advances the looper and its clock by 10 ms each round, so posted delays elapse while
			// background threads get real time during the 5 ms sleep.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) {
				return true;
			}
			// The condition is checked before the deadline, so even a wait of 0 looks once.
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a timeout would.
				return false;
			}
		}
	}

	/** The texts of the shown TextViews under a view, in order, joined by " | ". */
	public static String texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return String.join(" | ", out);
	}

	private static void collect(View view, List<String> out) {
		// Hidden views and everything under them are skipped, and empty texts are left out.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
