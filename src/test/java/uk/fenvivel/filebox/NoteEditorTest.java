/*
 * Covers notes from creation to reopening. The add chooser's second item starts NoteEditor for a
 * result; saving writes the text as UTF-8 into "My Notes" under a name taken from the first line
 * plus .fbn, and the result handed back to Main makes the Files tab show that folder. Opening the
 * note from the list resolves to NoteEditor again, and a second save overwrites the same file.
 * Whitespace-only text is refused, and revert ends with RESULT_CANCELED.
 */
package uk.fenvivel.filebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NoteEditorTest {
	@Test
	public void addNoteWritesItIntoMyNotesAndItOpensAgain() throws Exception {
		Main main = Robo.startMain();
		FileManagerActivity files = Robo.tab(main, R.string.tab_text_files);
		main.findViewById(R.id.add_button).performClick();
		assertEquals("Note", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter().getItem(1).toString());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Main only records the start request here; the test builds the editor itself from that
		// intent.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(NoteEditor.class.getName(), started.intent.getComponent().getClassName());

		NoteEditor editor = Robolectric.buildActivity(NoteEditor.class, started.intent).setup().get();
		((EditText) editor.findViewById(R.id.note)).setText("Shopping\nmilk, bread");
		shadowOf(editor).clickMenuItem(R.id.menu_save);
		assertTrue(editor.isFinishing());
		// Forwarding the editor's result code to Main, with no data, is what makes the Files tab
		// reload.
		shadowOf(main).receiveResult(started.intent, shadowOf(editor).getResultCode(), null);
		Robo.settle(files);

		// "Shopping", the first line, gives the file name; the stored text still includes that
		// first line.
		File note = new File(Environment.getExternalStorageDirectory(), "My Notes/Shopping.fbn");
		assertEquals("Shopping\nmilk, bread", new String(Files.readAllBytes(note.toPath()), "UTF-8"));
		// After the save the Files tab lists the inside of My Notes, whose only entry is the new
		// note.
		assertEquals(Arrays.asList("Shopping.fbn"), Robo.rows(files));
		IconifiedText row = (IconifiedText) files.getListAdapter().getItem(0);
		assertEquals(R.drawable.icon_notepad, shadowOf(row.getIcon()).getCreatedFromResId());

		shadowOf(files.getListView()).performItemClick(0);
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Resolving the view intent through the package manager shows that the .fbn type is routed
		// to NoteEditor.
		ResolveInfo viewer = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(open, 0);
		assertEquals(NoteEditor.class.getName(), viewer.activityInfo.name);
		NoteEditor reopened = Robolectric.buildActivity(NoteEditor.class, open).setup().get();
		assertEquals("Shopping\nmilk, bread", ((EditText) reopened.findViewById(R.id.note)).getText().toString());
		((EditText) reopened.findViewById(R.id.note)).setText("Shopping\nmilk");
		// Saving a reopened note rewrites its file instead of making a second one.
		shadowOf(reopened).clickMenuItem(R.id.menu_save);
		assertEquals("Shopping\nmilk", new String(Files.readAllBytes(note.toPath()), "UTF-8"));
	}

	@Test
	public void anEmptyNoteIsNotSavedAndRevertDiscards() {
		// ACTION_INSERT starts a blank note without going through Main.
		NoteEditor editor = Robolectric.buildActivity(NoteEditor.class, new Intent(Intent.ACTION_INSERT)).setup().get();
		((EditText) editor.findViewById(R.id.note)).setText("  \n ");
		// Text of only spaces and line breaks counts as empty: a toast appears and the editor
		// stays open.
		shadowOf(editor).clickMenuItem(R.id.menu_save);
		assertEquals("Nothing to save.", ShadowToast.getTextOfLatestToast());
		assertFalse(editor.isFinishing());
		shadowOf(editor).clickMenuItem(R.id.menu_revert);
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
		// Neither the refused save nor the revert makes the My Notes folder.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "My Notes").exists());
	}
}
