package cn.gartania.www;

import android.widget.ListView;

import org.junit.After;

/** Tests that run through a Host; the service is stopped after each, with any download under way. */
public abstract class HostedTest {
	Host host;
	TabFrame frame;

	/**
	 * JUnit runs this after every test, failed or not, so no service or running download is left
	 * for the next test.
	 */
	@After
	public void stopService() {
		if (host != null) {
			host.stop();
		}
	}

	/** A new host, and its home list once loaded. */
	ListView home() throws Exception {
		host = new Host();
		return host.home();
	}

	/** A new host, and the videos of the channel in that row of the channel tab once loaded. */
	ListView channel(int row) throws Exception {
		host = new Host();
		frame = host.tabs();
		// Tabs are counted from 1, so 2 is the channel tab; the second wait is for that channel's
		// videos, which load into the same list.
		ChannelList channels = (ChannelList) Host.tab(frame, 2);
		ListView list = Host.loaded(channels);
		Host.tap(list, row);
		Host.loaded(channels);
		return list;
	}
}
