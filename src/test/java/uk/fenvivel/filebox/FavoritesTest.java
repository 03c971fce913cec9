/*
 * Robolectric tests for the Favorites tab. Favorites added by long-pressing rows in the Files tab
 * are listed there, a favorite folder opens in the Files tab, and removing a favorite drops its
 * row. With no favorites, the empty favorites view shows. toggleFavorite is the shared step that
 * opens a row's context menu and picks its single entry.
 */
package uk.fenvivel.filebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
	/** Long-presses a row and picks the one context menu entry, whose title is returned. */
	static String toggleFavorite(FileManagerActivity fm, int position) {
		View row = fm.getListView().getChildAt(position);
		// The context menu is read back as the latest alert dialog. Its title is taken before the
		// click, so it names the action that was taken: Add or Remove.
		row.performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		String title = shadowOf(menu).getAdapter().getItem(0).toString();
		shadowOf(menu).clickOnItem(0);
		Robo.idle();
		return title;
	}

	@Test
	public void addedFavoritesAreListedAndOpenInTheFilesTab() throws Exception {
		File sd = Environment.getExternalStorageDirectory();
		// The SD card gets a folder and a file, which the Files tab lists as rows 0 and 1.
		new File(sd, "Photos/2024").mkdirs();
		FilesTest.write(new File(sd, "notes.txt"), 3);
		Main main = Robo.startMain();
		FileManagerActivity files = Robo.tab(main, R.string.tab_text_files);
		Robo.settle(files);
		assertEquals("Add to favorites", toggleFavorite(files, 0));
		toggleFavorite(files, 1);
		// The Files tab redraws in place, so row 0 shows its favorite indicator at once.
		assertEquals(View.VISIBLE, files.getListView().getChildAt(0).findViewById(R.id.favorite_indicator).getVisibility());

		main.mTabHost.setCurrentTab(1);
		FileManagerActivity favorites = Robo.tab(main, R.string.tab_text_favorites);
		Robo.settle(favorites);
		// The rows are sorted because the order of the Favorites tab is not what this test checks.
		assertEquals(Arrays.asList("Photos", "notes.txt"), Robo.sorted(Robo.rows(favorites)));

		int photos = Robo.rows(favorites).indexOf("Photos");
		// Tapping a favorite folder switches Main to tab 0, which then shows that folder's
		// contents.
		shadowOf(favorites.getListView()).performItemClick(photos);
		Robo.settle(files);
		assertEquals(0, main.mTabHost.getCurrentTab());
		assertEquals(Arrays.asList("2024"), Robo.rows(files));

		main.mTabHost.setCurrentTab(1);
		Robo.settle(favorites);
		// In the Favorites tab the entry reads Remove, and the tab rescans so the row disappears.
		assertEquals("Remove from favorites", toggleFavorite(favorites, Robo.rows(favorites).indexOf("notes.txt")));
		Robo.settle(favorites);
		assertEquals(Arrays.asList("Photos"), Robo.rows(favorites));
	}

	@Test
	public void noFavoritesShowsTheEmptyFavoritesView() throws Exception {
		Main main = Robo.startMain();
		main.mTabHost.setCurrentTab(1);
		FileManagerActivity favorites = Robo.tab(main, R.string.tab_text_favorites);
		Robo.settle(favorites);
		assertTrue(Robo.rows(favorites).isEmpty());
		// android.R.id.empty is the list's empty view, which onCreate retitles for the Favorites
		// tab.
		assertEquals(View.VISIBLE, favorites.findViewById(android.R.id.empty).getVisibility());
		assertEquals("No favorites", ((android.widget.TextView) favorites.findViewById(R.id.empty_title)).getText().toString());
	}
}
