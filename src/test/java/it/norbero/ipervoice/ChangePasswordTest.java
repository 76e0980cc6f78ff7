/*
 * Tests the change password screen against the account server that Harness starts. setUp creates
 * account bobby with Secret12 on the server and saves the same identity and password in the
 * default prefs, so the server and the app agree at the start. One test opens the screen from its
 * Settings entry, then goes through a wrong old password, a good change and the OK press. The
 * other checks the field errors that are given before any server call. submit fills the three
 * fields and returns the alert's message.
 */
package it.norbero.ipervoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;

import it.norbero.call2u.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Changing the outdoor password from Settings, with its field checks and the server's answer. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {
	/**
	 * The default prefs, where the outdoor identity and password are stored.
	 */
	private SharedPreferences prefs;
	private WizardChangePassword change;

	@Before
	public void setUp() throws Exception {
		Harness.start();
		// The server password matches the outdoor_password saved below, so "Secret12" passes as
		// the old password.
		Harness.server.createAccount("bobby", "bobby@example.com", "Secret12");
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Identity saved as username@domain, the form WizardNorberoLogin writes.
		prefs.edit().putString("outdoor_identity", "bobby@sip.intercom.example").putString("outdoor_password", "Secret12").commit();
	}

	@After
	public void tearDown() {
		Harness.stop();
	}

	@Test
	public void changesPasswordOnServerAndInPrefsFromSettings() throws Exception {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		Preference entry = settings.findPreference(settings.getString(R.string.pref_change_password));
		// Running the entry's listener starts WizardChangePassword; it is opened from the recorded
		// intent so that it receives that same intent.
		entry.getOnPreferenceClickListener().onPreferenceClick(entry);
		change = Harness.open(Harness.nextStarted());

		// A character outside the BMP in a password is hashed like any other.
		assertEquals(message(R.string.wizard_norbero_change_password_error_old_password_incorrect), submit("Wrong12", "Newpass34\uD83D\uDE00", "Newpass34\uD83D\uDE00"));
		// After the refused attempt, the server still holds the old password.
		assertTrue(Harness.server.checkPassword("bobby", "Secret12"));
		assertEquals(message(R.string.wizard_norbero_change_password_confirmation), submit("Secret12", "Newpass34", "Newpass34"));
		// After a success, both the saved prefs and the server hold the new password.
		assertEquals("Newpass34", prefs.getString("outdoor_password", null));
		assertTrue(Harness.server.checkPassword("bobby", "Newpass34"));

		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the OK press before the result is read.
		shadowOf(Looper.getMainLooper()).idle();
		// After OK on the confirmation, the screen returns result code 1 and finishes.
		assertEquals(1, shadowOf(change).getResultCode());
		assertTrue(change.isFinishing());
	}

	@Test
	public void checksFieldsInOrderBeforeAskingTheServer() {
		// Built directly, without Settings; no submit here is expected to reach the server.
		change = Robolectric.buildActivity(WizardChangePassword.class).setup().get();
		String mandatory = message(R.string.wizard_norbero_change_password_error_all_fields_mandatory);
		assertEquals(mandatory, submit("", "", ""));
		// Any empty field gives the mandatory message, even when the new password and its
		// confirmation also differ.
		assertEquals(mandatory, submit("Secret12", "abc", ""));
		assertEquals(mandatory, submit("", "Newpass34", "Newpass34"));
		// The mismatch is reported before the strength check, since "abc" would otherwise be
		// refused as too weak.
		assertEquals(message(R.string.wizard_norbero_change_password_error_new_confirmation_mismatch), submit("Secret12", "abc", "abd"));
		String notAllowed = message(R.string.wizard_norbero_change_password_error_new_password_not_allowed);
		// Each lacks something "Newpass34" has: an upper-case letter, a lower-case letter or a
		// digit; the last has all three but contains the username bobby.
		for (String password : new String[] {"newpass34", "NEWPASS34", "Newpassab", "Xbobby34"}) {
			assertEquals(password, notAllowed, submit("Secret12", password, password));
		}
		// None of these submits reached the server, and the saved password and the screen are left
		// as they were.
		assertTrue(Harness.server.getMethodsCalled().isEmpty());
		assertEquals("Secret12", prefs.getString("outdoor_password", null));
		assertFalse(change.isFinishing());
	}

	private String message(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Fills the three fields, presses Change and returns the message shown, waiting for the server if needed. */
	private String submit(String old, String password, String confirm) {
		((EditText) change.findViewById(R.id.oldPassword)).setText(old);
		((EditText) change.findViewById(R.id.newPassword)).setText(password);
		((EditText) change.findViewById(R.id.confirmNewPassword)).setText(confirm);
		// Clears the previous dialog so the wait below only sees the one shown by this press.
		ShadowAlertDialog.reset();
		change.findViewById(R.id.changePassword).performClick();
		// Server answers come back on the client's thread; waitFor runs the main looper until a
		// dialog appears, for up to ten seconds.
		Harness.waitFor("a message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
