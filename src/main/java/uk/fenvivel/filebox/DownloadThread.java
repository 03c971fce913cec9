package uk.fenvivel.filebox;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Download file in separate thread, it can be list through list of downloads or canceled
 * 
 */
public class DownloadThread extends Thread {
    
    private String url;
    private String destinationDir;
    /**
     * fileLength comes from the server's content length and may be 0 or negative. In that case
     * percentDone stays 0 and finished() is true from the start.
     */
    long fileLength;
    long downloaded;
    // Empty until run() names the file: the thread is listed before that.
    String fileName = "";
    File dstFile;
    boolean aborted = false;
    int percentDone;
    Handler progressHandler = null;
    long finishTime;
    MyApp mApp;
	
    
    public DownloadThread(MyApp myApp, String sourceUrl, String destinationDir, long fileLength) {
    	mApp = myApp;
        url = sourceUrl;
        this.destinationDir = destinationDir;
        this.fileLength = fileLength;
    }
    
	/**
	 * Polls on the handler's thread every 200 ms: it updates percentDone and sends empty message
	 * 0. Polling stops once downloaded reaches fileLength, the thread has ended or progressHandler
	 * is null.
	 */
	public void setProgressHandler(Handler ph){
		progressHandler = ph;
		if (progressHandler != null){
			progressHandler.post(new Runnable() {
				
				public void run() {
					// Multiplies as long before dividing. For example, 3,000,000 of 12,000,000
					// bytes gives 100 * 3,000,000 / 12,000,000 = 25.
					percentDone  = fileLength > 0 ? (int)(100 * downloaded / fileLength) : 0;
					if (progressHandler != null){
						progressHandler.sendEmptyMessage(0);
						if (downloaded < fileLength && isAlive()){ // still downloading
							progressHandler.postDelayed(this, 200);
						}
					}
				}
			});
		
		}
	}
	
	/**
	 * Takes effect at the next loop check, after the current read returns. The partial file is
	 * then deleted.
	 */
	public void abort(){
		aborted = true;
	}
	
    public void run(){
    	// Listed before the URL is parsed. It is removed again on a malformed URL or an I/O error.
    	mApp.addDownloadToList(this);
    	URL u = null;
		try {
			u = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			mApp.removeDownloadFromList(this);
			return;
		}
    	// The name is the last segment of the URL path, without the query, so
    	// "/files/report.pdf?v=2" becomes "report.pdf". An existing file of that name in
    	// destinationDir is overwritten.
    	File tmpFile = new File(u.getPath());
    	fileName = tmpFile.getName();
    	dstFile = new File(destinationDir + "/" + fileName);
    	long start = System.currentTimeMillis();
    	Log.d(Consts.LOG_ID, "download of " + url + " beginning at: " + start);
    	Log.d(Consts.LOG_ID, "file: " + u.getFile());
    	BufferedInputStream bis = null;
    	FileOutputStream fos = null;
		try {
	    	URLConnection conn = u.openConnection();
	    	InputStream is = conn.getInputStream();
			bis = new BufferedInputStream(is);
	    	fos = new FileOutputStream(dstFile);

	    	downloaded = 0;
	    	int bytesRead;
	    	byte[] buf = new byte[32768];
	    	while (!aborted && (bytesRead = bis.read(buf)) != -1){
	    		downloaded += bytesRead;
	    		fos.write(buf, 0, bytesRead);
	    	}
	    	fos.close();
	    	bis.close();
	    	if (aborted){
	    		Log.i(Consts.LOG_ID, "download of " + url + " aborted, deleting " + dstFile.getAbsolutePath());
	    		dstFile.delete();
	    		return;
	    	}
	    	Log.i(Consts.LOG_ID, "download of " + url + " ready in " + ((System.currentTimeMillis()-start)/1000) + " s");
	    	finishTime = System.currentTimeMillis();
	    	// A final message after completion, so the UI sees the finished state even if the poll
	    	// has already stopped.
	    	if (progressHandler != null){
	    		progressHandler.sendEmptyMessage(0);
	    	}
		} catch (IOException e) {
			e.printStackTrace();
			// Closes what was opened before the error.
			try {
				if (fos != null) fos.close();
				if (bis != null) bis.close();
			} catch (IOException closeError) {
				closeError.printStackTrace();
			}
			mApp.removeDownloadFromList(this);
			// dstFile is set before the try block, so a partially written file is deleted here.
			if (dstFile != null){
				dstFile.delete();
			}
			return;
		}
    }
    
    public boolean finished(){
        return downloaded >= fileLength;
    }
    
    public String getURL(){
        return url;
    }
    
    public long getDownloaded(){
        return downloaded;
    }
    
    public long getFileLength(){
        return fileLength;
    }
    
    public int getPercentDone(){
    	return percentDone;
    }

	public String getFilename() {
		return fileName;
	}

	public String getDestinationDir() {
		return destinationDir;
	}
	
	public long getFinishTime(){
		return finishTime;
	}
}
