/*
 * Checks Home's licence labels against the expiry the account server holds for alice, whose
 * identity and password setUp stores in the default preferences. Each step moves her expiry or
 * trial flag on the server. showLicence then builds Home, or pauses and resumes the same one, and
 * waits for the labels. assertLabels compares the title, the days text and the buy button's
 * visibility. The buying test shows that a click with nothing paid leaves the server alone, while
 * a paid purchase leads to update_account_expire.
 */
package it.norbero.ipervoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import it.norbero.call2u.R;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.purchase.InAppPurchaseHelper;
import org.linphone.purchase.Purchasable;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Home's licence: expiry, trial flag, days, buy button and expiry popup, buying a licence. */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Null until the first showLicence. Later calls reuse the same Home, so dialog counts compare
	 * one activity across resumes.
	 */
	private ActivityController<Home> controller;
	private Home home;

	@Before
	public void setUp() throws Exception {
		// The item id given here is the same one the buying test marks as paid.
		Harness.start("purchasable_items_ids=licence_1");
		Harness.server.createAccount("alice", "alice@example.com", "secret");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("outdoor_identity", "alice@sip.intercom.example")
				.putString("outdoor_password", "secret").commit();
	}

	@After
	public void tearDown() {
		Harness.stop();
		// The paid mark is static, so it is cleared here to keep a later test from starting as
		// paid.
		InAppPurchaseHelper.markPaidForTest(null);
	}

	@Test
	public void daysBuyButtonAndExpiryPopupFollowTheLicence() throws Exception {
		expiresInDays(10);
		showLicence();
		assertLabels(R.string.trial_license, 10, View.VISIBLE);

		// With the trial flag off and the expiry three days past, the title shows expired and the
		// days label still shows 3. The popup reads the expired text, then " 3 ", then the days
		// word.
		Harness.server.setTrial("alice", false);
		expiresInDays(-3);
		showLicence();
		assertLabels(R.string.account_expired, 3, View.VISIBLE);
		assertEquals(app.getString(R.string.account_expired) + " 3 " + app.getString(R.string.days),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Resuming again on the same day must add no dialog to those already shown.
		int shown = ShadowDialog.getShownDialogs().size();
		showLicence();
		assertEquals("the expiry popup is shown once a day", shown, ShadowDialog.getShownDialogs().size());

		// A non-trial account with 40 days left hides the buy button, while it was visible at -3.
		expiresInDays(40);
		showLicence();
		assertLabels(R.string.not_trial_license, 40, View.GONE);
	}

	@Test
	public void buyingAsksTheBillingAndThenTheServer() throws Exception {
		expiresInDays(5);
		showLicence();
		View buy = home.findViewById(R.id.buy_license);
		assertEquals(View.VISIBLE, buy.getVisibility());

		// Nothing is paid yet, so after a full resume the server must still have no
		// update_account_expire call.
		buy.performClick();
		showLicence();
		assertFalse(Harness.server.getMethodsCalled().contains("update_account_expire"));

		InAppPurchaseHelper.markPaidForTest(new Purchasable("licence_1"));
		buy.performClick();
		Harness.waitFor("update_account_expire", () -> Harness.server.getMethodsCalled().contains("update_account_expire"));
		// Runs what the server's answer posted to the main thread, so the labels are final before
		// they are compared.
		shadowOf(Looper.getMainLooper()).idle();
		// After buying, the labels keep the server's values, still a 5-day trial.
		assertLabels(R.string.trial_license, 5, View.VISIBLE);
		showLicence();
		assertLabels(R.string.trial_license, 5, View.VISIBLE);
	}

	/**
	 * Worked example: days = -3 sets now minus 3 days minus 1 hour, and days = 10 sets now plus 10
	 * days plus 1 hour. For 0, signum gives 0, so no hour is added.
	 */
	private void expiresInDays(int days) {
		// An hour more, so the whole days counted do not depend on how long the test takes.
		Harness.server.setExpiry("alice", System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days) + Integer.signum(days) * TimeUnit.HOURS.toMillis(1));
	}

	/** Builds Home, or resumes it again, and waits until the licence labels show the server's answers. */
	private void showLicence() {
		// The first call builds and sets up Home. Later calls pause and resume it, which makes
		// Home fetch the licence again.
		if (controller == null) {
			controller = Robolectric.buildActivity(Home.class).setup();
			home = controller.get();
		} else {
			controller.pause().resume();
		}
		Harness.waitFor("the licence", () -> home.findViewById(R.id.expiration_days_title).getVisibility() == View.VISIBLE);
	}

	private void assertLabels(int title, int days, int buy) {
		assertEquals(app.getString(title), ((TextView) home.findViewById(R.id.expiration_days_title)).getText().toString());
		// The days label carries a leading space, so 10 days reads " 10 " followed by the days
		// word.
		assertEquals(" " + days + " " + app.getString(R.string.days), ((TextView) home.findViewById(R.id.expiration_days)).getText().toString());
		assertEquals(buy, home.findViewById(R.id.buy_license).getVisibility());
	}
}
