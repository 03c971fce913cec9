/*
 * Tests the passcode flow and the settings tab's other rows. answerPasscode takes the next screen
 * that an activity started for a result, checks it is PasscodeActivity with the layout id as
 * request code, taps the digits or cancels, and forwards the result back. Turning the passcode on
 * needs two matching entries; on the next start Main keeps asking until the right code is given.
 * The settings list is driven by position: 1 turns the passcode on, 2 changes it, 4 to 6 open the
 * more-info pages and 7 starts the support mail chooser.
 */
package uk.fenvivel.filebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasscodeSettingsTest {
	/** Answers the passcode screen that the activity asked for; null code cancels it. */
	static void answerPasscode(Activity asker, String code) {
		// Each call uses up one start request, so calls must follow the screens in the order they
		// were asked for.
		ShadowActivity.IntentForResult asked = shadowOf(asker).getNextStartedActivityForResult();
		assertEquals(PasscodeActivity.class.getName(), asked.intent.getComponent().getClassName());
		// The request code the askers use is the passcode layout's resource id.
		assertEquals(R.layout.passcode, asked.requestCode);
		PasscodeActivity passcode = Robolectric.buildActivity(PasscodeActivity.class, asked.intent).setup().get();
		if (code == null) {
			// Cancelling hands back RESULT_CANCELED without touching the built passcode screen.
			shadowOf(asker).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
			return;
		}
		for (char digit : code.toCharArray())
			passcode.findViewById(passcode.getResources().getIdentifier("key" + digit, "id", passcode.getPackageName())).performClick();
		shadowOf(asker).receiveResult(asked.intent, shadowOf(passcode).getResultCode(), shadowOf(passcode).getResultIntent());
	}

	static SettingsActivity settingsTab(Main main) {
		// Settings is the fourth tab, index 3; idling lets its activity be created before the
		// lookup.
		main.mTabHost.setCurrentTab(3);
		Robo.idle();
		// The local activity manager keys each tab's activity by the tab's label string.
		return (SettingsActivity) main.getLocalActivityManager().getActivity(main.getString(R.string.tab_text_settings));
	}

	static void click(SettingsActivity settings, int position) {
		// Clicks by list position with no view, reaching the settings screen's item handling
		// directly.
		settings.getListView().performItemClick(null, position, 0);
	}

	@Test
	public void aPasscodeTurnedOnInSettingsLocksTheNextStart() {
		SettingsActivity settings = settingsTab(Robo.startMain());
		click(settings, 1);
		// The same code is asked for twice, first to set it and then to confirm it; a match shows
		// "Passcode set." and ticks the use_passcode box.
		answerPasscode(settings, "4321");
		answerPasscode(settings, "4321");
		assertEquals("Passcode set.", ShadowToast.getTextOfLatestToast());
		assertTrue(((CheckBoxPreference) settings.findPreference("use_passcode")).isChecked());

		Main main = Robo.startMain();
		// A wrong code and a cancel each lead to a new request; only the correct code ends the
		// asking, so no request follows.
		answerPasscode(main, "1234");
		answerPasscode(main, null);
		answerPasscode(main, "4321");
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	@Test
	public void thePasscodeScreenShowsADotPerDigit() {
		PasscodeActivity passcode = Robolectric.buildActivity(PasscodeActivity.class).setup().get();
		passcode.findViewById(R.id.key7).performClick();
		passcode.findViewById(R.id.key8).performClick();
		// Delete removes the last digit, so 7, 8, delete leaves one digit and one dot; three more
		// digits make four, "7123", and the screen finishes.
		passcode.findViewById(R.id.key_delete).performClick();
		assertEquals(View.VISIBLE, passcode.findViewById(R.id.dot1).getVisibility());
		assertEquals(View.GONE, passcode.findViewById(R.id.dot2).getVisibility());
		passcode.findViewById(R.id.key1).performClick();
		passcode.findViewById(R.id.key2).performClick();
		passcode.findViewById(R.id.key3).performClick();
		assertTrue(passcode.isFinishing());
		assertEquals("7123", shadowOf(passcode).getResultIntent().getStringExtra("passcode"));
	}

	@Test
	public void aMismatchOrCancelLeavesThePasscodeAndMoreInfoOpensItsPages() {
		SettingsActivity settings = settingsTab(Robo.startMain());
		click(settings, 2);
		answerPasscode(settings, "1111");
		// Two different entries leave the passcode as it was and show the mismatch toast.
		answerPasscode(settings, "2222");
		assertEquals("The passcodes don't match.", ShadowToast.getTextOfLatestToast());
		click(settings, 2);
		answerPasscode(settings, null);
		assertEquals("Passcode change cancelled.", ShadowToast.getTextOfLatestToast());
		// Neither the mismatch nor the cancel changed the passcode, so 1234, which a fresh start
		// accepts, still does.
		assertTrue(((MyApp) settings.getApplication()).isPassCodeCorrect("1234"));

		// Rows 4, 5 and 6 open MORE_INFO_URIS entries 0, 1 and 2 in that order.
		for (int i = 0; i < 3; i++) {
			click(settings, 4 + i);
			Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertEquals(Consts.MORE_INFO_URIS[i], page.getDataString());
		}
		click(settings, 7);
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The support row wraps a mail intent in a chooser; the address sits first in EXTRA_EMAIL.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Consts.SUPPORT_EMAIL, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}
}
