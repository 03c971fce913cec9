/*
 * An in-app web browser screen: a WebView, a navigation bar that takes either an address or search
 * words, image buttons for search, back, forward, downloads and home, and a badge with the number
 * of active downloads. The activity is itself a Runnable posted to its Handler, and it refreshes
 * the badge from MyApp once a second until onDestroy removes it. Downloads offered by pages go to
 * FileBoxDownloadListener, which asks for confirmation and then starts a DownloadThread. The
 * downloads and home buttons do not navigate; they end the screen with a result code.
 */
package uk.fenvivel.filebox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

public class BrowserActivity extends Activity implements View.OnClickListener, Runnable{
	
	MyApp mApp;

	/**
	 * These three arrays are parallel: index i in buttonIds pairs with the released image
	 * offButtons[i] and the pressed image onButtons[i], so a new button must go in the same
	 * position in all three.
	 */
	private int [] buttonIds = {R.id.search_button,R.id.back, R.id.forward, R.id.downloads, R.id.home};
	private int [] offButtons = {R.drawable.search_button1,R.drawable.back_button1, R.drawable.forward_button1,R.drawable.download_button1, R.drawable.home_button1};
	private int [] onButtons = {R.drawable.search_button2,R.drawable.back_button2, R.drawable.forward_button2,R.drawable.download_button2, R.drawable.home_button2};
		
    private WebView wv;
    private String url;
    FrameLayout badge;
    TextView badgeText;
    private EditText navBar;
    Handler h;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.browser);    
		
        mApp = (MyApp)getApplication();
        
        url = Consts.BROWSER_DEFAULT_URL;
        wv = (WebView) findViewById(R.id.webView);
		
        wv.setWebViewClient(new MyWebViewClient());

        wv.loadUrl(url);        
        wv.getSettings().setBuiltInZoomControls(true);
        // This replaces the client set just above, so FileBoxWebViewClient is the one whose
        // callbacks run and that updates the navigation bar.
        wv.setWebViewClient(new FileBoxWebViewClient());
        
        wv.setDownloadListener(new FileBoxDownloadListener());
        wv.requestFocus(View.FOCUS_DOWN);
        badgeText =(TextView)findViewById(R.id.browser_downloads_badge);
        badge = (FrameLayout)findViewById(R.id.badge);
        // h is created on the UI thread, so run() executes there and may touch the badge views;
        // posting now gives the first badge update at once.
        h = new Handler();
        h.post(this);
        navBar = (EditText)findViewById(R.id.nav_bar);
        navBar.setOnKeyListener(new View.OnKeyListener() {			
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean consumed = false;
				// Both the down and up events of Enter are consumed so the key gets no default
				// handling, but the page loads only on the up event, so one press loads one page.
				if ((keyCode == KeyEvent.KEYCODE_ENTER)){
					if (event.getAction() == KeyEvent.ACTION_UP){
						loadPage();
					}
					consumed = true;
				}
				return consumed;
			}
		});
		
		ButtonsOnTouchListener buttonsOnTouchListener = new ButtonsOnTouchListener();
		for (int buttonId : buttonIds){
			ImageButton im = (ImageButton)findViewById(buttonId);
			im.setOnClickListener(this);
			im.setOnTouchListener(buttonsOnTouchListener);
		}

		// Keeps the soft keyboard hidden when the screen opens, even though the WebView and the
		// navigation bar can take focus.
		getWindow().setSoftInputMode(
			      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);  
	}

	private class ButtonsOnTouchListener implements View.OnTouchListener{

		public boolean onTouch(View v, MotionEvent event) {

			ImageButton ib = (ImageButton)v;
			
			// Finds the touched button's index in buttonIds to pick its images from the parallel
			// arrays.
			int i = 0;
			while (i<buttonIds.length){
				if (ib.getId() == buttonIds[i]){
					break;
				}
				++i;
			}

			if (event.getAction() == MotionEvent.ACTION_DOWN){
				ib.setImageResource(onButtons[i]);
			}
			else if (event.getAction() == MotionEvent.ACTION_UP){
				ib.setImageResource(offButtons[i]);
			}
			
			// Returning false leaves the event unconsumed, so the click listener still receives
			// onClick.
			return false;
		}
		
	}
    
    private void loadPage(){
    	String navData =  navBar.getText().toString();
    	boolean search = false;
		if (navData.contains(" ")){
			search = true;
		}
		if (!navData.contains(".")){
			search = true;
		}

		if (search){
			// The words are URL-encoded before they fill the %s of BROWSER_SEARCH_URL, so spaces
			// and symbols reach the search as query characters.
			navData =  String.format(Consts.BROWSER_SEARCH_URL, URLEncoder.encode(navData));
			wv.loadUrl(navData);	
		}
		else{
			if (!navData.startsWith("http://") && !navData.startsWith("https://")){
				navData = "http://" + navData;
			}
	    	wv.loadUrl(navData);
		}
    }
    
	public void onClick(View v) {
		if (v.getId() == R.id.search_button){
			loadPage();
		}
		else if (v.getId() == R.id.back){
			wv.goBack();
		}
		else if (v.getId() == R.id.forward){
			wv.goForward();
		}
		else if (v.getId() == R.id.downloads){
			// Result 2 here, or 1 for home, tells the activity that started this screen which
			// button ended it.
			setResult(Consts.RESULT_DOWNLOADS);
			finish();	
		}
		else if (v.getId() == R.id.home){
			setResult(Consts.RESULT_HOME);
			finish();
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through the WebView history first; only when there is no earlier page does
        // the default handling run and close the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if(wv.canGoBack()) {
            	wv.goBack();
            	return true;
            }
        } 
		return super.onKeyDown(keyCode, event);
	}	
	
	/**
	 * Keeps each followed link inside this WebView by loading it here and reporting the URL as
	 * handled.
	 */
	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
		   view.loadUrl( url );
		   return true;
		}
		
	}

	/**
	 * Reads the active download count and shows the badge only when the count is above zero. It
	 * then reschedules itself in 1000 ms, which forms a loop that lasts until its callbacks are
	 * removed.
	 */
	public void run() {
		int downloadCount = mApp.getActiveDownloadsCount();
		badgeText.setText(Integer.toString(downloadCount));
		if (downloadCount > 0){
			badge.setVisibility(View.VISIBLE);
		}
		else{
			badge.setVisibility(View.GONE);
		}
		h.postDelayed(this, 1000);
	}

	/**
	 * Ends the badge loop, so it no longer runs on after this screen.
	 */
	@Override
	protected void onDestroy() {
		h.removeCallbacks(this);
		super.onDestroy();
	}
	
	private class FileBoxWebViewClient extends WebViewClient {		
		
		/**
		 * Runs at each page start, including link clicks and history moves, so the navigation bar
		 * shows the page being loaded with the cursor at its end.
		 */
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			navBar.setText(url);
			navBar.setSelection(url.length());
			super.onPageStarted(view, url, favicon);
		}

	}

	/**
	 * An already downloaded URL only shows a toast with the directory it went to. Otherwise the user
	 * must confirm the target directory. The dialog is not cancelable, so Yes or No has to be
	 * chosen. contentDisposition and mimetype are only logged; the thread receives the URL, the
	 * current directory and contentLength.
	 */
	private class FileBoxDownloadListener implements DownloadListener {

		/**
		 * The parameters are final because the Yes listener reads them after this method has
		 * returned.
		 */
		public void onDownloadStart(final String url, String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
			
			String existingDownloadDir = mApp.downloadExist(url);
			if (existingDownloadDir != null){
				Toast t = Toast.makeText(BrowserActivity.this, String.format(BrowserActivity.this.getString(R.string.downloads_exists), existingDownloadDir), Toast.LENGTH_LONG);
				t.show();
			}
			else{
				AlertDialog.Builder builder = new AlertDialog.Builder(BrowserActivity.this);
				builder.setMessage(String.format(BrowserActivity.this.getString(R.string.downloads_question), mApp.getCurrentDownloadDir()))
				.setCancelable(false)
				.setPositiveButton(BrowserActivity.this.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Log.d(Consts.LOG_ID, url + " " +  contentDisposition + " " + mimetype);
						// The download directory is read again when Yes is pressed. The download
						// therefore goes to the directory current at that moment, which can differ
						// from the one shown in the message.
						DownloadThread t = new DownloadThread(mApp, url, mApp.getCurrentDownloadDir(), contentLength);
						t.start();
					}
				})
				.setNegativeButton(BrowserActivity.this.getString(android.R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// No only closes the dialog, and nothing is downloaded.
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			
		}
		
	}

}
