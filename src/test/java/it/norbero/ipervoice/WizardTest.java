/*
 * setUp starts the Harness and builds Home; on a first run Home starts Wizard, which each test
 * opens from the next started intent. The first test clicks each Wizard button and checks the
 * activity it starts. It then shows that a cancelled result keeps the Wizard open while result 1
 * closes it, and that Home's info view opens About. The second test logs in: it checks the
 * empty-field message, then the saved identity and password, the static isLoging flag and result
 * 1. After Home resumes, the core must hold one registered proxy config and show the green status
 * icon. tearDown resets isLoging, which outlives the test.
 */
package it.norbero.ipervoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;

import it.norbero.call2u.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** First run opens the Wizard and its screens, log in, About and SIP login open. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {
	private ActivityController<Home> home;

	@Before
	public void setUp() throws Exception {
		Harness.start();
		home = Robolectric.buildActivity(Home.class).setup();
	}

	@After
	public void tearDown() {
		WizardNorberoLogin.isLoging = false;
		Harness.stop();
	}

	@Test
	public void firstRunWizardOpensItsScreensAndClosesOnlyOnResultOne() throws Exception {
		// The intent Home started in setUp is the Wizard's.
		Wizard wizard = Harness.open(Harness.nextStarted());
		Intent login = click(wizard, R.id.norberoLogin, WizardNorberoLogin.class);
		Intent register = click(wizard, R.id.norberoRegister, WizardNorberoRegister.class);
		click(wizard, R.id.forgotPassword, WizardForgotPassword.class);
		// The SIP login screen opens and stays open.
		Activity sipLogin = Harness.open(click(wizard, R.id.sipLogin, WizardSipLogin.class));
		assertFalse(sipLogin.isFinishing());

		// The result is handed to the Wizard by hand. Only code 1 closes it, whichever screen sent
		// it.
		shadowOf(wizard).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertFalse(wizard.isFinishing());
		shadowOf(wizard).receiveResult(register, 1, null);
		assertTrue(wizard.isFinishing());

		Activity about = Harness.open(click(home.get(), R.id.info, About.class));
		assertFalse(about.isFinishing());
	}

	@Test
	public void loginSavesOutdoorAccountAndHomeRegistersIt() throws Exception {
		Wizard wizard = Harness.open(Harness.nextStarted());
		Intent intent = click(wizard, R.id.norberoLogin, WizardNorberoLogin.class);
		WizardNorberoLogin login = Harness.open(intent);
		((EditText) login.findViewById(R.id.username)).setText("user");
		// Only the username is filled, so the form reports missing fields and stays open.
		login.findViewById(R.id.login).performClick();
		assertEquals(login.getString(R.string.wizard_error_all_fields_must_be_filled),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(login.isFinishing());

		((EditText) login.findViewById(R.id.password)).setText("Secret12");
		// The login saves and finishes within the click, so the checks below need no wait.
		login.findViewById(R.id.login).performClick();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(login);
		// The identity is the username followed by @sip.intercom.example.
		assertEquals("user@sip.intercom.example", prefs.getString(login.getString(R.string.outdoor_identity_key), null));
		assertEquals("Secret12", prefs.getString(login.getString(R.string.outdoor_password_key), null));
		assertTrue(WizardNorberoLogin.isLoging);
		assertEquals(1, shadowOf(login).getResultCode());
		assertTrue(login.isFinishing());
		// Result 1 from the login screen closes the Wizard as well.
		shadowOf(wizard).receiveResult(intent, 1, null);
		assertTrue(wizard.isFinishing());

		// Registration is synchronous in the core; the country lookup's answer may re-apply the same account.
		home.pause().resume();
		LinphoneProxyConfig[] configs = LinphoneManager.getLc().getProxyConfigList();
		assertEquals(1, configs.length);
		// The config's username is the name typed, without the domain.
		assertEquals("user", configs[0].getUsername());
		assertEquals(LinphoneCore.RegistrationState.RegistrationOk, configs[0].getState());
		ImageView status = home.get().findViewById(R.id.registration_status);
		// getCreatedFromResId gives the drawable resource the status image was set from.
		assertEquals(R.drawable.status_green, shadowOf(status.getDrawable()).getCreatedFromResId());
	}

	/** Clicks the view and returns the intent it started, checking the screen it names. */
	private static Intent click(Activity activity, int id, Class<? extends Activity> expected) {
		activity.findViewById(id).performClick();
		// If the click started nothing, intent is null and getComponent throws.
		Intent intent = Harness.nextStarted();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return intent;
	}
}
