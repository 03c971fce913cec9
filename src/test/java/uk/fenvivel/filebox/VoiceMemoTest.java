/*
 * Tests voice memos made from the add chooser's third item, which starts VoiceMemoActivity for a
 * result. The record button starts and then stops a MediaRecorder, held in the recorder field and
 * set back to null when stopped, writing AMR files into "My Recordings". The view button finishes
 * with RESULT_OK, after which Main switches to the Files tab showing that folder. Back while
 * recording stops it and ends with RESULT_CANCELED.
 */
package uk.fenvivel.filebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VoiceMemoTest {
	@Test
	public void recordStopViewLeavesTheFilesTabInMyRecordings() throws Exception {
		Main main = Robo.startMain();
		FileManagerActivity files = Robo.tab(main, R.string.tab_text_files);
		// Moving to the settings tab first means the later switch to tab 0 can only come from
		// handling the memo's result.
		main.mTabHost.setCurrentTab(3);
		main.findViewById(R.id.add_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		VoiceMemoActivity memo = Robolectric.buildActivity(VoiceMemoActivity.class, started.intent).setup().get();

		memo.findViewById(R.id.rec_button).performClick();
		assertEquals("Recording…", ((TextView) memo.findViewById(R.id.status_text)).getText().toString());
		// The recorder is read from the activity's field while recording, so its shadow reports
		// the source, format and encoder set up.
		ShadowMediaRecorder recorder = shadowOf(memo.recorder);
		assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
		assertEquals(MediaRecorder.OutputFormat.AMR_NB, recorder.getOutputFormat());
		assertEquals(MediaRecorder.AudioEncoder.AMR_NB, recorder.getAudioEncoder());
		File dir = new File(Environment.getExternalStorageDirectory(), "My Recordings");
		File output = new File(recorder.getOutputPath());
		assertEquals(dir, output.getParentFile());
		// Files are named "voice_memo-" plus exactly 17 digits and ".amr"; the name is the failure
		// message.
		assertTrue(output.getName(), output.getName().matches("voice_memo-\\d{17}\\.amr"));

		memo.findViewById(R.id.rec_button).performClick();
		// The second click on the same button stops recording and clears the recorder field.
		assertNull(memo.recorder);
		memo.findViewById(R.id.view_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(memo).getResultCode());
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
		Robo.settle(files);
		// Handling RESULT_OK switches Main to the Files tab and opens the My Recordings folder in
		// it.
		assertEquals(0, main.mTabHost.getCurrentTab());
		assertEquals("My Recordings", ((TextView) main.findViewById(R.id.current_directory)).getText().toString());
	}

	@Test
	public void backStopsTheRecordingAndCancels() {
		// Built with no intent, so the screen runs on its own without Main.
		VoiceMemoActivity memo = Robolectric.buildActivity(VoiceMemoActivity.class).setup().get();
		memo.findViewById(R.id.rec_button).performClick();
		// Back during a recording stops it, drops the recorder and finishes as cancelled.
		memo.onBackPressed();
		assertNull(memo.recorder);
		assertTrue(memo.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(memo).getResultCode());
	}
}
