/*
 * Robolectric tests that drive the in-app browser from Main against a local HTTP server. They
 * check that downloads go to the folder the Files tab shows, that the Downloads tab lists, stops
 * and clears them, and that the address bar and navigation buttons behave. Each test gets a new
 * server that serves BODY at any path under /files/. Shared helpers open the browser through
 * Main's add dialog and complete a download by answering its question and joining its thread.
 */
package uk.fenvivel.filebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class BrowserDownloadsTest {
	/**
	 * 50000 zero bytes, the length the tests expect on disk and in the progress text.
	 */
	private static final byte[] BODY = new byte[50000];
	private HttpServer server;
	private String link;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port, and link is built from the port it chose.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path under /files/ returns BODY with its exact length; the saved file takes its
		// name from the last path segment, for example data.bin.
		server.createContext("/files/", exchange -> {
			exchange.sendResponseHeaders(200, BODY.length);
			OutputStream out = exchange.getResponseBody();
			out.write(BODY);
			out.close();
		});
		server.start();
		link = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/data.bin";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	static BrowserActivity openBrowser(Main main) {
		// Item 3 of the add dialog starts the browser for a result, and the test then builds that
		// activity from the same intent Main sent.
		main.findViewById(R.id.add_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		ShadowActivity.IntentForResult started = shadowOf(main).peekNextStartedActivityForResult();
		return Robolectric.buildActivity(BrowserActivity.class, started.intent).setup().get();
	}

	/** Answers Yes to the download question and waits for the file. */
	static DownloadThread download(BrowserActivity browser, String link) throws Exception {
		WebView web = (WebView) browser.findViewById(R.id.webView);
		// Reports the download as the WebView would, then presses Yes on the question.
		shadowOf(web).getDownloadListener().onDownloadStart(link, "test", "", "application/octet-stream", BODY.length);
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Robo.idle();
		MyApp app = (MyApp) browser.getApplication();
		// Waits up to 500 × 10 ms = 5 s for MyApp to register the download, then joins its thread
		// so the file is complete when this returns.
		for (int i = 0; i < 500 && app.downloadExist(link) == null; i++)
			Thread.sleep(10);
		for (DownloadThread thread : app.getDownloadsList())
			if (thread.getURL().equals(link)) {
				thread.join();
				return thread;
			}
		throw new AssertionError("no download of " + link);
	}

	@Test
	public void aLinkDownloadsIntoTheCurrentFolderAndIsListed() throws Exception {
		File inbox = new File(Environment.getExternalStorageDirectory(), "inbox");
		inbox.mkdirs();
		Main main = Robo.startMain();
		FileManagerActivity files = Robo.tab(main, R.string.tab_text_files);
		// Showing inbox in the Files tab sets the download folder that the question names.
		main.switchToFileManager(inbox.getAbsolutePath());
		Robo.settle(files);
		BrowserActivity browser = openBrowser(main);
		ShadowWebView web = shadowOf((WebView) browser.findViewById(R.id.webView));
		assertEquals(Consts.BROWSER_DEFAULT_URL, web.getLastLoadedUrl());

		web.getDownloadListener().onDownloadStart(link, "test", "", "application/octet-stream", BODY.length);
		assertEquals("Download this file to " + inbox.getAbsolutePath() + "?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The first question is only dismissed; the helper then asks again and answers Yes.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		download(browser, link);
		assertEquals(BODY.length, new File(inbox, "data.bin").length());

		// A second start for the same link now only shows a toast naming the folder.
		web.getDownloadListener().onDownloadStart(link, "test", "", "application/octet-stream", BODY.length);
		assertEquals("This file was already downloaded to " + inbox.getAbsolutePath() + ".", ShadowToast.getTextOfLatestToast());

		browser.findViewById(R.id.downloads).performClick();
		// Hands the browser's result code back to Main, as finishing the browser would; Main then
		// shows the Downloads tab, index 2, with Clear in place of Add.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, shadowOf(browser).getResultCode(), null);
		Robo.idle();
		assertEquals(2, main.mTabHost.getCurrentTab());
		assertEquals(View.VISIBLE, main.findViewById(R.id.clear_button).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.add_button).getVisibility());
		DownloadsActivity downloads = (DownloadsActivity) main.getLocalActivityManager().getActivity(main.getString(R.string.tab_text_downloads));
		View row = downloads.getListView().getChildAt(0);
		assertEquals("data.bin", ((TextView) row.findViewById(R.id.name)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.status)).getText().toString().startsWith("Finished "));

		// The stop button on a finished row removes that row from the list.
		row.findViewById(R.id.stop_button).performClick();
		Robo.idle();
		assertEquals(0, downloads.getListView().getAdapter().getCount());

		// A second, different link is downloaded so that Clear has something to remove from both
		// MyApp and the tab.
		download(browser, link.replace("data", "more"));
		main.findViewById(R.id.clear_button).performClick();
		Robo.idle();
		assertTrue(((MyApp) main.getApplication()).getDownloadsList().isEmpty());
		assertEquals(0, downloads.getListView().getAdapter().getCount());
	}

	@Test
	public void theAddressBarLoadsAddressesOrSearchesAndTheButtonsNavigate() {
		Main main = Robo.startMain();
		BrowserActivity browser = openBrowser(main);
		WebView webView = (WebView) browser.findViewById(R.id.webView);
		EditText navBar = (EditText) browser.findViewById(R.id.nav_bar);
		navBar.setText("example.org/page");
		browser.findViewById(R.id.search_button).performClick();
		assertEquals("http://example.org/page", shadowOf(webView).getLastLoadedUrl());
		// Entries are pushed into the shadow WebView's history by hand so that Back and Forward
		// have pages to move between.
		shadowOf(webView).pushEntryToHistory("http://example.org/page");
		navBar.setText("cheap flights");
		browser.findViewById(R.id.search_button).performClick();
		assertEquals("http://www.google.com/search?q=cheap+flights", shadowOf(webView).getLastLoadedUrl());
		shadowOf(webView).pushEntryToHistory("http://www.google.com/search?q=cheap+flights");
		browser.findViewById(R.id.back).performClick();
		assertEquals("http://example.org/page", webView.getUrl());
		browser.findViewById(R.id.forward).performClick();
		assertEquals("http://www.google.com/search?q=cheap+flights", webView.getUrl());

		// From tab 3, the browser's Home button returns Main to tab 0.
		main.mTabHost.setCurrentTab(3);
		browser.findViewById(R.id.home).performClick();
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, shadowOf(browser).getResultCode(), null);
		assertEquals(0, main.mTabHost.getCurrentTab());
	}

	@Test
	public void aDownloadListedBeforeItIsNamedStillGetsARow() {
		Main main = Robo.startMain();
		MyApp app = (MyApp) main.getApplication();
		// A thread lists itself before run() takes its file name from the URL.
		app.addDownloadToList(new DownloadThread(app, link, Environment.getExternalStorageDirectory().getAbsolutePath(), BODY.length));
		main.mTabHost.setCurrentTab(2);
		Robo.idle();
		DownloadsActivity downloads = (DownloadsActivity) main.getLocalActivityManager().getActivity(main.getString(R.string.tab_text_downloads));
		View row = downloads.getListView().getChildAt(0);
		// 48.8kB is BODY's 50000 bytes divided by 1024; with nothing received yet, the row shows
		// 0% and 0.00B.
		assertEquals("0% (0.00B of 48.8kB)", ((TextView) row.findViewById(R.id.status)).getText().toString());
	}
}
