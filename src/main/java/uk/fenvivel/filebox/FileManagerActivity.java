/*
 * Shows a folder as an Android list that is filled from messages on its own Handler. browseTo
 * stores currentDirectory, refreshList starts a new DirectoryScanner for it, and the scanner's
 * result message replaces the adapter's rows. The same handler takes the navigation and action
 * commands from Main, so every list change runs on the UI thread. Search walks the tree on a
 * separate thread and posts its sorted matches back through that handler, setting showingSearch so
 * that Back returns to the folder. The options menu toggles multi-select, which is passed to the
 * scanner and lets the selected rows be deleted; the context menu toggles a row's favorite state
 * in MyApp.
 */
package uk.fenvivel.filebox;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.fenvivel.filebox.util.FileUtils;
import uk.fenvivel.filebox.util.MimeTypes;

/**
 * The Files tab (type FILE_MANAGER_TYPE_NORMAL) and the Favorites tab (FILE_MANAGER_TYPE_FAVORITES).
 * Both show the rows a DirectoryScanner sends; only the Files tab registers its handler with MyApp,
 * so Main's numbered messages reach it alone.
 */
public class FileManagerActivity extends ListActivity implements Handler.Callback {
	/**
	 * These are the ids of the option and context menu items. MENU_FAVORITE is the only context
	 * entry, so onContextItemSelected does not check the item id.
	 */
	private static final int MENU_FAVORITE = Menu.FIRST;
	private static final int MENU_MULTI_SELECT = Menu.FIRST + 1;
	private static final int MENU_DELETE = Menu.FIRST + 2;

	/**
	 * Shared application state: favorites, the SD card path, the Main activity and the download
	 * folder.
	 */
	MyApp mApp;
	/**
	 * It is bound to the main looper in onCreate, so handleMessage and the runnable that search
	 * posts both run on the UI thread.
	 */
	Handler handler;
	/**
	 * This is the scan in flight; refreshList flags it to cancel before replacing it.
	 */
	DirectoryScanner mDirectoryScanner;
	Thread mSearchThread;
	private MimeTypes mMimeTypes;
	private String sdCardPath;
	/**
	 * The folder being listed; search and new folders both use it as their base.
	 */
	private File currentDirectory;
	/**
	 * It is read from the launch intent, and any value other than FILE_MANAGER_TYPE_FAVORITES
	 * behaves as the Files tab.
	 */
	private int type;
	/**
	 * When true, a tap toggles a row's selection instead of opening it, and the options menu adds
	 * Delete.
	 */
	private boolean multiSelect;
	/**
	 * True while the list holds search matches; Back then lists the current folder again.
	 */
	private boolean showingSearch;
	private ProgressBar scanProgress;
	private ArrayAdapter<IconifiedText> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filelist);
		mApp = (MyApp) getApplication();
		handler = new Handler(this);
		type = getIntent().getIntExtra(Consts.FILE_MANAGER_TYPE_KEY, Consts.FILE_MANAGER_TYPE_NORMAL);
		mMimeTypes = new MimeTypes();
		// Maps the notes MIME type to the notes extension, so getMimeType can return it for note
		// files when they are opened or given an icon.
		mMimeTypes.put(Consts.NOTES_MIMETYPE, "." + Consts.NOTES_EXTENSION);
		sdCardPath = mApp.getSdCardPath();
		scanProgress = (ProgressBar) findViewById(R.id.scan_progress);
		adapter = new RowAdapter();
		setListAdapter(adapter);
		registerForContextMenu(getListView());

		// The Favorites tab only relabels its empty view here; its list is first filled by
		// onResume, which always follows onCreate.
		if (type == Consts.FILE_MANAGER_TYPE_FAVORITES) {
			((ImageView) findViewById(R.id.empty_icon)).setImageResource(R.drawable.favorite_empty);
			((TextView) findViewById(R.id.empty_title)).setText(R.string.empty_favorites_title);
			((TextView) findViewById(R.id.empty_text)).setText(R.string.empty_favorites);
		} else {
			mApp.setFileManagerHandler(handler);
			// The Files tab starts at the SD card root.
			browseTo(new File(sdCardPath));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Favorites may have changed in the Files tab since this tab was last shown.
		if (type == Consts.FILE_MANAGER_TYPE_FAVORITES)
			refreshList();
	}

	/**
	 * Lists the folder and tells Main's header and the browser's downloads where the Files tab is.
	 */
	private void browseTo(File directory) {
		// currentDirectory must be set before refreshList, which scans it.
		currentDirectory = directory;
		refreshList();
		// The message carries only the path under KEY_CURRENT_DIRECTORY, and its what field stays
		// 0.
		Message msg = mApp.getMainActivity().getHandler().obtainMessage();
		Bundle b = new Bundle();
		b.putString(Consts.KEY_CURRENT_DIRECTORY, directory.getAbsolutePath());
		msg.setData(b);
		msg.sendToTarget();
		// Downloads started in the browser are then saved into this folder.
		mApp.setCurrentDownloadDir(directory.getAbsolutePath());
	}

	private void refreshList() {
		// Any reload of the folder ends search mode.
		showingSearch = false;
		if (mDirectoryScanner != null)
			mDirectoryScanner.cancel = true;
		// Results come back through handler; after sdCardPath the scanner gets two fixed false
		// flags, whether this is the Favorites tab, and multiSelect.
		mDirectoryScanner = new DirectoryScanner(currentDirectory, this, mApp, handler, mMimeTypes, sdCardPath,
				false, false, type == Consts.FILE_MANAGER_TYPE_FAVORITES, multiSelect);
		mDirectoryScanner.start();
	}

	/**
	 * Runs on the UI thread and reports every message as handled, including codes it does not
	 * know.
	 */
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// Code 500 carries the finished DirectoryContents, shown as SD card entries, then folders,
		// then files; for example, one card, two folders and three files give six rows in that
		// order.
		case 500:
			DirectoryContents contents = (DirectoryContents) msg.obj;
			List<IconifiedText> rows = new ArrayList<IconifiedText>(contents.listSdCard);
			rows.addAll(contents.listDir);
			rows.addAll(contents.listFile);
			scanProgress.setVisibility(View.GONE);
			showRows(rows);
			break;
		// Code 501 reports progress as arg1 out of arg2, and the bar stays visible until a 500
		// message hides it.
		case 501:
			scanProgress.setVisibility(View.VISIBLE);
			scanProgress.setMax(msg.arg2);
			scanProgress.setProgress(msg.arg1);
			break;
		case Consts.MESSAGE_ADD_DIRECTORY:
			askNewFolder();
			break;
		case Consts.MESSAGE_GOTO_VOICE_MEMOS:
			browseTo(new File(sdCardPath + Consts.VOICE_MEMO_DIR));
			break;
		case Consts.MESSAGE_GOTO_HOME:
			browseTo(new File(sdCardPath));
			break;
		case Consts.MESSAGE_SEARCH:
			askSearch();
			break;
		case Consts.MESSAGE_GOTO_NOTES:
			browseTo(new File(sdCardPath + Consts.NOTES_DIR));
			break;
		case Consts.MESSAGE_GOTO_DIR:
			// The target path comes in the data bundle under KEY_GOTO_DIRECTORY.
			browseTo(new File(msg.getData().getString(Consts.KEY_GOTO_DIRECTORY)));
			break;
		case Consts.MESSAGE_GO_BACK:
			goBack();
			break;
		case Consts.MESSAGE_SHOW_MENU:
			openOptionsMenu();
			break;
		}
		return true;
	}

	private void showRows(List<IconifiedText> rows) {
		// Replaces every row; by default, ArrayAdapter notifies the list after each of these
		// calls.
		adapter.clear();
		adapter.addAll(rows);
	}

	private void goBack() {
		File parent = currentDirectory.getParentFile();
		// A search result list goes back to the folder it was searched from, not to that folder's
		// parent. At the file system root, where getParentFile is null, Back closes Main.
		if (showingSearch)
			refreshList();
		else if (parent == null)
			mApp.getMainActivity().finish();
		else
			browseTo(parent);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		IconifiedText row = adapter.getItem(position);
		// In multi-select, a tap only flips the row's selected flag and the view's state, and
		// nothing opens.
		if (multiSelect) {
			row.setSelected(!row.isSelected());
			v.setSelected(row.isSelected());
			return;
		}
		File file = new File(row.getAbsolutePath());
		// Files open in another app. A folder in the Favorites tab opens by switching Main to the
		// Files tab at that path, while the Files tab browses into it.
		if (!file.isDirectory())
			openFile(file);
		else if (type == Consts.FILE_MANAGER_TYPE_FAVORITES)
			mApp.getMainActivity().switchToFileManager(file.getAbsolutePath());
		else
			browseTo(file);
	}

	private void openFile(File file) {
		// The type comes from the file name through mMimeTypes; when no installed app handles it,
		// ActivityNotFoundException is caught and a toast is shown.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(FileUtils.getUri(file), mMimeTypes.getMimeType(file.getName()));
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.application_not_available, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The label of the single entry depends on whether the long-pressed row is a favorite at
		// that moment.
		IconifiedText row = adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		menu.add(0, MENU_FAVORITE, 0, mApp.isFavorite(row.getAbsolutePath()) ? R.string.menu_del_favorite : R.string.menu_add_favorite);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		IconifiedText row = adapter.getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		String path = row.getAbsolutePath();
		if (mApp.isFavorite(path))
			mApp.delFavorite(path);
		else
			mApp.addFavorite(path);
		// The row's flag is read again from MyApp after the toggle instead of being assumed.
		row.setFavorite(mApp.isFavorite(path));
		// In the Favorites tab a removal must drop the row, so the list is rescanned; the Files
		// tab only redraws to show the new flag.
		if (type == Consts.FILE_MANAGER_TYPE_FAVORITES)
			refreshList();
		else
			adapter.notifyDataSetChanged();
		return true;
	}

	/**
	 * Answers here rather than through Main, whose own onCreateOptionsMenu relays the menu key.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it opens because the Delete entry depends on multiSelect.
		menu.clear();
		menu.add(0, MENU_MULTI_SELECT, 0, R.string.menu_multi_select);
		if (multiSelect)
			menu.add(0, MENU_DELETE, 0, R.string.delete_button_multiselect);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_MULTI_SELECT) {
			multiSelect = !multiSelect;
			// Rescanning rebuilds the rows with the new multiSelect value.
			refreshList();
		} else if (item.getItemId() == MENU_DELETE) {
			deleteSelected();
		} else
			return super.onOptionsItemSelected(item);
		return true;
	}

	private void deleteSelected() {
		// The selected paths are collected before the dialog opens; with none selected, a toast
		// shows and no dialog opens.
		final List<File> selected = new ArrayList<File>();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i).isSelected())
				selected.add(new File(adapter.getItem(i).getAbsolutePath()));
		if (selected.isEmpty()) {
			Toast.makeText(this, R.string.error_selection, Toast.LENGTH_SHORT).show();
			return;
		}
		new AlertDialog.Builder(this)
			.setMessage(R.string.really_delete_multiselect)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The deletes run on the UI thread once OK is pressed, and then the folder is
					// rescanned.
					for (File file : selected)
						delete(file);
					refreshList();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	/**
	 * Deletes a file, or a folder with all it holds.
	 */
	private static void delete(File file) {
		// Children are deleted first because File.delete fails on a non-empty folder; listFiles
		// gives null for a plain file, which ends the recursion.
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				delete(child);
		file.delete();
	}

	private void askNewFolder() {
		// The root of the inflated layout is the EditText itself.
		final EditText name = (EditText) getLayoutInflater().inflate(R.layout.dialog_new_folder, null);
		new AlertDialog.Builder(this)
			.setTitle(R.string.create_new_folder)
			.setView(name)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// An empty name names the current folder itself, which mkdir refuses.
					if (new File(currentDirectory, name.getText().toString().trim()).mkdir())
						refreshList();
					else
						Toast.makeText(FileManagerActivity.this, R.string.error_creating_new_folder, Toast.LENGTH_SHORT).show();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	private void askSearch() {
		final EditText phrase = (EditText) getLayoutInflater().inflate(R.layout.dialog_search, null);
		new AlertDialog.Builder(this)
			.setTitle(R.string.search_title)
			.setView(phrase)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					search(phrase.getText().toString());
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	/**
	 * Lists the files and folders under the current folder whose names contain the phrase,
	 * ignoring case.
	 */
	private void search(final String phrase) {
		// An empty phrase does nothing. Spaces are not trimmed, so a phrase of one space matches
		// only names that contain a space.
		if (phrase.length() == 0)
			return;
		final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.search_progress_title), phrase, true);
		// The folder is copied into a local here, so a later browse cannot change the root this
		// search walks.
		final File directory = currentDirectory;
		// The walk, the row building and the sort run off the UI thread; handler.post then closes
		// the dialog and shows the rows in search mode.
		mSearchThread = new Thread() {
			public void run() {
				final List<IconifiedText> rows = new ArrayList<IconifiedText>();
				collectMatches(directory, phrase.toLowerCase(), rows);
				Collections.sort(rows, new ICComparator());
				handler.post(new Runnable() {
					public void run() {
						progress.dismiss();
						showRows(rows);
						showingSearch = true;
					}
				});
			}
		};
		mSearchThread.start();
	}

	/**
	 * A depth-first walk in which a name matches when its lowercase form contains the lowercased
	 * phrase; for example, "Report.PDF" matches "port". A folder is tested before its contents are
	 * searched, hidden names are skipped and hidden folders are never entered, and a folder whose
	 * listFiles is null adds nothing.
	 */
	private void collectMatches(File directory, String phrase, List<IconifiedText> rows) {
		File[] files = directory.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (FileUtils.fileIsHidden(file.getName()))
				continue;
			if (file.getName().toLowerCase().contains(phrase))
				rows.add(searchRow(file));
			if (file.isDirectory())
				collectMatches(file, phrase, rows);
		}
	}

	/**
	 * Builds a row outside the scanner: folders get an empty info and the folder type label, and
	 * files get an icon by MIME type or the generic icon. Both kinds get their path and favorite
	 * flag, which taps and the context menu rely on.
	 */
	private IconifiedText searchRow(File file) {
		IconifiedText row;
		if (file.isDirectory()) {
			row = new IconifiedText(file.getName(), "", getResources().getDrawable(R.drawable.icon_folder));
			row.setType(getString(R.string.file_type_folder));
		} else {
			Drawable icon = DirectoryScanner.getDrawableForMimetype(file, mMimeTypes.getMimeType(file.getName()), this);
			row = new IconifiedText(this, file, icon != null ? icon : getResources().getDrawable(R.drawable.icon_generic));
		}
		row.setAbsolutePath(file.getAbsolutePath());
		row.setFavorite(mApp.isFavorite(file.getAbsolutePath()));
		return row;
	}

	/**
	 * A small thumbnail for an image file, null for any other row.
	 */
	private Drawable thumbnail(IconifiedText row) {
		// The MIME type is judged from the displayed name.
		if (!mMimeTypes.getMimeType(row.getText()).startsWith("image/"))
			return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the image size, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(row.getAbsolutePath(), options);
		// Scales down by whole steps toward 64 pixels on the long side: 1024x768 gives 1024 / 64 =
		// 16, and anything under 128 gives 1, full size. When the bounds cannot be read the sizes
		// are -1, and -1 / 64 = 0, so the result is still 1.
		options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / 64);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(row.getAbsolutePath(), options);
		// An image that cannot be decoded gives no thumbnail.
		return bitmap == null ? null : new BitmapDrawable(getResources(), bitmap);
	}

	/**
	 * The adapter passes resource 0 because getView never inflates from it. Each call builds a new
	 * IconifiedTextView, copies every displayed field into it, and decodes an image thumbnail
	 * again.
	 */
	private class RowAdapter extends ArrayAdapter<IconifiedText> {
		RowAdapter() {
			super(FileManagerActivity.this, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			IconifiedText row = getItem(position);
			IconifiedTextView view = new IconifiedTextView(FileManagerActivity.this, row);
			view.setText(row.getText());
			view.setInfo(row.getInfo());
			view.setType(row.getType());
			view.setMtime(row.getMtime());
			view.setIcon(row.getIcon());
			view.setFrameIcon(thumbnail(row));
			view.setFavorite(row.isFavorite());
			view.setSelectable(row.isSelectable());
			return view;
		}
	}
}
