/*
 * Holds one scan's results: folders, files, the SD card entry and the .nomedia flag.
 */
package uk.fenvivel.filebox;

import java.util.List;

class DirectoryContents
{
	List<IconifiedText> listDir;
	List<IconifiedText> listFile;
	List<IconifiedText> listSdCard;
	boolean noMedia;
}
