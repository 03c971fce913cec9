/*
 * Preference screen that opens three external links, starts a support email chooser, and manages
 * the passcode. Setting or changing a passcode opens the keypad twice: onActivityResult keeps the
 * first entry in firstPass and saves the code only if the second entry matches. If the
 * use-passcode box is ticked while no passcode is stored, the tick is blocked and the same flow
 * starts with checkUsePasscode set, so the box is ticked only after a code is saved.
 */
package uk.fenvivel.filebox;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	/**
	 * Position matters: entries 0 to 2 index MORE_INFO_URIS, 3 is support and 4 changes the
	 * passcode.
	 */
	private Preference[] settings_items;
	private boolean checkUsePasscode = false;
	CheckBoxPreference usePasscodeCheckbox;
	private String firstPass = null;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.settings);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		usePasscodeCheckbox = (CheckBoxPreference)findPreference(getString(R.string.settings_key_use_passcode));
		usePasscodeCheckbox.setOnPreferenceChangeListener(this);
		
		settings_items = new Preference[] { findPreference("market"),
											findPreference("facebook"),
											findPreference("twitter"),
											findPreference("support"),
											findPreference(getString(R.string.settings_key_passcode)) };
		for (int i = 0; i<settings_items.length; i++) 
			settings_items[i].setOnPreferenceClickListener(this);
	}
	
	private void askForPasscode() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setClassName(this, PasscodeActivity.class.getName());
		startActivityForResult(i, R.layout.passcode);
	}

	public boolean onPreferenceClick(Preference preference) {
		// Lookup choice
		int i = 0;
		// A preference not in the array leaves i equal to its length, which matches no case.
		for (; i<settings_items.length && !preference.equals(settings_items[i]); i++);
		switch (i) {
		case 0:
		case 1:
		case 2:
			// i indexes MORE_INFO_URIS directly, so its first three entries must line up with
			// market, facebook and twitter.
			Intent vi = new Intent(Intent.ACTION_VIEW, Uri.parse(Consts.MORE_INFO_URIS[i]));
			startActivity(vi);
			break;
		case 3:
			Intent si = new Intent(Intent.ACTION_SEND);
			si.setType("application/text");
			si.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + getString(R.string.support_subject));
			si.putExtra(Intent.EXTRA_EMAIL, new String[] { Consts.SUPPORT_EMAIL });
			startActivity(Intent.createChooser(si, getString(R.string.support_title)));
			break;
		case 4:
			askForPasscode();
			break;
		}
		
		// Returning false leaves the preference's default click handling in place.
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The keypad is the only screen started for a result here, so every result is a passcode
		// entry. Cancelling drops both the first entry and the pending checkbox.
		if (resultCode != RESULT_OK) {
			Toast.makeText(SettingsActivity.this, R.string.passcode_change_cancelled, Toast.LENGTH_LONG).show();
			firstPass = null;
			checkUsePasscode = false;
		} else {
			String newPass = data.getStringExtra(getString(R.string.settings_key_passcode));
			if (firstPass == null) {
				// First entry kept; the keypad opens again for confirmation.
				firstPass = newPass;
				askForPasscode();
			} else {
				if (firstPass.equals(newPass)) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString(getString(R.string.settings_key_passcode), newPass);
					editor.commit();
					if (checkUsePasscode) {
						// The code is now stored, so the box that onPreferenceChange blocked can
						// be ticked.
						usePasscodeCheckbox.setChecked(true);
						Toast.makeText(SettingsActivity.this, R.string.passcode_set, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(SettingsActivity.this, R.string.passcode_changed, Toast.LENGTH_LONG).show();
				} else 
					Toast.makeText(SettingsActivity.this, R.string.passcodes_dont_match, Toast.LENGTH_LONG).show();
				// Cleared after every comparison, so a mismatch restarts from the first entry and
				// a later change leaves the box as it is.
				firstPass = null;
				checkUsePasscode = false;
			}
		}
	}

	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean allowChange = true;
		if (preference.equals(usePasscodeCheckbox)) {
			// Null means no passcode has been saved yet.
			String pass = prefs.getString(getString(R.string.settings_key_passcode), null);
			if (pass == null) {
				checkUsePasscode = true;
				askForPasscode();
				// Rejecting the change keeps the box unticked until the confirmation flow saves a
				// code; once a code is stored, the box toggles either way.
				allowChange = false;
			}
		}
		return allowChange;
	}
}
