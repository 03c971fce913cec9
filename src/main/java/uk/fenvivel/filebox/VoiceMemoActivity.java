/*
 * Records from the microphone into an AMR-NB file while the record button is toggled on. recorder
 * is the only recording state: onClick starts a recorder when it is null and stops it otherwise.
 * Both View and Back stop any recording before the activity finishes, so the file is closed first.
 */
package uk.fenvivel.filebox;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records voice memos into the SD card's VOICE_MEMO_DIR. View finishes with RESULT_OK, so Main
 * shows the Files tab; Back finishes cancelled.
 */
public class VoiceMemoActivity extends Activity implements View.OnClickListener {
	/**
	 * Null while not recording.
	 */
	MediaRecorder recorder;
	private TextView statusText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.voice_memo);
		statusText = (TextView) findViewById(R.id.status_text);
		findViewById(R.id.rec_button).setOnClickListener(this);
		findViewById(R.id.view_button).setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.rec_button) {
			// The record button toggles between starting and stopping a recording.
			if (recorder == null)
				startRecording();
			else
				stopRecording();
		} else if (v.getId() == R.id.view_button) {
			stopRecording();
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		stopRecording();
		super.onBackPressed();
	}

	private void startRecording() {
		File dir = new File(((MyApp) getApplication()).getSdCardPath() + Consts.VOICE_MEMO_DIR);
		// An existing folder is used as it is; recording does not start only when the folder is
		// missing and cannot be created.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			Toast.makeText(this, R.string.voice_memo_mkdir_error, Toast.LENGTH_LONG).show();
			return;
		}
		// The file name is VOICE_MEMO_FILENAME with the current time, formatted by
		// VOICE_MEMO_DATE_FORMAT, substituted into it.
		String name = String.format(Consts.VOICE_MEMO_FILENAME, new SimpleDateFormat(Consts.VOICE_MEMO_DATE_FORMAT).format(new Date()));
		recorder = new MediaRecorder();
		// MediaRecorder needs its source, then its output format, then its encoder, then its
		// output file, in this order, before prepare.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(new File(dir, name).getAbsolutePath());
		try {
			recorder.prepare();
		} catch (IOException e) {
			// On a prepare failure the recorder is released and cleared, so the next tap tries
			// again from the start.
			Toast.makeText(this, R.string.voice_memo_prepare_error, Toast.LENGTH_LONG).show();
			recorder.release();
			recorder = null;
			return;
		}
		recorder.start();
		statusText.setText(R.string.voice_memo_status_recording);
	}

	private void stopRecording() {
		// Does nothing while not recording, so View and Back can call it in either state.
		if (recorder != null) {
			recorder.stop();
			recorder.release();
			recorder = null;
			statusText.setText("");
		}
	}
}
