/*
 * Shows a keypad of ten digits and a delete key, collects exactly four digits and returns them in
 * the result intent under the passcode settings key. It does not check the code; the caller
 * compares it. Keys are found by resource name, and a key's index in keys is its digit value. Four
 * dots show how many digits have been entered.
 */
package uk.fenvivel.filebox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

public class PasscodeActivity extends Activity {
	MyApp mApp;
	/**
	 * The index is the digit, and key_delete is index 10. Each name also forms the drawable names:
	 * "_button1" for idle and "_button2" for pressed.
	 */
	private static final String[] keys = new String[] { "key0", "key1", "key2", "key3", "key4", "key5", "key6", "key7", "key8", "key9", "key_delete" };
	private String passCode = "";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.passcode);
        onKeyTouchListener keyTouchListener = new onKeyTouchListener();
        onKeyClickListener keyClickListener = new onKeyClickListener();
        for (int i = 0; i<keys.length; i++) {
        	int id = getResources().getIdentifier(keys[i], "id", getPackageName()); 
            ImageButton ib = (ImageButton)findViewById(id);
            ib.setOnTouchListener(keyTouchListener);
            ib.setOnClickListener(keyClickListener);
            // Setting up initial buttons layout
            ib.setImageResource(getResources().getIdentifier(keys[i] + "_button1", "drawable", getPackageName()));
        }
        updateDots();
        mApp = (MyApp)getApplication();
    }
    
    /**
     * Maps a view back to its index in keys by resolving each name's id, and returns -1 when
     * nothing matches.
     */
    private int getKey(View v) {
    	int i = 0;
    	for (; i < keys.length; i++) {
    		int id = getResources().getIdentifier(keys[i], "id", getPackageName()); 
    		if (id == v.getId())
    			break;
    	}
    	if (i == keys.length)
    		i = -1;
    	return i;
    }

    private void updateDots() {
    	// Dot i shows once at least i digits are entered; for example, two digits show dot1 and
    	// dot2 and hide dot3 and dot4.
    	for (int i=1; i<5; i++) {
        	int id = getResources().getIdentifier("dot" + i, "id", getPackageName());
        	ImageView iv = (ImageView)findViewById(id);
    		iv.setVisibility(passCode.length()>=i?View.VISIBLE:View.GONE);
    	}
    }
    
	private class onKeyClickListener implements View.OnClickListener {
		public void onClick(View v) {
			int key = getKey(v);
			if (key < 10) {
				// The key index is the digit, so pressing key7 appends "7".
				passCode += Integer.toString(key);
				// The fourth digit ends the screen at once with RESULT_OK and the code, leaving it
				// to the caller to decide whether it is right.
				if (passCode.length() == 4) {
					Intent i = new Intent();
					i.putExtra(getString(R.string.settings_key_passcode), passCode);
					setResult(RESULT_OK, i);
					finish();
				}
			} else if (key == 10) {
				// Delete on an empty entry does nothing.
				if (passCode.length()>0)
					passCode = passCode.substring(0, passCode.length()-1);
			}
			updateDots();
		}
	}
	
	private class onKeyTouchListener implements View.OnTouchListener {
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN) {
				int key = getKey(v);
		    	((ImageButton)v).setImageResource(getResources().getIdentifier(keys[key] + "_button" +
		    			(event.getAction() == MotionEvent.ACTION_UP ? "1" : "2"), "drawable", getPackageName()));	
		    }
			// Returns false so the click listener still receives the tap.
			return false;
		}
	} 
}
