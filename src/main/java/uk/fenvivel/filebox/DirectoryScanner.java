/*
 * Lists a directory, or the favorites from MyApp, on a background thread and turns each visible
 * entry into an IconifiedText for display. Entries are split into the SD card root, folders
 * (optionally only writable ones) and files (left out when only directories are wanted). Folders
 * get an item count and files an icon chosen by MIME type, and each added entry gets its
 * modification date, absolute path, favorite flag and selectable flag. The folder and file lists
 * are sorted, wrapped in DirectoryContents and sent to the handler as message 500, while message
 * 501 carries progress on long scans. Setting cancel stops the scan at its next check.
 */
package uk.fenvivel.filebox;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import uk.fenvivel.filebox.util.FileUtils;
import uk.fenvivel.filebox.util.MimeTypes;

public class DirectoryScanner extends Thread
{
	private static final String TAG = "OIFM_DirScanner";

	/**
	 * Progress is checked only at every 50th entry.
	 */
	private static final int PROGRESS_STEPS = 50;

	private File currentDirectory;
	private Context context;
	private Handler handler;
	private MimeTypes mMimeTypes;
	private long operationStartTime;
	private String mSdCardPath;
	private boolean mWriteableOnly;
	private boolean mDirectoriesOnly;
	private boolean multiSelect;

	/**
	 * Volatile because another thread sets it while run() reads it. The scan checks it after
	 * listing, at each entry and again before sending the results.
	 */
	volatile boolean cancel;

	private boolean favoritesOnly;
	private MyApp mApp;



	/**
	 * Maps MIME type regular expressions to icons that take priority over the icons of installed
	 * apps.
	 */
	private static final HashMap<String, Integer> forcedFileIcons;



	/**
	 * Set by reflection at class load to Formatter.formatFileSize(Context, long), or left null if
	 * the lookup throws.
	 */
	static Method formatter_formatFileSize;

	static
	{
		initializeCupcakeInterface();

		forcedFileIcons = new HashMap<String, Integer>();
		forcedFileIcons.put("^application/postscript$", R.drawable.icon_ai);
		forcedFileIcons.put("^application/vnd.android.package-archive$", R.drawable.icon_apk);
		forcedFileIcons.put("^audio/.+$", R.drawable.icon_audio);
		forcedFileIcons.put("^application/.*excel$", R.drawable.icon_excel);
		forcedFileIcons.put("^text/plain$", R.drawable.icon_txt);
		forcedFileIcons.put("^application/pdf$", R.drawable.icon_pdf);
		forcedFileIcons.put("^application/.*powerpoint$", R.drawable.icon_powerpoint);
		forcedFileIcons.put("^video/.+$", R.drawable.icon_video);
		forcedFileIcons.put("^image/(x-)?photoshop$", R.drawable.icon_psd);
		forcedFileIcons.put("^image/psd$", R.drawable.icon_psd);
		forcedFileIcons.put("^application/(x-)?photoshop$", R.drawable.icon_psd);
		forcedFileIcons.put("^application/psd$", R.drawable.icon_psd);
		forcedFileIcons.put("^zz-application/zz-winassoc-psd$", R.drawable.icon_psd);
		forcedFileIcons.put("^text/.*html$", R.drawable.icon_web);
		forcedFileIcons.put("^application/.*word$", R.drawable.icon_word);
		forcedFileIcons.put("^application/(x-)?zip(-compressed)?$", R.drawable.icon_zip);
		forcedFileIcons.put("^application/filebox-note$", R.drawable.icon_notepad);
	}

	DirectoryScanner(File directory, Context context, MyApp myApp, Handler handler, MimeTypes mimeTypes, String sdCardPath,
			boolean writeableOnly, boolean directoriesOnly, boolean favoritesOnly, boolean multiSelect)
	{
		super("Directory Scanner");

		this.currentDirectory = directory;
		this.context = context;
		this.mApp = myApp;
		this.handler = handler;
		this.mMimeTypes = mimeTypes;
		this.mSdCardPath = sdCardPath;
		this.mWriteableOnly = writeableOnly;
		this.mDirectoriesOnly = directoriesOnly;
		this.favoritesOnly = favoritesOnly;
		this.multiSelect = multiSelect;
	}

	/**
	 * Drops the references to the context, MIME table and handler so the finished thread holds
	 * none of them; each of run()'s return paths calls it.
	 */
	private void clearData()
	{
		this.context = null;
		this.mMimeTypes = null;
		this.handler = null;
	}

	@Override
	public void run()
	{
		Log.v(TAG, "Scanning directory " + currentDirectory);

		File files[];
		if (favoritesOnly) {
			files = mApp.getFavorites();
		} else {
			// listFiles returns null when the path is not a directory or cannot be read. A null
			// array gives totalCount 0, and empty lists are still sent.
			files = this.currentDirectory.listFiles();
		}

		if (cancel)
		{
			Log.v(TAG, "Scan aborted");
			clearData();
		}
		else
		{
			int totalCount = (files == null ? 0 : files.length);
			File currentFile;
			int currentIndex = 0;
			this.operationStartTime = SystemClock.uptimeMillis();
			IconifiedText newElement = null;
			Drawable currentIcon = null;
			String mimetype;

			Log.v(TAG, "Counting files... (total count=" + totalCount + ")");			

			List<IconifiedText> listDir = new ArrayList<IconifiedText>(totalCount);
			List<IconifiedText> listFile = new ArrayList<IconifiedText>(totalCount);
			List<IconifiedText> listSdCard = new ArrayList<IconifiedText>(3);
			boolean noMedia = false;

			Drawable sdIcon = context.getResources().getDrawable(R.drawable.icon_sdcard);
			Drawable folderIcon = context.getResources().getDrawable(R.drawable.icon_folder);
			Drawable genericFileIcon = context.getResources().getDrawable(R.drawable.icon_generic);

			if (files != null)
			{
				for (File f : files)
				{
					if (cancel)
					{
						Log.v(TAG, "Scan aborted while checking files");
						clearData();
						return;
					}

					currentIndex++;

					updateProgress(currentIndex, totalCount);

					newElement = null;

					// Names that FileUtils.fileIsHidden rejects get no element at all.
					if (!FileUtils.fileIsHidden(f.getName()))
					{
						currentFile = f;

						if (f.isDirectory())
						{  // If Current File is a Directory
                            // The folder whose absolute path equals mSdCardPath goes to listSdCard
                            // with the SD card icon. It is kept even when only writable folders
                            // are requested.
                            if (currentFile.getAbsolutePath().equals(mSdCardPath))
                            {
                                currentIcon = sdIcon;

							    newElement = new IconifiedText(currentFile.getName(), "", currentIcon);
								listSdCard.add(newElement);
							}
							else
							{
								currentIcon = folderIcon;

								if ((!mWriteableOnly) || (currentFile.canWrite()))
								{
									newElement = new IconifiedText(currentFile.getName(), "", currentIcon);
									listDir.add(newElement);
								}
							}

							if (newElement != null)
							{
								newElement.setType(this.context.getString(R.string.file_type_folder));
								// list() returns null for a folder it cannot read, and then no
								// item count is set.
								String[] list = currentFile.list();
								if (list != null)
								{
									newElement.setInfo(this.context.getResources().getQuantityString(R.plurals.file_info_items, list.length, Integer.valueOf(list.length)));
								}
							}
						}
						else
						{
							String fileName = currentFile.getName();

							// Once a file named .nomedia, in any case, has been seen, the flag
							// stays true for the rest of the scan.
							if (!noMedia)
							{
								noMedia = fileName.equalsIgnoreCase(".nomedia");
							}

							// If Current File is a File
							mimetype = mMimeTypes.getMimeType(fileName);
							currentIcon = getDrawableForMimetype(currentFile, mimetype, this.context);

							if (currentIcon == null)
							{
								currentIcon = genericFileIcon;
							}

							if (!mDirectoriesOnly)
							{
								newElement = new IconifiedText(this.context, currentFile, currentIcon);
								listFile.add(newElement);	
							}
						}

						// Only entries that were added to a list get these common fields.
						if (newElement != null)
						{
							// The date pattern comes from a string resource.
							SimpleDateFormat dateFormat = new SimpleDateFormat(context.getString(R.string.file_mtime_date_format));
							String fileDate = dateFormat.format(currentFile.lastModified());
							newElement.setMtime(fileDate);
							newElement.setAbsolutePath(currentFile.getAbsolutePath());
							newElement.setFavorite(mApp.isFavorite(currentFile.getAbsolutePath()));
							newElement.setSelectable(multiSelect);
						}
					}
				}
			}

			Log.v(TAG, "Sorting results...");

			// Folders and files are sorted separately with ICComparator, and listSdCard keeps its
			// listing order.
			Collections.sort(listDir, new ICComparator()); 
			Collections.sort(listFile, new ICComparator());


			// Now return all the data to main thread
			// =====================================================================================================
			if (!cancel)
			{
				Log.v(TAG, "Sending data back to main thread");

                DirectoryContents contents = new DirectoryContents();
                contents.listDir = listDir;
                contents.listFile = listFile;
                contents.listSdCard = listSdCard;
                contents.noMedia = noMedia;

				// 500: directory contents ready
				Message msg = this.handler.obtainMessage(500, contents);
				msg.sendToTarget();
			}

			clearData();
		}
	}

	private void updateProgress(int currentIndex, int totalCount)
	{
		// For example, with 230 entries the check runs at entries 50, 100, 150 and 200. A message
		// with arg1 as the index and arg2 as the total is sent at each of those only if at least
		// 1000 ms have passed since the scan started, so short scans send none.
		if((currentIndex % PROGRESS_STEPS) == 0)
		{    
		    long curTime = SystemClock.uptimeMillis();

		    if (curTime - this.operationStartTime >= 1000)
		    {
    			// 501: scan progress update
    			Message msg = this.handler.obtainMessage(501);
    			msg.arg1 = currentIndex;
    			msg.arg2 = totalCount;
    			msg.sendToTarget();
		    }
		}
	}

	//**********************************************************************************************************
	// Helper Methods
	//**********************************************************************************************************


	public static Drawable getDrawableForMimetype(File file, String mimetype, Context context)
	{
		// Tries the forced icon table first, and the first pattern that matches the whole MIME
		// type in HashMap iteration order wins. If none matches, it builds a VIEW intent for the
		// file and type and uses the icon of the last resolved activity. It returns null for a
		// null type or when no activity matches, and the scanner then falls back to the generic
		// icon.
		Drawable resultDrawable = null;

		if (mimetype != null)
		{
			try
			{
				Set<Map.Entry<String, Integer>> entries = forcedFileIcons.entrySet();
				for (Map.Entry<String, Integer> iconEntry : entries)
				{
					if (Pattern.matches(iconEntry.getKey(), mimetype))
					{
						return context.getResources().getDrawable(iconEntry.getValue());
					}				
				}
			}
			catch(Exception ex)
			{
				// An invalid pattern or a missing resource is logged, and the lookup goes on to
				// the installed apps.
				ex.printStackTrace();
			}

			PackageManager pm = context.getPackageManager();
			Uri data = FileUtils.getUri(file);

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(data, mimetype);

			@SuppressWarnings("deprecation")
			List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

			if (resInfos != null && resInfos.size() > 0)
			{
				ResolveInfo resInfo = resInfos.get(resInfos.size() - 1);
				resultDrawable = resInfo.loadIcon(pm);				
			}
		}

		return resultDrawable;
	}

	private static void initializeCupcakeInterface()
	{
		try
		{
			Class<?> formatter_class = Class.forName("android.text.format.Formatter");
			formatter_formatFileSize = formatter_class.getMethod("formatFileSize", new Class[]{Context.class, long.class});
		}
		catch(Exception ex1)
		{
			// Not found
		}

	}

}
