package cn.gartania.www;

import android.widget.ListView;

import org.junit.After;

/** Tests that run through a Host; the service is stopped after each, with any download under way. */
public abstract class HostedTest {
	Host host;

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
}
