/*
 * Checks how the Files tab lists, enters, opens and leaves folders. The write helper makes files
 * of zero bytes, creating their parent folders, and the tests then start Main, wait for the scan
 * with Robo.settle and compare row names, info and icons from the list adapter. Clicks on rows
 * either move into a folder, which updates the header, logo and the app's current download folder,
 * or start a view intent for a file. Back and the first tab's button move out again.
 */
package uk.fenvivel.filebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
	/**
	 * Makes the parent folders, writes the given count of zero bytes and returns the file so
	 * callers can chain calls such as getParentFile.
	 */
	static File write(File file, int bytes) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[bytes]);
		out.close();
		return file;
	}

	@Test
	public void listsEntersOpensAndLeavesFolders() throws Exception {
		File sd = Environment.getExternalStorageDirectory();
		write(new File(sd, "Music/song.mp3"), 10);
		new File(sd, "docs").mkdirs();
		write(new File(sd, "report.pdf"), 2048);
		write(new File(sd, "b.txt"), 5);
		write(new File(sd, ".hidden"), 5);
		Main main = Robo.startMain();
		FileManagerActivity files = Robo.tab(main, R.string.tab_text_files);
		Robo.settle(files);

		// The expected rows put folders before files, order names without regard to case (docs
		// before Music), and leave out the dot-file .hidden.
		assertEquals(Arrays.asList("docs", "Music", "b.txt", "report.pdf"), Robo.rows(files));
		IconifiedText music = (IconifiedText) files.getListAdapter().getItem(1);
		// Music holds only song.mp3, so its info reads "1 item".
		assertEquals("1 item", music.getInfo());
		assertEquals("Folder", music.getType());
		IconifiedText pdf = (IconifiedText) files.getListAdapter().getItem(3);
		// 2048 bytes shows as "2.05 kB": 2048 / 1000 = 2.048, rounded to two places, so sizes use
		// units of 1000 bytes.
		assertEquals("2.05 kB", pdf.getInfo());
		// The icon is picked from the file's extension; getCreatedFromResId recovers which
		// drawable resource made it.
		assertEquals(R.drawable.icon_pdf, shadowOf(pdf.getIcon()).getCreatedFromResId());

		// Position 1 is Music in the listing checked above.
		shadowOf(files.getListView()).performItemClick(1);
		Robo.settle(files);
		assertEquals(Arrays.asList("song.mp3"), Robo.rows(files));
		TextView header = (TextView) main.findViewById(R.id.current_directory);
		assertEquals("Music", header.getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.logo).getVisibility());
		// Entering a folder also sets the app's current download folder to its absolute path.
		assertEquals(new File(sd, "Music").getAbsolutePath(), ((MyApp) main.getApplication()).getCurrentDownloadDir());

		shadowOf(files.getListView()).performItemClick(0);
		// Opening a file starts an ACTION_VIEW intent whose type comes from the extension, here
		// .mp3 giving audio/mpeg.
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("audio/mpeg", view.getType());
		assertEquals(new File(sd, "Music/song.mp3").getAbsolutePath(), view.getData().getPath());

		// Back from Music returns to the root listing of four rows and shows the logo again.
		main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		Robo.settle(files);
		assertEquals(4, Robo.rows(files).size());
		assertEquals(View.VISIBLE, main.findViewById(R.id.logo).getVisibility());
	}

	@Test
	public void showsThumbnailsNoticesAMissingViewerAndGoesHomeOrUp() throws Exception {
		File sd = Environment.getExternalStorageDirectory();
		// A real PNG is copied in so the thumbnail loader has an image it can decode.
		java.nio.file.Files.copy(new File("src/main/res/drawable/icon_pdf.png").toPath(), new File(sd, "photo.png").toPath());
		write(new File(sd, "data.xyz"), 1);
		write(new File(sd, "sub/notes.txt"), 1);
		Main main = Robo.startMain();
		FileManagerActivity files = Robo.tab(main, R.string.tab_text_files);
		Robo.settle(files);
		assertEquals(Arrays.asList("sub", "data.xyz", "photo.png"), Robo.rows(files));
		// The image file's row shows its thumbnail view and hides the plain icon; a file that
		// isn't an image keeps the thumbnail view hidden.
		assertEquals(View.VISIBLE, files.getListView().getChildAt(2).findViewById(R.id.img_icon).getVisibility());
		assertEquals(View.GONE, files.getListView().getChildAt(2).findViewById(R.id.icon).getVisibility());
		assertEquals(View.GONE, files.getListView().getChildAt(1).findViewById(R.id.img_icon).getVisibility());

		// With activity checks on, starting an intent that nothing resolves fails, so opening the
		// .xyz file shows the toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(files.getListView()).performItemClick(1);
		assertEquals("No application can open this file.", ShadowToast.getTextOfLatestToast());

		shadowOf(files.getListView()).performItemClick(0);
		Robo.settle(files);
		// After entering sub, pressing the first tab returns the listing to the storage root,
		// three rows again.
		main.mTabHost.getTabWidget().getChildAt(0).performClick();
		Robo.settle(files);
		assertEquals(3, Robo.rows(files).size());

		// Jumping to "/" puts the header at the filesystem root; with no folder above it, back
		// finishes Main instead of moving up.
		main.switchToFileManager("/");
		Robo.settle(files);
		assertEquals("/", ((TextView) main.findViewById(R.id.current_directory)).getText().toString());
		assertFalse(main.isFinishing());
		main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		Robo.idle();
		assertTrue(main.isFinishing());
	}
}
