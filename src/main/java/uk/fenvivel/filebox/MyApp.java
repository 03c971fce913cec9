/*
 * Holds state shared by the app's activities for the life of the process: the Handlers that the
 * file manager and downloads list register so Main can message them, a reference to Main, the list
 * of download threads, favorites, and the passcode check. Favorites are stored as boolean keys in
 * a private preferences file, and the passcode is read from default preferences. onCreate sets up
 * the preferences, editor and download list, so other members that use them depend on it having
 * run.
 */
package uk.fenvivel.filebox;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class MyApp extends Application {
	/**
	 * addDownloadToList, removeDownloadFromList, clearDownloadList and getDownloadsList are
	 * synchronized on the application object.
	 */
	private ArrayList<DownloadThread> downloadsList;
	private Handler downloadsListHandler;
	private SharedPreferences favorites;
	private SharedPreferences.Editor favoritesEditor;
	private SharedPreferences defaultPrefs;
	private static final String FAVORITES_SHARED_PREFS_NAME = "favorites";
	private Handler fileManagerHandler;
	private Main mainActivity;
	private String currentDownloadDir;
	
	public Handler getFileManagerHandler() {
		return fileManagerHandler;
	}

	public void setFileManagerHandler(Handler fileManagerHandler) {
		this.fileManagerHandler = fileManagerHandler;
	}

	public Main getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(Main mainActivity) {
		this.mainActivity = mainActivity;
	}

	public Handler getDownloadsListHandler() {
		return downloadsListHandler;
	}

	public void setDownloadsListHandler(Handler downloadsListHandler) {
		this.downloadsListHandler = downloadsListHandler;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		favorites = getSharedPreferences(FAVORITES_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		// One editor is reused by addFavorite and delFavorite, and each call commits at once.
		favoritesEditor = favorites.edit();
		downloadsList = new ArrayList<DownloadThread>();
	}
	
	public synchronized void addDownloadToList(DownloadThread dlThread) {
		downloadsList.add(dlThread);
	}
	
	public synchronized void removeDownloadFromList(DownloadThread dlThread) {
		// Unfinished threads are aborted before they leave the list, so removing a download also
		// stops it.
		if (!dlThread.finished())
			dlThread.abort();
		downloadsList.remove(dlThread);
	}
	
	public synchronized void clearDownloadList() {
		@SuppressWarnings("unchecked")
		ArrayList<DownloadThread> downloadsListCopy = (ArrayList<DownloadThread>) downloadsList.clone();
		for (DownloadThread dlThread : downloadsListCopy)
			removeDownloadFromList(dlThread);
	}
	
	public synchronized ArrayList<DownloadThread> getDownloadsList() {
		return downloadsList;
	}

	public void addFavorite(String path) {
		// The path is the key and true the value; delFavorite removes the key, so isFavorite falls
		// back to false.
		favoritesEditor.putBoolean(path, true);
		favoritesEditor.commit();
	}
	
	public void delFavorite(String path) {
		favoritesEditor.remove(path);
		favoritesEditor.commit();
	}	
	
	public boolean isFavorite(String path) {
		return favorites.getBoolean(path, false);
	}
	
	public File[] getFavorites() {
		Map<String,?> favs = favorites.getAll();
		File[] ret;
		// Returns null rather than an empty array when there are no favorites. Order follows the
		// map's key iteration, not the path.
		if (favs.size() == 0)
			ret = null;
		else {
			ret = new File[favs.size()];
			int i = 0;
			for (String path : favs.keySet()) {
				ret[i++] = new File(path);
			}
		}
		return ret; 
	}

	public boolean isPassCodeCorrect(String passCode) {
		return defaultPrefs.getString(getString(R.string.settings_key_passcode), "1234").equals(passCode);
	}
	
	public int getActiveDownloadsCount() {
		int count = 0;
		// Counts only threads not yet finished; Main's downloads badge polls this count every 500
		// ms.
		for (DownloadThread dlThread : downloadsList)
			if (!dlThread.finished())
				count++;
		return count;
	}

	public String getCurrentDownloadDir() {
		return currentDownloadDir;
	}

	public void setCurrentDownloadDir(String currentDownloadDir) {
		this.currentDownloadDir = currentDownloadDir;
	}

	/**
	 * Returns the destination folder of the first thread with an equal URL, or null when none
	 * matches.
	 */
	public String downloadExist(String url) {
		String ret = null;
		for (DownloadThread dlThread : downloadsList) {
			if (dlThread.getURL().equals(url)) {
				ret = dlThread.getDestinationDir();
				break;
			}
		}
		
		return ret;
	}
	
	public String getSdCardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
