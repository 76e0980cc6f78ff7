package it.norbero.ipervoice;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import it.norbero.call2u.R;

/**
 * Settings screen: the indoor and outdoor accounts, the home Wi-Fi, the switchboard and the
 * opening codes; also opens the change password screen and exits the application.
 */
public class Settings extends PreferenceActivity {
	/** Set by Exit; Home's onResume then stops the service and closes. */
	public static boolean isExiting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		findPreference(getString(R.string.pref_change_password)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			// Returning true marks the click handled, so the preference's default action does not
			// run.
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent().setClass(Settings.this, WizardChangePassword.class));
				return true;
			}
		});

		findPreference(getString(R.string.exit_key)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Set before finish() so the flag is already true when Home resumes after this
				// screen closes.
				isExiting = true;
				// Exit only closes this screen; stopping the service is left to Home.
				finish();
				return true;
			}
		});
	}
}
