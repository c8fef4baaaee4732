/*
 * Runs downloads end to end. A test picks "Download" in a video's dialog or queues through the
 * service, waits until the library shows the rows as finished, then compares each written file
 * byte by byte with what the server sends. Helpers read the library through the service with a
 * finished flag, map items to captions, and leave partial files in the library video folder. A
 * local HttpServer built here covers replies that ignore Range, that send no Content-Length, or
 * that pause partway through the body.
 */
package cn.gartania.www;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import cn.gartania.www.dataStruct.LibraryClientItem;
import cn.gartania.www.dataStruct.VideoClientItem;
import cn.gartania.www.provider.BisinessColumns;
import cn.gartania.www.service.BusinessService;
import cn.gartania.www.service.ParamSetting;
import cn.garvaBex.www.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import stub.VideoService;

/** Download. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends HostedTest {


	/** Picks the dialog's choice of that label for the video in row pos. */
	static void choose(ListView list, int pos, String label) {
		// The label's position in the list from VideoDetailTest.choices is the position clicked in
		// the latest alert dialog.
		int which = VideoDetailTest.choices(list, pos).indexOf(label);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
	}

	static List<LibraryClientItem> library(Host host, int finished) {
		List<LibraryClientItem> rows = new ArrayList<LibraryClientItem>();
		// finished goes straight to getLibraryList; the tests use 1 for finished rows and 0 for
		// unfinished ones.
		host.service.getLibraryList(rows, finished);
		return rows;
	}

	static List<String> captions(List<LibraryClientItem> items) {
		List<String> out = new ArrayList<String>();
		for (LibraryClientItem item : items) {
			out.add(item.caption);
		}
		return out;
	}

	static byte[] served(String id, int size) {
		return VideoService.fileBytes(id + ".mp4", size);
	}

	static File file(String id) {
		// The tests expect each download under LibraryVideoPath as the id plus ".mov", while the
		// served names end in ".mp4".
		return new File(ParamSetting.LibraryVideoPath() + id + ".mov");
	}

	/** Leaves a partial file of 1000 marker bytes for the video, as an interrupted download would. */
	static byte[] partial(String id) throws IOException {
		// Filled with 7s so that the kept prefix can be told apart from the served bytes after a
		// resume.
		byte[] start = new byte[1000];
		Arrays.fill(start, (byte) 7);
		file(id).getParentFile().mkdirs();
		Files.write(file(id).toPath(), start);
		return start;
	}

	static VideoClientItem video(String id, String caption, int videoType, String downloadUrl) {
		VideoClientItem video = new VideoClientItem();
		video.id = id;
		video.caption = caption;
		video.videoType = videoType;
		video.downloadUrl = downloadUrl;
		return video;
	}


	/**
	 * A file server that ignores Range: /chunked sends no Content-Length, and /stall sends half
	 * the file, then the rest once released.
	 */
	static HttpServer plainServer(byte[] body, CountDownLatch release) throws IOException {
		// Port 0 lets the system choose a free port, which the tests read back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// A response length of 0 makes HttpServer send the body chunked, with no
			// Content-Length.
			ex.sendResponseHeaders(200, path.equals("/chunked") ? 0 : body.length);
			try (OutputStream out = ex.getResponseBody()) {
				// For /stall only the first half goes out and is flushed, then the handler waits
				// on release before sending the rest. With a latch whose count is zero, await
				// returns at once, so every path sends the whole body.
				int half = path.equals("/stall") ? body.length / 2 : body.length;
				out.write(body, 0, half);
				out.flush();
				try {
					release.await();
				} catch (InterruptedException e) {
				}
				out.write(body, half, body.length - half);
			}
		});
		server.start();
		return server;
	}

	@Test
	public void downloadTranscodesFetchesTheFileAndStartsTheNext() throws Exception {
		ListView list = home();
		List<Intent> finished = new ArrayList<Intent>();
		// Counts download notices of type 1 with status 0; the test expects two, and the first one
		// carries position 0.
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getIntExtra(BusinessService.NOTIFY_SERVICE_MESSAGE_IDENTITY, -1) == BusinessService.NOTIFY_SERVICE_MESSAGE_DOWNLOAD_NOTIFY
						&& intent.getIntExtra("PREF_DOWNLOAD_TYPE", -1) == 1 && intent.getIntExtra("PREF_DOWNLOAD_STATUS", -1) == 0) {
					finished.add(intent);
				}
			}
		}, new IntentFilter(BusinessService.NOTIFY_SERVICE_MESSAGE));
		choose(list, 4, "Download");
		choose(list, 5, "Download");
		assertTrue(Host.waitFor(() -> library(host, 1).size() == 2, 10000));
		assertEquals(Arrays.asList("Morning report", "Live concert"), captions(library(host, 1)));
		assertArrayEquals(served("v1", 48000), Files.readAllBytes(file("v1").toPath()));
		assertArrayEquals(served("v2", 64000), Files.readAllBytes(file("v2").toPath()));
		LibraryClientItem v1 = library(host, 1).get(0);
		assertEquals(1000, v1.videoType);
		assertEquals("http://127.0.0.1:" + Host.server.port() + "/file/v1.mp4", v1.downloadUrl);
		assertEquals(2, finished.size());
		assertEquals(0, finished.get(0).getIntExtra("PREF_DOWNLOAD_POSITION", -1));
		assertEquals(-1, host.service.getCurItem());
	}

	@Test
	public void aVideoAlreadyInTheLibraryIsNotAddedTwice() throws Exception {
		ListView list = home();
		choose(list, 5, "Download");
		assertTrue(Host.waitFor(() -> library(host, 1).size() == 1, 10000));
		choose(list, 5, "Download");
		// The second request is refused with the library_exist toast; the short wait gives any
		// extra insert time to happen before the counts are checked.
		assertEquals(list.getContext().getString(R.string.library_exist), ShadowToast.getTextOfLatestToast());
		Host.waitFor(() -> false, 100);
		assertEquals(1, library(host, 1).size());
		assertEquals(0, library(host, 0).size());
	}

	@Test
	public void twoPartsAreQueuedAsTwoItems() throws Exception {
		ListView list = channel(2);
		// Row 2 of channel 2 has two parts; each part gets its own row with suffixes _1 and _2 on
		// its id and caption, and the first part starts at once.
		choose(list, 2, "Download");
		List<LibraryClientItem> queued = library(host, 0);
		assertEquals(Arrays.asList("Two-part opera_1", "Two-part opera_2"), captions(queued));
		assertEquals("v7_1", queued.get(0).id);
		assertEquals("http://source.videoservice.example/v7_2.flv", queued.get(1).downloadUrl);
		List<LibraryClientItem> queue = new ArrayList<LibraryClientItem>();
		host.service.getQueueList(queue);
		assertEquals(Arrays.asList("Two-part opera_1", "Two-part opera_2"), captions(queue));
		assertEquals(0, host.service.getCurItem());
	}

	@Test
	public void aSourceNotYetTranscodedIsPolledUntilComplete() throws Exception {
		host = new Host();
		// The test expects one /wapi3 request right away, and exactly two by the time the file is
		// done, when the row's type has become 1000.
		assertTrue(host.service().addToQueue(video("v4", "Weather week", 1, "http://source.videoservice.example/v4.flv")));
		assertTrue(Host.waitFor(() -> Host.server.hits("/wapi3") == 1, 5000));
		assertTrue(Host.waitFor(() -> library(host, 1).size() == 1, 20000));
		assertEquals(2, Host.server.hits("/wapi3"));
		assertEquals(1000, library(host, 1).get(0).videoType);
		assertArrayEquals(served("v4", 20000), Files.readAllBytes(file("v4").toPath()));
	}

	@Test
	public void unfinishedRowsResumeWhenTheServiceStarts() throws Exception {
		host = new Host();
		ContentValues cv = new ContentValues();
		String url = "http://127.0.0.1:" + Host.server.port() + "/file/v2.mp4";
		// Writes the row through the provider's insert_sql path, so the service finds an
		// unfinished item as soon as it is created.
		cv.put("insert_sql", new LibraryClientItem(video("v2", "Live concert", 1000, url)).insertSql());
		host.app.getContentResolver().insert(BisinessColumns.URI, cv);
		byte[] start = partial("v2");

		host.service();
		assertTrue(Host.waitFor(() -> library(host, 1).size() == 1, 10000));
		byte[] expected = served("v2", 64000);
		// The expected file is the server's bytes with the first 1000 replaced by the 7s already
		// on disk: the download continues from the partial file instead of starting over.
		System.arraycopy(start, 0, expected, 0, start.length);
		assertArrayEquals(expected, Files.readAllBytes(file("v2").toPath()));
	}

	@Test
	public void aServerThatIgnoresRangeOrSendsNoLengthStillGivesTheWholeFile() throws Exception {
		host = new Host();
		byte[] body = served("w", 30000);
		// A latch with a count of zero means no stall: each path sends its whole body at once.
		HttpServer server = plainServer(body, new CountDownLatch(0));
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			byte[] start = partial("w1");
			host.service().addToQueue(video("w1", "Whole", 1000, url + "/whole"));
			host.service.addToQueue(video("w2", "Chunked", 1000, url + "/chunked"));
			assertTrue(Host.waitFor(() -> library(host, 1).size() == 2, 10000));
			assertArrayEquals(body, Files.readAllBytes(file("w2").toPath()));
			// w1 had a 1000-byte partial file and the server ignores Range, yet the result is that
			// prefix followed by the rest of the body at the same offsets, 30000 bytes in all.
			System.arraycopy(start, 0, body, 0, start.length);
			assertArrayEquals(body, Files.readAllBytes(file("w1").toPath()));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void pausingWhileTheFileArrivesStopsAtOnce() throws Exception {
		host = new Host();
		CountDownLatch release = new CountDownLatch(1);
		HttpServer server = plainServer(served("s", 40000), release);
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stall";
			host.service().addToQueue(video("s1", "Stalled", 1000, url));
			// 20000 is half of the 40000 served bytes, so the handler is now blocked on release.
			assertTrue(Host.waitFor(() -> file("s1").length() == 20000, 5000));
			// The pause runs on its own thread, so a hang in changeStatus shows up as a thread
			// still alive after five seconds instead of blocking the test.
			Thread pause = new Thread(() -> host.service.changeStatus(0));
			pause.start();
			pause.join(5000);
			assertFalse(pause.isAlive());
		} finally {
			// Released in finally so that the blocked handler can end and the server can stop.
			release.countDown();
			server.stop(0);
		}
	}
}
