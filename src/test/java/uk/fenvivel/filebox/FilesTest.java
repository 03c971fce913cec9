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

		assertEquals(Arrays.asList("docs", "Music", "b.txt", "report.pdf"), Robo.rows(files));
		IconifiedText music = (IconifiedText) files.getListAdapter().getItem(1);
		assertEquals("1 item", music.getInfo());
		assertEquals("Folder", music.getType());
		IconifiedText pdf = (IconifiedText) files.getListAdapter().getItem(3);
		assertEquals("2.05 kB", pdf.getInfo());
		assertEquals(R.drawable.icon_pdf, shadowOf(pdf.getIcon()).getCreatedFromResId());

		shadowOf(files.getListView()).performItemClick(1);
		Robo.settle(files);
		assertEquals(Arrays.asList("song.mp3"), Robo.rows(files));
		TextView header = (TextView) main.findViewById(R.id.current_directory);
		assertEquals("Music", header.getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.logo).getVisibility());
		assertEquals(new File(sd, "Music").getAbsolutePath(), ((MyApp) main.getApplication()).getCurrentDownloadDir());

		shadowOf(files.getListView()).performItemClick(0);
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("audio/mpeg", view.getType());
		assertEquals(new File(sd, "Music/song.mp3").getAbsolutePath(), view.getData().getPath());

		main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		Robo.settle(files);
		assertEquals(4, Robo.rows(files).size());
		assertEquals(View.VISIBLE, main.findViewById(R.id.logo).getVisibility());
	}
}
