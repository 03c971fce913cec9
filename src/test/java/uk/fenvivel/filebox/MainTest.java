/*
 * Checks Main's tab host at start, with its header buttons, and the downloads badge on the third
 * tab, which shows the number of downloads in the app's list. The badge is not set at once; the
 * tests advance the main looper's clock so the badge refresh scheduled on it runs. The second test
 * destroys Main and BrowserActivity first, so their badges must stay hidden after a download
 * arrives.
 */
package uk.fenvivel.filebox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	@Test
	public void startShowsFourTabsAndTheHeader() throws Exception {
		Main main = Robo.startMain();
		TabWidget tabs = main.mTabHost.getTabWidget();
		assertEquals(4, tabs.getTabCount());
		assertEquals("Files", ((TextView) tabs.getChildTabViewAt(0).findViewById(R.id.tab_text)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.logo).getVisibility());
		// On the Files tab the header offers the add button and hides the clear button.
		assertEquals(View.VISIBLE, main.findViewById(R.id.add_button).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.clear_button).getVisibility());

		// The downloads badge sits on the tab at index 2 and starts hidden while the list is
		// empty.
		View badge = tabs.getChildTabViewAt(2).findViewById(R.id.badge);
		assertEquals(View.GONE, badge.getVisibility());
		MyApp app = (MyApp) main.getApplication();
		app.addDownloadToList(new DownloadThread(app, "http://127.0.0.1/a.zip", "/", 100));
		// Advancing the looper by 500 ms is enough for the scheduled badge refresh to run and show
		// a count of 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", ((TextView) badge.findViewById(R.id.downloads_badge)).getText().toString());
	}

	@Test
	public void theBadgeLoopsEndWithTheirScreens() {
		ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
		ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class).setup();
		// Idling first lets each screen's first badge refresh run, so the views read next are in
		// their starting state.
		Robo.idle();
		View mainBadge = main.get().mTabHost.getTabWidget().getChildTabViewAt(2).findViewById(R.id.badge);
		View browserBadge = browser.get().findViewById(R.id.badge);
		main.destroy();
		browser.destroy();
		MyApp app = (MyApp) main.get().getApplication();
		app.addDownloadToList(new DownloadThread(app, "http://127.0.0.1/a.zip", "/", 100));
		// Two seconds is enough time for several refresh periods; the badges stay hidden, so
		// neither refresh loop goes on after its activity is destroyed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, mainBadge.getVisibility());
		assertEquals(View.GONE, browserBadge.getVisibility());
	}
}
