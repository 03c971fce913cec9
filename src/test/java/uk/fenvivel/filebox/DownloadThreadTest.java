/*
 * Robolectric tests for DownloadThread against a local HTTP server: a failed or malformed
 * download, stopping a download mid-transfer, and taking the file name from a URL that has a
 * query. The /slow handler sends half its body and then waits on the release latch, so a test can
 * act while a download is partly done. stop counts the latch down, so no handler is left waiting.
 */
package uk.fenvivel.filebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DownloadThreadTest {
	private HttpServer server;
	private String base;
	private final CountDownLatch release = new CountDownLatch(1);
	private MyApp app;
	private File dir;

	@Before
	public void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A 404 with length -1 sends no body.
		server.createContext("/missing", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.createContext("/slow", exchange -> {
			// Declares 200000 bytes but sends only 100000 and flushes them before waiting.
			exchange.sendResponseHeaders(200, 200000);
			OutputStream out = exchange.getResponseBody();
			out.write(new byte[100000]);
			out.flush();
			try {
				release.await();
				out.write(new byte[100000]);
			} catch (Exception e) {
				// the client went away
			}
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		app = (MyApp) RuntimeEnvironment.getApplication();
		dir = Environment.getExternalStorageDirectory();
	}

	@After
	public void stop() {
		// Frees any handler still blocked in release.await before the server stops.
		release.countDown();
		server.stop(0);
	}

	@Test
	public void aFailedOrMalformedDownloadLeavesTheListAndNoFile() throws Exception {
		// Both threads run to completion, and neither may stay listed or leave a file behind.
		DownloadThread missing = new DownloadThread(app, base + "/missing/gone.zip", dir.getAbsolutePath(), 10);
		missing.start();
		missing.join();
		DownloadThread malformed = new DownloadThread(app, "no link", dir.getAbsolutePath(), 10);
		malformed.start();
		malformed.join();
		assertTrue(app.getDownloadsList().isEmpty());
		assertFalse(new File(dir, "gone.zip").exists());
	}

	@Test
	public void stoppingAnActiveDownloadDeletesThePartialFile() throws Exception {
		DownloadThread thread = new DownloadThread(app, base + "/slow/big.iso", dir.getAbsolutePath(), 200000);
		thread.start();
		// Waits up to 5 s for the first bytes, by which time the partial file exists.
		for (int i = 0; i < 500 && thread.getDownloaded() == 0; i++)
			Thread.sleep(10);
		assertTrue(new File(dir, "big.iso").exists());
		int[] polls = { 0 };
		// Counts the progress messages that the thread posts to the main looper.
		thread.setProgressHandler(new Handler(Looper.getMainLooper(), message -> {
			polls[0]++;
			return true;
		}));
		// Removing the download from MyApp is what stops it; releasing the latch lets the server's
		// handler finish writing.
		app.removeDownloadFromList(thread);
		release.countDown();
		thread.join();
		assertTrue(app.getDownloadsList().isEmpty());
		assertFalse(new File(dir, "big.iso").exists());
		// The progress poll ends with the thread.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The count after one idle second must not grow during the next second.
		int seen = polls[0];
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(seen, polls[0]);
	}

	@Test
	public void aQueryStringStaysOutOfTheFileName() throws Exception {
		// The latch is released up front, so the whole body arrives without a pause.
		release.countDown();
		DownloadThread thread = new DownloadThread(app, base + "/slow/big.iso?session=1", dir.getAbsolutePath(), 200000);
		thread.start();
		thread.join();
		// The file is named big.iso without "?session=1" and holds all 200000 bytes.
		assertEquals(200000, new File(dir, "big.iso").length());
	}
}
