/*
 * Runs the app's main tabbed screen, a header that shows either the logo or the current folder,
 * and a toolbar of add, search and clear buttons. Most user actions go as messages to the file
 * manager's Handler, which is held by MyApp. onCreate may open the passcode screen first,
 * registers this activity with the application, builds the tabs and wires the buttons; switching
 * tabs changes which toolbar buttons are visible. Child screens started for a result come back
 * through onActivityResult, which asks for the passcode again, selects a tab or messages the file
 * manager. The static mApp and tabItems let the static tab-building helpers reach shared state, so
 * both must be set before any tab is built.
 */
package uk.fenvivel.filebox;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;

import yuku.iconcontextmenu.IconContextMenu;

public class Main extends TabActivity implements Handler.Callback, IconContextMenu.IconContextItemSelectedListener {
	/**
	 * Index 0 is add, 1 is search and 2 is clear; offButtons and onButtons use the same order, and
	 * the touch listener relies on it.
	 */
	private View[] buttons = new View[3];
	/**
	 * Idle images, indexed like buttons; onButtons holds the pressed images.
	 */
	private int[] offButtons = new int[] { R.drawable.add_button1, R.drawable.search_button1, R.drawable.rightnav_button1 };
	private int[] onButtons = new int[] { R.drawable.add_button2, R.drawable.search_button2, R.drawable.rightnav_button2 };
	private ImageView logoImage;
	private TextView currentDirectoryText;
	private String sdCardPath;
	Handler handler;
	TabHost mTabHost;
	/**
	 * Static so the static createTabView and startRefreshingBadge can reach the application and,
	 * through it, this activity's handler.
	 */
	static MyApp mApp;
	/**
	 * Rebuilt on each onCreate; the static helpers read labels and icons from it by tab index.
	 */
	static ArrayList<TabItem> tabItems;

	/**
	 * text is a string resource used both as the tab label and as the tab's tag; tab_activity
	 * holds a Class, which setupTab casts back.
	 */
	private class TabItem {
		public int text;
		public int image;
		public int image_active;
		Object tab_activity;
		
		public TabItem(int text, int image, int image_active, Object tab_activity) {
			this.text = text; this.image = image; this.image_active = image_active; this.tab_activity = tab_activity;
		}
	}

	private void askForPassCode() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setClassName(this, PasscodeActivity.class.getName());
		// The layout id doubles as the request code, and onActivityResult matches on it.
		startActivityForResult(i, R.layout.passcode);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The passcode screen is only launched here; setup below still runs, so the tabs are built
		// behind it.
		if (prefs.getBoolean(getString(R.string.settings_key_use_passcode), false))
			askForPassCode();
		
		mApp = (MyApp) getApplication();
		// Must come before setupTab: the downloads tab's badge loop looks up this activity through
		// mApp to get its handler.
		mApp.setMainActivity(this);
		sdCardPath = mApp.getSdCardPath();
		// Using this as the callback sends this handler's messages to handleMessage; it also runs
		// the badge loop, so it must exist before the tabs are built.
		handler = new Handler(this);
		
		logoImage = (ImageView)findViewById(R.id.logo);
		currentDirectoryText = (TextView)findViewById(R.id.current_directory);
		
		// Creating tab icons and positions
		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
		// The order of the adds fixes the tab indices: 0 files, 1 favorites, 2 downloads, 3
		// settings. Index checks in setupTab, createTabView and onActivityResult depend on those
		// positions.
		tabItems = new ArrayList<TabItem>();
		tabItems.add(new TabItem(R.string.tab_text_files, R.drawable.files_tab, R.drawable.files_tab_active, FileManagerActivity.class));
		// Same activity as the files tab; setupTab marks it as the favorites view with an intent
		// extra.
		tabItems.add(new TabItem(R.string.tab_text_favorites, R.drawable.favorites_tab, R.drawable.favorites_tab_active, FileManagerActivity.class));
		tabItems.add(new TabItem(R.string.tab_text_downloads, R.drawable.downloads_tab, R.drawable.downloads_tab_active, DownloadsActivity.class));
		tabItems.add(new TabItem(R.string.tab_text_settings, R.drawable.setting_tab, R.drawable.settings_tab_active, SettingsActivity.class));

		for (int i = 0; i<tabItems.size(); i++)
			setupTab(i);

		buttonsOnTouchListener btnOnTouchListener = new buttonsOnTouchListener();
		buttonsOnClickListener btnOnClickListener = new buttonsOnClickListener();
		
		buttons[0] = findViewById(R.id.add_button);
		registerForContextMenu(buttons[0]);
		buttons[0].setOnClickListener(btnOnClickListener);
		buttons[0].setOnTouchListener(btnOnTouchListener);
		buttons[1] = findViewById(R.id.search_button);
		buttons[1].setOnClickListener(btnOnClickListener);
		buttons[1].setOnTouchListener(btnOnTouchListener);
		buttons[2] = findViewById(R.id.clear_button);
		buttons[2].setOnClickListener(btnOnClickListener);
		buttons[2].setOnTouchListener(btnOnTouchListener);
		
		// Tab ids are the label strings set in setupTab, so comparing with the downloads label
		// finds that tab. It shows only the clear button, and every other tab shows only add and
		// search.
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				if (getString(R.string.tab_text_downloads).equals(tabId)) {
					buttons[0].setVisibility(View.GONE);
					buttons[1].setVisibility(View.GONE);
					buttons[2].setVisibility(View.VISIBLE);
				} else {
					buttons[0].setVisibility(View.VISIBLE);
					buttons[1].setVisibility(View.VISIBLE);
					buttons[2].setVisibility(View.GONE);
				}
			}
		});
		
		mTabHost.setCurrentTab(0);
		
		// Replaces the indicator's own click. Tapping the files tab while it is already current
		// sends MESSAGE_GOTO_HOME. The NullPointerException is swallowed while no file manager handler is
		// registered.
		mTabHost.getTabWidget().getChildAt(0).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mTabHost.getCurrentTab() == 0) {
					try { mApp.getFileManagerHandler().sendEmptyMessage(Consts.MESSAGE_GOTO_HOME); } catch (NullPointerException npe) {}
				}
				mTabHost.setCurrentTab(0);
			}
			
		});
	}
	
	private void setupTab(int i) {
		Context ctx = mTabHost.getContext();
		View tabview = createTabView(ctx, i);
		// The cast holds because every TabItem added in onCreate stores a Class.
		Intent intent = new Intent().setClass(this, (Class<?>)tabItems.get(i).tab_activity);
		if (i == 1) // Favorites tab
			intent.putExtra(Consts.FILE_MANAGER_TYPE_KEY, Consts.FILE_MANAGER_TYPE_FAVORITES);
		// The tag is the label text, which onTabChanged compares against.
		TabHost.TabSpec setContent = mTabHost.newTabSpec(getString(tabItems.get(i).text)).setIndicator(tabview).setContent(intent);
		mTabHost.addTab(setContent);
	}
	
	/**
	 * Reposts itself every 500 ms on Main's handler, until onDestroy clears that handler. The badge
	 * hides when the count is 0.
	 */
	private static void startRefreshingBadge(View v) {
		// Depends on setMainActivity and the handler being set in onCreate before the tabs are
		// built.
		final Handler h = mApp.getMainActivity().getHandler();
		final TextView badgeText = (TextView)v.findViewById(R.id.downloads_badge);
		final FrameLayout badge = (FrameLayout)v.findViewById(R.id.badge);
		h.post(new Runnable() {
			public void run() {
				int numOfDownloads = mApp.getActiveDownloadsCount();
				badgeText.setText(Integer.toString(numOfDownloads));
				badge.setVisibility(numOfDownloads>0?View.VISIBLE:View.GONE);
				h.postDelayed(this, 500);
			}
		});
	}

	private static View createTabView(final Context context, final int i) {
		// A StateListDrawable uses the first entry whose states match, so selected or pressed tabs
		// get the active icon and focused or idle ones the plain icon. A tab that is both selected
		// and focused matches the first entry and shows the active icon.
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[] {android.R.attr.state_selected}, context.getResources().getDrawable(tabItems.get(i).image_active));
		sld.addState(new int[] {android.R.attr.state_pressed}, context.getResources().getDrawable(tabItems.get(i).image_active));
		sld.addState(new int[] {android.R.attr.state_focused}, context.getResources().getDrawable(tabItems.get(i).image));
		sld.addState(new int[] { }, context.getResources().getDrawable(tabItems.get(i).image));
		// Inflated with no parent; setIndicator in setupTab attaches it to the tab widget.
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		ImageView tv = (ImageView) view.findViewById(R.id.tab_icon);
		tv.setImageDrawable(sld);
		TextView tt = (TextView)view.findViewById(R.id.tab_text);
		tt.setText(tabItems.get(i).text);
		// Downloads Tab only
		if (i == 2)
			startRefreshingBadge(view);
		else
			((FrameLayout)view.findViewById(R.id.badge)).setVisibility(View.GONE);
		return view;
	}
	
	@Override
	protected void onDestroy() {
		// Ends the badge loop along with any message still queued for this screen.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each request code is the resource id passed to startActivityForResult in askForPassCode
		// or onIconContextItemSelected.
		if (requestCode == R.layout.voice_memo) {
			if (resultCode == RESULT_OK) {
				mTabHost.setCurrentTab(0);
			}
			// MESSAGE_GOTO_VOICE_MEMOS is sent whether or not the memo was saved.
			try { mApp.getFileManagerHandler().sendEmptyMessage(Consts.MESSAGE_GOTO_VOICE_MEMOS); } catch (NullPointerException npe) {}
		}
		else if (requestCode == R.layout.passcode) {
			// Any result other than OK, such as leaving the keypad, opens the passcode screen
			// again, so it repeats until a code matches.
			if (resultCode != RESULT_OK || !mApp.isPassCodeCorrect(data.getStringExtra(getString(R.string.settings_key_passcode))))
				askForPassCode();
		} else if (requestCode == R.layout.browser) {
			// RESULT_DOWNLOADS selects the downloads tab and RESULT_HOME the files tab; any other
			// code leaves the tab unchanged.
			if (resultCode == Consts.RESULT_DOWNLOADS)
				mTabHost.setCurrentTab(2);
			else if (resultCode == Consts.RESULT_HOME) 
				mTabHost.setCurrentTab(0);
		} else if (requestCode == R.string.ctx_menu_add_note) {
			if (resultCode == RESULT_OK) {
				mApp.getFileManagerHandler().sendEmptyMessage(Consts.MESSAGE_GOTO_NOTES);
			}		
		}
	}
	
	/**
	 * Selects the files tab first, then asks the file manager to open the directory given in
	 * KEY_GOTO_DIRECTORY.
	 */
	public void switchToFileManager(String directoryPath) {
		mTabHost.setCurrentTab(0);
		Message msg = new Message();
		// The target path travels in the message's bundle under KEY_GOTO_DIRECTORY.
		msg.what = Consts.MESSAGE_GOTO_DIR;
		Bundle b = new Bundle();
		b.putString(Consts.KEY_GOTO_DIRECTORY, directoryPath);
		msg.setData(b);
		mApp.getFileManagerHandler().sendMessage(msg);		
	}
	
	public Handler getHandler() {
		return handler;
	}

	/**
	 * Expects KEY_CURRENT_DIRECTORY in the message data. Paths under the SD card are shown relative to it,
	 * e.g. "/mnt/sdcard/Music" becomes "Music", and the card root becomes "", which shows the logo
	 * instead. Returning false lets the Handler's own handleMessage run as well.
	 */
	public boolean handleMessage(Message msg) {
		String currentDirectory = msg.getData().getString(Consts.KEY_CURRENT_DIRECTORY);
		if (currentDirectory.startsWith(sdCardPath)) {
			currentDirectory = currentDirectory.substring(sdCardPath.length());
			// Drops the separator left after the card prefix, so a subfolder shows without a
			// leading slash.
			if (currentDirectory.startsWith("/"))
				currentDirectory = currentDirectory.substring(1);	
		}
		
		if (currentDirectory.equals("")) {
			logoImage.setVisibility(View.VISIBLE);
			currentDirectoryText.setVisibility(View.GONE);
		} else {
			logoImage.setVisibility(View.GONE);
			currentDirectoryText.setVisibility(View.VISIBLE);
			currentDirectoryText.setText(currentDirectory);
		}
		
		return false;
	}

	private class buttonsOnTouchListener implements View.OnTouchListener {
		
		public boolean onTouch(View v, MotionEvent event) {
			int i = 0;
			// Finds the index of the touched view. It stops at the first match, so that index
			// selects the matching images.
			for (; i<buttons.length && v != buttons[i]; i++);
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				if (i<2)
					((ImageButton)buttons[i]).setImageResource(onButtons[i]);
				else
					((Button)buttons[i]).setBackgroundResource(onButtons[i]);
			else if (event.getAction() == MotionEvent.ACTION_UP)
				if (i<2)
					((ImageButton)buttons[i]).setImageResource(offButtons[i]);
				else
					((Button)buttons[i]).setBackgroundResource(offButtons[i]);
			// Not consuming the touch lets the click listener still fire.
			return false;
		}
	} 
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Back never reaches TabActivity; it is always forwarded to the file manager as MESSAGE_GO_BACK.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mApp.getFileManagerHandler().sendEmptyMessage(Consts.MESSAGE_GO_BACK);
			ret = true;
		} else
			ret = super.onKeyDown(keyCode, event);
		return ret;
	}

	private class buttonsOnClickListener implements View.OnClickListener {
		
		public void onClick(View view) {
			if (view.getId() == R.id.add_button) {
				// A new menu is built on each tap, and the chosen item comes back through
				// onIconContextItemSelected.
				IconContextMenu icm = new IconContextMenu(Main.this, R.menu.main_add_menu);
				icm.setOnIconContextItemSelectedListener(Main.this);
				icm.show();
			} else if (view.getId() == R.id.clear_button) {
				// The list is cleared first, then the downloads view gets message 0 to redraw. The
				// NullPointerException is swallowed when no downloads handler is registered.
				mApp.clearDownloadList();
				try { mApp.getDownloadsListHandler().sendEmptyMessage(0); } catch (NullPointerException npe) {}
			} else if (view.getId() == R.id.search_button) {
				mApp.getFileManagerHandler().sendEmptyMessage(Consts.MESSAGE_SEARCH);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mApp.getFileManagerHandler().sendEmptyMessage(Consts.MESSAGE_SHOW_MENU);
		// With no options menu shown, the menu key is relayed to the file manager as MESSAGE_SHOW_MENU instead.
		return false; // To disable the menu
	}
	
	public void onIconContextItemSelected(MenuItem item, Object info) {
		Handler fileManagerHandler = mApp.getFileManagerHandler();
		// With no file manager handler registered, every menu choice is ignored.
		if (fileManagerHandler != null) {
			if (item.getItemId() == R.id.add_folder) {
				fileManagerHandler.sendEmptyMessage(Consts.MESSAGE_ADD_DIRECTORY);
			} else if (item.getItemId() == R.id.add_note) {
				Intent i = new Intent(Intent.ACTION_INSERT);
				i.setClassName(this, NoteEditor.class.getName());
				// Each request code here matches a branch of onActivityResult.
				startActivityForResult(i, R.string.ctx_menu_add_note);
			} else if (item.getItemId() == R.id.add_voice_memo) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setClassName(this, VoiceMemoActivity.class.getName());
				startActivityForResult(i, R.layout.voice_memo);
			} else if (item.getItemId() == R.id.add_from_web) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setClassName(this, BrowserActivity.class.getName());
				startActivityForResult(i, R.layout.browser);
			} 
		}
	}
}
