package uk.fenvivel.filebox.util;

import android.net.Uri;

import java.io.File;

/**
 * File name helpers for the scanner and MimeTypes.
 */
public class FileUtils {

	/**
	 * The extension with its leading dot, e.g. ".pdf" for "report.pdf"; "" when the name has none.
	 */
	public static String getExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot >= 0 ? fileName.substring(dot) : "";
	}

	/**
	 * A name starting with a dot is hidden.
	 */
	public static boolean fileIsHidden(String fileName) {
		return fileName.startsWith(".");
	}

	public static Uri getUri(File file) {
		return Uri.fromFile(file);
	}
}
