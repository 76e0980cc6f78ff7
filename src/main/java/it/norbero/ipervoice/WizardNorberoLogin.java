package it.norbero.ipervoice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import it.norbero.call2u.R;

/**
 * Login with an existing outdoor account: saves its credentials as the register screen does; Home
 * then saves and registers the account.
 */
public class WizardNorberoLogin extends Activity implements View.OnClickListener {
	/** Set once credentials are saved; Home's onResume reads it to apply the accounts. */
	public static boolean isLoging = false;

	private EditText username, password;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wizard_norbero_login);

		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		findViewById(R.id.login).setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login:
			// Both fields must be non-empty; the text is not trimmed, so spaces count as filled.
			if (username.getText().toString().length() > 0 && password.getText().toString().length() > 0) {
				saveInformations();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.wizard_error_all_fields_must_be_filled);
				builder.setPositiveButton(R.string.button_ok, null);
				builder.create().show();
			}
			break;
		}
	}

	private void saveInformations() {
		// Identity is stored as username@domain, as WizardNorberoRegister stores it.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(getString(R.string.outdoor_identity_key), username.getText().toString() + "@" + prefs.getString(getString(org.linphone.R.string.domain), "sip.intercom.example"));
		editor.putString(getString(R.string.outdoor_password_key), password.getText().toString());
		// commit() writes synchronously, so the values are stored before Home reads them after
		// this screen finishes.
		editor.commit();

		// Set before finish() so Home's onResume sees it.
		isLoging = true;
		// Result 1 also makes Wizard close.
		setResult(1);
		finish();
	}
}
