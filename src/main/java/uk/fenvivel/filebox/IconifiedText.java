/*
 * Holds one list row's display data, plus the state the list changes in place: the favorite flag,
 * whether the row can be selected, and whether it is. A row is built by one of two constructors
 * and then filled through setters, so the type and mtime start as empty strings and the path stays
 * null until setAbsolutePath is called. Views copy these values when they are drawn, so a change
 * shows only after the adapter redraws.
 */
package uk.fenvivel.filebox;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * One row of the file list: name, icon and the details DirectoryScanner fills in.
 */
public class IconifiedText {
	private String mText;
	private String mInfo;
	/**
	 * These start empty rather than null, so views can show them even when they are unset.
	 */
	private String mType = "";
	private String mMtime = "";
	private String mAbsolutePath;
	private Drawable mIcon;
	private boolean favorite;
	private boolean selectable;
	private boolean selected;

	public IconifiedText(String text, String info, Drawable bullet) {
		mIcon = bullet;
		mText = text;
		mInfo = info;
	}

	/**
	 * A file's row; its info is the file size where Formatter.formatFileSize was found.
	 */
	public IconifiedText(Context context, File file, Drawable bullet) {
		// The name is the file's own name without its folder, and info starts empty.
		this(file.getName(), "", bullet);
		// formatter_formatFileSize is a reflected static method, invoked with a null receiver on
		// the context and the byte length; when it is absent or throws, the info keeps its empty
		// string.
		if (DirectoryScanner.formatter_formatFileSize != null) {
			try {
				mInfo = (String) DirectoryScanner.formatter_formatFileSize.invoke(null, context, file.length());
			} catch (Exception e) {
				// The size stays empty.
			}
		}
	}

	public String getText() {
		return mText;
	}

	public String getInfo() {
		return mInfo;
	}

	public void setInfo(String info) {
		mInfo = info;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		mType = type;
	}

	public String getMtime() {
		return mMtime;
	}

	public void setMtime(String mtime) {
		mMtime = mtime;
	}

	public String getAbsolutePath() {
		return mAbsolutePath;
	}

	public void setAbsolutePath(String absolutePath) {
		mAbsolutePath = absolutePath;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
