/*
 * Registers a new account in two stages. Pressing register locks the form, checks the inputs
 * locally and calls createAccount. On an OK reply the fields stay locked and the register button
 * is replaced by finish. Pressing finish asks the server whether the account is activated; only
 * then does saveInformations store the identity and plain password in the default shared
 * preferences and close with result 1. Field enabling goes through mHandler, and server replies
 * are posted there too, so they run in posting order on the activity's thread.
 */
package it.norbero.ipervoice;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import it.norbero.call2u.R;
import it.norbero.ipervoice.xmlrpc.NorberoXmlRpcHelper;
import it.norbero.ipervoice.xmlrpc.XmlRpcListenerBase;

import java.util.regex.Pattern;

import org.linphone.mediastream.Log;

public class WizardNorberoRegister extends Activity implements View.OnClickListener {
	private TextView register;
	private EditText username, email, password, password2;

	private Handler mHandler = new Handler();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wizard_norbero_register);

		register = (TextView) findViewById(R.id.register);
		register.setOnClickListener(this);

		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		password2 = (EditText) findViewById(R.id.password2);
		email = (EditText) findViewById(R.id.email);
	}

	/**
	 * Posts the change instead of applying it at once, so successive calls take effect in order.
	 * For example, the disable posted at register time runs before the re-enable posted when a
	 * validation error is shown, which leaves the form enabled.
	 */
	public void enableDisableFields(final boolean enabled) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				register.setEnabled(enabled);
				username.setEnabled(enabled);
				password.setEnabled(enabled);
				password2.setEnabled(enabled);
				email.setEnabled(enabled);
			}
		});
	}

	public void onClick(View v) {
		String usernameText = username.getText().toString();
		String passwordText = password.getText().toString();
		String password2Text = password2.getText().toString();
		String emailText = email.getText().toString();

		switch (v.getId()) {
		case R.id.register:
			enableDisableFields(false);
			// Checks run in this order: all four fields non-empty, a username of at least 5
			// characters, email shape, password strength, then password match. The first failure
			// picks the message, and no request is sent.
			if (usernameText.length() > 0 && passwordText.length() > 0 && password2Text.length() > 0 && emailText.length() > 0) {
				if (usernameText.length() < 5) {
					displayMessage(R.string.wizard_error_username_too_short);
				} else if (!isEmailCorrect(emailText)) {
					displayMessage(R.string.wizard_error_email_invalid);
				} else if (!matchesRestrictions(passwordText, usernameText)) {
					displayMessage(R.string.wizard_norbero_change_password_error_new_password_not_allowed);
				} else {
					if (passwordText.equals(password2Text)) {
						createAccount(usernameText, passwordText, emailText);
					} else {
						displayMessage(R.string.wizard_error_passwords_mismatch);
					}
				}
			} else {
				displayMessage(R.string.wizard_error_all_fields_must_be_filled);
			}
			break;
		// The finish button gets this listener only after account creation succeeds, so this
		// branch always refers to an account the server has accepted.
		case R.id.finish:
			String serverUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("xmlrpc_server_url", "https://sip.intercom.example/xmlrpc.php");
			NorberoXmlRpcHelper xmlRpc = new NorberoXmlRpcHelper(serverUrl);
			// Reads the username field, which is locked but still holds the text sent at creation;
			// credentials are saved only when the server reports the account as activated.
			xmlRpc.isAccountActivatedAsync(new XmlRpcListenerBase() {
				@Override
		        public void onAccountActivatedFetched(final boolean isActivated) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							if (isActivated) {
								saveInformations();
							} else {
								displayMessage(R.string.wizard_norbero_register_error_account_not_activated);
							}
						}
					});
		        }
		    }, username.getText().toString());
			break;
		}
	}
	
	private boolean matchesRestrictions(String password, String username) {
		// Needs a lowercase letter, an uppercase letter and a digit, and must not contain the
		// username (case-sensitive). With username "guest1", "Guest12x" passes but "xguest1Y"
		// fails.
		return password.matches("^(?=.*[a-z])(?=.*[A-Z])(?=.*[0-9]).+$") && !password.contains(username);
	}

	private boolean isEmailCorrect(String email) {
		Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		return emailPattern.matcher(email).matches();
	}

	/**
	 * Returns the first Google account name that passes the email pattern, or null when no such
	 * account exists.
	 */
	public String getGmailAccount() {
		String result = null;
		AccountManager manager = AccountManager.get(this);
		Account[] accounts = manager.getAccountsByType("com.google");
		for (Account account : accounts) {
			if (isEmailCorrect(account.name)) {
				result = account.name;
				break;
			}
		}
		return result;
	}

	private void createAccount(String username, String password, final String email) {
		String serverUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("xmlrpc_server_url", "https://sip.intercom.example/xmlrpc.php");
		NorberoXmlRpcHelper xmlRpc = new NorberoXmlRpcHelper(serverUrl);
		xmlRpc.createAccountAsync(new XmlRpcListenerBase() {
			@Override
			public void onAccountCreated(final String result) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// On OK the inputs stay locked: register becomes GONE, which stops
						// displayMessage from re-enabling them, and finish takes its place.
						if ("OK".equals(result)) {
							findViewById(R.id.username).setEnabled(false);
							findViewById(R.id.password).setEnabled(false);
							findViewById(R.id.password2).setEnabled(false);
							findViewById(R.id.email).setEnabled(false);
							
							findViewById(R.id.finish).setVisibility(View.VISIBLE);
							findViewById(R.id.register).setVisibility(View.GONE);
			
							findViewById(R.id.finish).setOnClickListener(WizardNorberoRegister.this);
							
							displayMessage(R.string.wizard_norbero_register_finish_wait_message);
						} else {
							// A non-OK reply through this callback is reported as a username
							// already in use.
							displayMessage(R.string.wizard_error_username_already_in_use);
						}
					}
				});
			}

			@Override
			public void onError(final String result) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if ("ERROR_USERNAME_ALREADY_IN_USE".equals(result)) {
							displayMessage(R.string.wizard_error_username_already_in_use);
						} else if ("ERROR_EMAIL_ALREADY_IN_USE".equals(result)) {
							displayMessage(R.string.wizard_error_email_already_in_use);
						} else {
							Log.e("[onError] Unexpected result: " + result);
							displayMessage(org.linphone.R.string.error);
						}
					}
				});
			}
		}, username, email, password);
	}
	
	private void saveInformations() {
		// Save informations in preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// The identity is the username, '@', then the domain preference, or the default domain
		// when that preference is unset; for example, "guest1" becomes "guest1@" followed by that
		// domain.
		editor.putString(getString(R.string.outdoor_identity_key), username.getText().toString() + "@" + prefs.getString(getString(org.linphone.R.string.domain), "sip.intercom.example"));
		editor.putString(getString(R.string.outdoor_password_key), password.getText().toString());
		editor.putBoolean("show_trial_mode_popup", true);
		editor.commit();
		
		setResult(1);
		finish();

		setResult(1);
		finish();
	}
	
	/**
	 * Every message enables the inputs again while Register is shown, including after errors
	 * during a create that was already sent. Once the account is created they stay locked.
	 */
	private void displayMessage(int message) {
		if (register.getVisibility() == View.VISIBLE)
			enableDisableFields(true);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Pressing OK re-enables only the register button.
				register.setEnabled(true);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
