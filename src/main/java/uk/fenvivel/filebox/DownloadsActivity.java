/*
 * Shows the app-wide download list in a list screen and keeps it redrawn. onCreate binds an
 * adapter straight to the list held by MyApp and registers a Handler with MyApp; every message it
 * gets just tells the adapter to redraw. onResume also redraws, so changes made while the screen
 * was hidden appear on return.
 */
package uk.fenvivel.filebox;

import android.app.ListActivity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.ListView;

public class DownloadsActivity extends ListActivity {
	
	MyApp mApp;
	DownloadsListItemAdapter adapter;
	ListView lv;
	Handler h;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApp = (MyApp)getApplication();
		setContentView(R.layout.downloads);
		
		lv = (ListView)this.findViewById(android.R.id.list);
		
		adapter = new DownloadsListItemAdapter(this, R.layout.downloads_item, mApp.getDownloadsList());
		lv.setAdapter(adapter);
		
		// A Handler built without a Looper binds to the creating thread, here the UI thread, so
		// notifyDataSetChanged runs there whatever thread sends the message.
		h = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				adapter.notifyDataSetChanged();
				return false;
			}
		
		});
		mApp.setDownloadsListHandler(h);
	}
	
	@Override
	protected void onResume() {
		adapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		LinearLayout empty = (LinearLayout)findViewById(android.R.id.empty);
		// Any orientation other than portrait or landscape leaves the empty view's background
		// unchanged.
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			empty.setBackgroundResource(R.drawable.empty_bg);
		else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			empty.setBackgroundResource(R.drawable.empty_bg_land);
		super.onConfigurationChanged(newConfig);
	}

}
