/*
 * Builds one list row per DownloadThread, showing its file name, a MIME-based icon, a progress bar
 * and a status line. Each getView call installs a new Handler on the thread, bound to that row's
 * views, so the thread's updates go to the row drawn for it most recently. Sending the handler a
 * message re-reads the thread's progress counters and formats them. The stop button detaches the
 * handler, asks MyApp to remove the download from the shared list and redraws.
 */
package uk.fenvivel.filebox;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

import uk.fenvivel.filebox.util.MimeTypes;

public class DownloadsListItemAdapter extends ArrayAdapter<DownloadThread> {
	
	int resource;
	Activity activity;

	public DownloadsListItemAdapter(Activity activity, int resource, List<DownloadThread> items) {
		super(activity, resource, items);
		this.resource = resource;
		this.activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final DownloadThread dlThread;
		LinearLayout downloadsListItem;
		dlThread = getItem(position);
		// Recycled rows are cast straight back to LinearLayout, which holds only because every row
		// this adapter returns is the wrapper built here with the item layout inflated inside it.
		if(convertView == null) {
			downloadsListItem = new LinearLayout(getContext());
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi.inflate(resource, downloadsListItem, true);
		} else { 
			downloadsListItem = (LinearLayout)convertView;
		}
		
		MimeTypes mt = new MimeTypes();
		String filename = dlThread.getFilename();
		
		TextView tv = (TextView)downloadsListItem.findViewById(R.id.name);
		tv.setText(filename);
		
		ImageView icon = (ImageView)downloadsListItem.findViewById(R.id.icon);
		icon.setImageDrawable(DirectoryScanner.getDrawableForMimetype(new File(dlThread.getFilename()), mt.getMimeType(filename),activity));
		
		final ProgressBar progressBar = (ProgressBar)downloadsListItem.findViewById(R.id.progress);
		final TextView statusText = (TextView)downloadsListItem.findViewById(R.id.status);
		final ImageButton stopButton = (ImageButton)downloadsListItem.findViewById(R.id.stop_button);
		
		stopButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Shows the second image on every touch action except ACTION_UP. Returning false
				// lets the click listener still fire.
				stopButton.setImageResource((event.getAction() == MotionEvent.ACTION_UP)?R.drawable.dl_stop_button1:R.drawable.dl_stop_button2);
				return false;
			}
		});
		stopButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MyApp mApp = (MyApp)activity.getApplication();
				// The handler is cleared first so the thread no longer posts updates to this row's
				// views once it leaves the list.
				dlThread.setProgressHandler(null);
				mApp.removeDownloadFromList(dlThread);
				notifyDataSetChanged();
			}
		});
		
		// Created inside getView on the UI thread, so handleMessage may touch the row's views
		// directly.
		Handler h = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				int percentDone = dlThread.getPercentDone();
				long downloaded = dlThread.getDownloaded();
				long fileLength = dlThread.getFileLength();
				progressBar.setProgress(percentDone);
				// A finished download shows its finish time, formatted with a date pattern from
				// resources. Otherwise the status shows percent, bytes so far and total length.
				if(dlThread.finished())
					statusText.setText(new SimpleDateFormat(activity.getString(R.string.downloads_finished_date)).format(dlThread.getFinishTime()));
				else
					statusText.setText(String.format(activity.getString(R.string.downloads_status), percentDone,formatBytes(downloaded), formatBytes(fileLength)));
				return false;
			}
		});
		
		dlThread.setProgressHandler(h);
		// One immediate message fills the bar and status from current values instead of waiting
		// for the thread's next update.
		h.sendEmptyMessage(0);
		
		return downloadsListItem;
	}
	
	/**
	 * Divides by 1024 while the value is at least 1024, moving one suffix along each time. For
	 * example, 1536 becomes 1.5 at index 1, which gives "1.50kB".
	 */
	private String formatBytes(long b) {
		float bytes = b;
		String[] suffix = { "B", "kB", "MB", "GB", "TB" };
		int i;
		
		for(i =0; i < suffix.length; i++){
				if(bytes >= 1024) bytes /= 1024.0f;
				else break;
		}
		String floatFmt;
		// Precision shrinks as the number grows: below 10 gives two decimals, below 100 gives one,
		// otherwise none. So 157286400 bytes becomes 150 and gives "150MB", with no space before
		// the suffix.
		if(bytes < 10) floatFmt="%.2f";
		else if(bytes < 100) floatFmt="%.1f";
		else floatFmt="%.0f";
		return String.format(floatFmt+"%s", bytes, suffix[i]);
	}
}
