/*
 * Tests the choices offered for a video row, the transcode requests behind them, and playback.
 * choices() taps a row, expects a progress dialog while details load, and returns the items of the
 * alert that follows, or null when the latest alert is still the wait dialog. home() and channel()
 * from the base class set the host that stopService stops.
 */
package cn.gartania.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.VideoView;

import cn.garvaBex.www.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Video detail, and play. */
@RunWith(RobolectricTestRunner.class)
public class VideoDetailTest extends HostedTest {

	/** Taps the video row, checks the wait dialog and gives the choices offered. */
	static List<CharSequence> choices(ListView list, int pos) {
		// Reset so that an alert left from an earlier tap is not read as this one.
		ShadowAlertDialog.reset();
		Host.tap(list, pos);
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(wait instanceof ProgressDialog && wait.isShowing());
		assertTrue(Host.waitFor(() -> !wait.isShowing(), 5000));
		// A short wait after the wait dialog closes so that the choice dialog exists.
		Host.waitFor(() -> false, 20);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog is itself an AlertDialog, so identity with the wait dialog means no
		// choices were shown.
		return dialog == wait ? null : Arrays.asList(shadowOf(dialog).getItems());
	}


	@Test
	public void transcodedVideoOffersPlayAndNotYetTranscodedOffersDownload() throws Exception {
		ListView list = home();
		// The first tap on row 4 offers only Download, after one transcode request; the second
		// finds it ready, adds Play and sets a stream URL ending in stream=1.
		assertEquals(Arrays.asList("Download", "Cancel"), choices(list, 4));
		assertEquals(1, Host.server.hits("/wapi3"));
		assertEquals(Arrays.asList("Play", "Download", "Cancel"), choices(list, 4));
		assertEquals(2, Host.server.hits("/wapi3"));
		assertEquals("http://127.0.0.1:" + Host.server.port() + "/file/v1.mp4?stream=1", host.service.getDetailItem().streamUrl);
		// Row 5 offers Play without a new transcode request, so the count stays at two.
		assertEquals(Arrays.asList("Play", "Download", "Cancel"), choices(list, 5));
		assertEquals(2, Host.server.hits("/wapi3"));
	}

	@Test
	public void transcodeErrorIsAToastAndTwoPartsSkipTheTranscode() throws Exception {
		ListView list = channel(2);
		ChannelList channels = (ChannelList) list.getContext();
		// This channel row offers only Download and makes no transcode request.
		assertEquals(Arrays.asList("Download", "Cancel"), choices(list, 2));
		assertEquals(0, Host.server.hits("/wapi3"));

		// Goes back to the channels, opens channel 1 and taps row 5 until "Old archive" is loaded
		// there.
		channels.onBack();
		Host.loaded(channels);
		Host.tap(list, 1);
		Host.loaded(channels);
		Host.tap(list, 5);
		assertTrue(Host.waitFor(() -> list.getChildCount() == 6 && Host.rows(list).get(5).startsWith("Old archive"), 5000));
		// Its source is unknown, so no choice dialog appears and the toast names the source
		// address.
		assertNull(choices(list, 5));
		assertEquals("Unknown source: http://source.videoservice.example/v6.flv", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void playStreamsTheTranscodedAddress() throws Exception {
		ListView list = home();
		choices(list, 5);
		// Item 0 is Play: the player gets the transcoded address with stream true and hands it to
		// the VideoView as a URI.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		videoView player = (videoView) host.follow();
		String stream = "http://127.0.0.1:" + Host.server.port() + "/file/v2.mp4";
		assertEquals(stream, player.getIntent().getStringExtra("path"));
		assertTrue(player.getIntent().getBooleanExtra("stream", false));
		VideoView view = player.findViewById(R.id.surface_view);
		assertEquals(stream, shadowOf(view).getVideoURIString());
	}

	@Test
	public void emptyAddressesShowToasts() throws Exception {
		ListView list = home();
		choices(list, 5);
		// An empty stream address makes Play show a toast instead of starting the player.
		host.service.getDetailItem().streamUrl = "";
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("file does not exist", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(host.app).getNextStartedActivity());

		ShadowToast.reset();
		// The player opened with an empty or absent path shows its own toast.
		host.open(videoView.class, new Intent().putExtra("path", ""));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please edit VideoViewDemo Activity"));
		ShadowToast.reset();
		host.open(videoView.class, new Intent());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please edit VideoViewDemo Activity"));
	}
}
