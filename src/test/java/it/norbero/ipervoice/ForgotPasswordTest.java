/*
 * Tests the forgotten username and password screen against the Harness account server, which holds
 * account bobby. answerTo types into the single field, presses one of the two buttons and returns
 * the alert's message; pressOk presses that alert's OK. Successes, unknown accounts and empty
 * fields each have their own message, and the screen closes only after OK on a success.
 */
package it.norbero.ipervoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import it.norbero.call2u.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Forgotten password or username, the server's answers and the empty-field messages. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {
	private WizardForgotPassword forgot;

	@Before
	public void setUp() throws Exception {
		Harness.start();
		// The account can be found both by username and by e-mail.
		Harness.server.createAccount("bobby", "bobby@example.com", "Secret12");
		forgot = Robolectric.buildActivity(WizardForgotPassword.class).setup().get();
	}

	@After
	public void tearDown() {
		Harness.stop();
	}

	@Test
	public void sendsUsernameByEmailAndPasswordLinkByUsernameThenClosesOnOk() {
		// The username button is given the e-mail, and the password button is given the username.
		assertEquals(forgot.getString(R.string.wizard_norbero_forgot_username_confirmation),
				answerTo("bobby@example.com", R.id.getUsername));
		assertEquals(forgot.getString(R.string.wizard_norbero_forgot_password_confirmation),
				answerTo("bobby", R.id.getNewPassword));
		// Each press made exactly one server call, in press order.
		assertEquals(Arrays.asList("send_username_by_email", "send_recover_password_link_by_email"),
				Harness.server.getMethodsCalled());
		// A success shows its message but leaves the screen open until OK is pressed, which sets
		// result 1 and finishes it.
		assertFalse(forgot.isFinishing());
		pressOk();
		assertEquals(1, shadowOf(forgot).getResultCode());
		assertTrue(forgot.isFinishing());
	}

	@Test
	public void emptyFieldAndUnknownAccountGiveTheirMessages() {
		// An empty field gets a message that depends on the button, and no call is made.
		assertEquals(forgot.getString(R.string.wizard_norbero_forgot_password_error_no_email), answerTo("", R.id.getUsername));
		assertEquals(forgot.getString(R.string.wizard_norbero_forgot_password_error_no_username), answerTo("", R.id.getNewPassword));
		assertTrue(Harness.server.getMethodsCalled().isEmpty());

		String notFound = forgot.getString(R.string.wizard_norbero_forgot_password_error_username_not_found);
		// Both a username and an e-mail that match no account give the same not-found message from
		// either button.
		for (String unknown : new String[] {"nobody", "nobody@example.com"}) {
			assertEquals(unknown, notFound, answerTo(unknown, R.id.getUsername));
			assertEquals(unknown, notFound, answerTo(unknown, R.id.getNewPassword));
		}
		// OK on an error message leaves the screen open.
		pressOk();
		assertFalse(forgot.isFinishing());
	}

	/** Enters the text, presses the button and returns the message shown, waiting for the server if needed. */
	private String answerTo(String text, int button) {
		((EditText) forgot.findViewById(R.id.usernameOrEmail)).setText(text);
		// Clears the last dialog so the wait only sees the one this press brings up.
		ShadowAlertDialog.reset();
		forgot.findViewById(button).performClick();
		// Empty-field messages show at once; server answers need the wait.
		Harness.waitFor("a message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void pressOk() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work that the OK press posted, such as finishing the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
