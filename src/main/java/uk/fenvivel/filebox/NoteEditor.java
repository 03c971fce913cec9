/*
 * Edits one note as plain UTF-8 text in an EditText. onCreate loads the file named by the intent's
 * data, unless the action is ACTION_INSERT or there is no data, and keeps that file in mFile. save
 * either rewrites that file or, for a new note, creates one named from the first line of the text.
 * Save and Revert both finish the activity, with RESULT_OK and RESULT_CANCELED respectively.
 */
package uk.fenvivel.filebox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes a new note (ACTION_INSERT) into the SD card's NOTES_DIR, named after its first line, or
 * edits the note file it is asked to view.
 */
public class NoteEditor extends Activity {
	private EditText mText;
	/**
	 * The note being edited; null for a new note.
	 */
	private File mFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_editor);
		mText = (EditText) findViewById(R.id.note);

		Intent intent = getIntent();
		// An insert that carries data still starts a blank new note.
		if (!Intent.ACTION_INSERT.equals(intent.getAction()) && intent.getData() != null) {
			mFile = new File(intent.getData().getPath());
			try {
				InputStream in = new FileInputStream(mFile);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				// The whole file is read in 4 KB chunks before decoding, so a multi-byte character
				// split across two chunks is decoded intact.
				for (int n; (n = in.read(buf)) != -1; )
					bytes.write(buf, 0, n);
				in.close();
				mText.setText(bytes.toString("UTF-8"));
			} catch (IOException e) {
				Log.e(Consts.LOG_ID, "reading " + mFile, e);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.editor_options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_save) {
			save();
		} else if (item.getItemId() == R.id.menu_revert) {
			setResult(RESULT_CANCELED);
			finish();
		} else
			return super.onOptionsItemSelected(item);
		return true;
	}

	private void save() {
		String text = mText.getText().toString();
		// Text that is only whitespace is refused, and the editor stays open.
		if (text.trim().length() == 0) {
			Toast.makeText(this, R.string.nothing_to_save, Toast.LENGTH_SHORT).show();
			return;
		}
		File file = mFile;
		if (file == null) {
			File dir = new File(((MyApp) getApplication()).getSdCardPath() + Consts.NOTES_DIR);
			dir.mkdirs();
			// The name is the first line of the trimmed text, trimmed again: "  Shopping \nmilk"
			// gives "Shopping" plus the notes extension. A file of that name that already exists
			// is overwritten.
			file = new File(dir, text.trim().split("\n")[0].trim() + "." + Consts.NOTES_EXTENSION);
		}
		try {
			OutputStream out = new FileOutputStream(file);
			out.write(text.getBytes("UTF-8"));
			out.close();
		} catch (IOException e) {
			// On a write failure the editor stays open with the text.
			Toast.makeText(this, R.string.error_saving_note, Toast.LENGTH_SHORT).show();
			return;
		}
		setResult(RESULT_OK);
		finish();
	}
}
