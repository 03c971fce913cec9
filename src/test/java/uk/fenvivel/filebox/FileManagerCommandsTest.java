/*
 * Drives the file manager's commands through Robolectric: the add button's chooser and name
 * dialog, the search dialog, and the options menu's multi-select and delete. Each test starts
 * Main, takes the Files tab's activity, acts through dialogs and menus, then calls Robo.settle to
 * wait for the scanner or search thread before reading row names from the list adapter. The
 * helpers answer and choose work on whatever dialog or options menu is showing, so one must be
 * open before they are called. The test files sit in the emulated external storage directory, the
 * folder the Files tab lists at start.
 */
package uk.fenvivel.filebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileManagerCommandsTest {
	/** Types into the latest dialog's text field and presses OK. */
	static void answer(String text) {
		// The cast assumes the newest dialog's custom view is an EditText, so this works only
		// while a name or search dialog is the latest one, not a list chooser.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper lets the click's posted work and any handler messages finish
		// before the caller asserts.
		Robo.idle();
	}

	/** The options menu that the file manager's window shows. */
	static Menu shownMenu(FileManagerActivity fm) {
		// The window keeps its options menu in a panel state reached only by reflection; passing
		// false returns the existing panel without building one, so the menu must already have
		// been opened and the looper idled.
		Object panel = ReflectionHelpers.callInstanceMethod(fm.getWindow(), "getPanelState",
				ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
		return ReflectionHelpers.getField(panel, "menu");
	}

	/**
	 * Matches the shown title exactly, so a changed string resource makes this throw the
	 * AssertionError below.
	 */
	static void choose(FileManagerActivity fm, String title) {
		Menu menu = shownMenu(fm);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(title)) {
				// Flags of 0 run the item's action the same way a tap on it would.
				menu.performIdentifierAction(item.getItemId(), 0);
				return;
			}
		}
		throw new AssertionError(title + " is not in the menu");
	}

	@Test
	public void addFolderMakesItInTheCurrentFolder() throws Exception {
		Main main = Robo.startMain();
		FileManagerActivity files = Robo.tab(main, R.string.tab_text_files);
		main.findViewById(R.id.add_button).performClick();
		// Item 0 of the add chooser is the folder entry, which opens the name dialog answered
		// next.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Robo.idle();
		answer("Projects");
		// Creating the folder starts a rescan; settle waits for it so the new row is in the
		// adapter.
		Robo.settle(files);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Projects").isDirectory());
		assertEquals(Arrays.asList("Projects"), Robo.rows(files));

		((MyApp) main.getApplication()).getFileManagerHandler().sendEmptyMessage(Consts.MESSAGE_ADD_DIRECTORY);
		Robo.idle();
		answer("Projects");
		assertEquals("The folder could not be created.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void searchFindsFilesTwoFoldersDownAndBackReturns() throws Exception {
		File sd = Environment.getExternalStorageDirectory();
		// Two names hold "plan" in different case and at different depths, while other.txt does
		// not, so answering "PLAN" tests case-insensitive matching through nested folders.
		FilesTest.write(new File(sd, "a/b/Holiday-Plan.txt"), 1);
		FilesTest.write(new File(sd, "a/plans.doc"), 1);
		FilesTest.write(new File(sd, "a/other.txt"), 1);
		Main main = Robo.startMain();
		FileManagerActivity files = Robo.tab(main, R.string.tab_text_files);
		main.findViewById(R.id.search_button).performClick();
		Robo.idle();
		answer("PLAN");
		Robo.settle(files);
		assertEquals(Arrays.asList("Holiday-Plan.txt", "plans.doc"), Robo.rows(files));

		// Back leaves the search results and returns to the folder shown before the search, the
		// storage root, whose only entry is "a".
		main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		Robo.settle(files);
		assertEquals(Arrays.asList("a"), Robo.rows(files));
	}

	@Test
	public void menuKeyLeadsToMultiSelectWhereCheckedFilesAreDeleted() throws Exception {
		File sd = Environment.getExternalStorageDirectory();
		File one = FilesTest.write(new File(sd, "one.txt"), 1);
		// getParentFile yields the folder "two", which still holds inner.txt, so the delete must
		// remove a folder that is not empty.
		File two = FilesTest.write(new File(sd, "two/inner.txt"), 1).getParentFile();
		File kept = FilesTest.write(new File(sd, "zkept.txt"), 1);
		Main main = Robo.startMain();
		FileManagerActivity files = Robo.tab(main, R.string.tab_text_files);
		Robo.settle(files);

		main.openOptionsMenu();
		Robo.idle();
		choose(files, "Multi-select");
		Robo.settle(files);
		// In multi-select mode each row shows its checkbox; here the first row's box is checked
		// for visibility.
		CheckBox box = (CheckBox) files.getListView().getChildAt(0).findViewById(R.id.selected);
		assertEquals(android.view.View.VISIBLE, box.getVisibility());

		main.openOptionsMenu();
		Robo.idle();
		choose(files, "Delete");
		// With nothing checked, Delete only shows a toast and opens no confirmation dialog.
		assertEquals("Nothing is selected.", ShadowToast.getTextOfLatestToast());

		// Positions are looked up from the adapter rather than fixed, so sorting changes don't
		// move the clicks; in multi-select mode a click checks the row instead of opening it.
		shadowOf(files.getListView()).performItemClick(Robo.rows(files).indexOf("one.txt"));
		shadowOf(files.getListView()).performItemClick(Robo.rows(files).indexOf("two"));
		main.openOptionsMenu();
		Robo.idle();
		choose(files, "Delete");
		// Pressing the confirmation dialog's positive button deletes both checked entries and
		// starts a rescan.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Robo.settle(files);
		assertFalse(one.exists());
		assertFalse(two.exists());
		assertTrue(kept.exists());
		assertEquals(Arrays.asList("zkept.txt"), Robo.rows(files));
	}
}
