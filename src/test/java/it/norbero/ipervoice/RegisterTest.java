/*
 * Drives WizardNorberoRegister against the account server. Each test starts the Harness and builds
 * the screen. submit fills the four fields and presses Register; answerTo clicks any view and
 * returns the dialog message, whether the dialog appears at once or on a server answer. The first
 * test goes from creation, to a refused Finish before activation, to a Finish after activation
 * that saves the account, and then to Home's trial popup appearing once. The second shows the
 * local field checks in order, none reaching the server, then the server's refusals of a taken
 * name or email.
 */
package it.norbero.ipervoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import it.norbero.call2u.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Registering an account, its field checks and server answers, then the trial popup. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	private WizardNorberoRegister register;

	@Before
	public void setUp() throws Exception {
		Harness.start();
		// Built fresh for each test, on top of the server the Harness just started.
		register = Robolectric.buildActivity(WizardNorberoRegister.class).setup().get();
	}

	@After
	public void tearDown() {
		Harness.stop();
	}

	@Test
	public void registersOnceActivatedThenHomeShowsTrialPopupOnce() {
		// A valid form creates the account and shows the wait message rather than closing the
		// screen.
		assertEquals(register.getString(R.string.wizard_norbero_register_finish_wait_message),
				submit("bobby", "bobby@example.com", "Secret12", "Secret12"));
		assertTrue(Harness.server.hasAccount("bobby"));
		// Once created, Finish appears and the username can no longer be edited.
		assertEquals(View.VISIBLE, register.findViewById(R.id.finish).getVisibility());
		assertFalse("the registered name stays locked", register.findViewById(R.id.username).isEnabled());
		// Finish before activation only shows the server's not-activated message; the screen stays
		// open and locked.
		assertEquals(register.getString(R.string.wizard_norbero_register_error_account_not_activated),
				answerTo(R.id.finish));
		assertFalse(register.isFinishing());
		assertFalse(register.findViewById(R.id.username).isEnabled());

		Harness.server.activate("bobby");
		register.findViewById(R.id.finish).performClick();
		// The save happens on the server's answer, so the test waits for the screen to finish
		// instead of checking at once.
		Harness.waitFor("the saved account", register::isFinishing);
		// Exactly three calls, one create_account and one is_account_activated for each Finish
		// click.
		assertEquals(Arrays.asList("create_account", "is_account_activated", "is_account_activated"),
				Harness.server.getMethodsCalled());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(register);
		// The identity is the username followed by @sip.intercom.example.
		assertEquals("bobby@sip.intercom.example", prefs.getString(register.getString(R.string.outdoor_identity_key), null));
		assertEquals("Secret12", prefs.getString(register.getString(R.string.outdoor_password_key), null));
		assertTrue(prefs.getBoolean("show_trial_mode_popup", false));
		// Result code 1 is the value that closes the Wizard, as WizardTest shows.
		assertEquals(1, shadowOf(register).getResultCode());

		// Reset so that the next dialog found is Home's, not one left from registering.
		ShadowAlertDialog.reset();
		ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
		assertEquals(register.getString(R.string.trial),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// On a second resume no dialog appears, so the trial popup is shown once.
		ShadowAlertDialog.reset();
		home.pause().resume();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void checksFieldsInOrderThenReportsServerRefusals() {
		// "bobb" is also too short, but an empty field is reported first. The order is filled
		// fields, username length, email, password rules, then mismatch.
		assertEquals(message(R.string.wizard_error_all_fields_must_be_filled), submit("bobb", "bad", "x", ""));
		assertEquals(message(R.string.wizard_error_username_too_short), submit("bobb", "bad", "x", "y"));
		// After any message the form is editable again, so the next submit can change the
		// username.
		assertTrue("open again after a message", register.findViewById(R.id.username).isEnabled());
		assertEquals(message(R.string.wizard_error_email_invalid), submit("bobby", "bobby@", "x", "y"));
		String notAllowed = message(R.string.wizard_norbero_change_password_error_new_password_not_allowed);
		// Each password is refused while password2 is only "y", so its rules are checked before
		// the mismatch. The failing password is the assertion message.
		for (String password : new String[] {"secret12", "SECRET12", "Secretab", "Xbobby12"}) {
			assertEquals(password, notAllowed, submit("bobby", "bobby@example.com", password, "y"));
		}
		assertEquals(message(R.string.wizard_error_passwords_mismatch), submit("bobby", "bobby@example.com", "Secret12", "Secret13"));
		// None of the local checks above reached the server.
		assertTrue(Harness.server.getMethodsCalled().isEmpty());

		// A taken name and a taken email each bring their own message, and "bobby" is never
		// created.
		Harness.server.createAccount("taken", "taken@example.com", "Secret12");
		assertEquals(message(R.string.wizard_error_username_already_in_use), submit("taken", "bobby@example.com", "Secret12", "Secret12"));
		assertEquals(message(R.string.wizard_error_email_already_in_use), submit("bobby", "taken@example.com", "Secret12", "Secret12"));
		assertFalse(Harness.server.hasAccount("bobby"));
	}

	private String message(int id) {
		return register.getString(id);
	}

	/** Fills the form, presses Register and returns the message shown. */
	private String submit(String username, String email, String password, String password2) {
		((EditText) register.findViewById(R.id.username)).setText(username);
		((EditText) register.findViewById(R.id.email)).setText(email);
		((EditText) register.findViewById(R.id.password)).setText(password);
		((EditText) register.findViewById(R.id.password2)).setText(password2);
		return answerTo(R.id.register);
	}

	/** Clicks the view and returns the message of the dialog it shows, at once or on the server's answer. */
	private String answerTo(int id) {
		// Cleared first so the wait below sees only the dialog from this click.
		ShadowAlertDialog.reset();
		register.findViewById(id).performClick();
		// The dialog may come from the click itself or from a server answer on another thread, so
		// the test polls for it.
		Harness.waitFor("a message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Lets pending main-thread work run before the message is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
