/*
 * Tests Home against the simulated core, the Harness account server and shadow Wi-Fi. startHome
 * clears xmlrpc_server_url and waits until Home's country lookup writes it again, so every test
 * starts after that answer has been applied. Returning from Settings through receiveResult makes
 * Home apply the saved accounts. The tests then read the core's proxy config list, where index 0
 * holds the indoor account and index 1 the outdoor one when both are set. Settings.isExiting is
 * static and is reset after each test.
 */
package it.norbero.ipervoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import it.norbero.call2u.R;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneProxyConfig;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** Home: Settings and exit, accounts and status, home Wi-Fi, the switchboard call, SIP server by country. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Indoor account with user 100 on domain intercom.local; outdoor account with user alice.
	 */
	private static final String INDOOR = "100@intercom.local";
	private static final String OUTDOOR = "alice@sip.intercom.example";

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private LinphoneCore lc;
	private ActivityController<Home> controller;

	@Before
	public void setUp() throws Exception {
		// Each test gets a new server, config, service and core.
		lc = Harness.start();
	}

	@After
	public void tearDown() {
		Harness.stop();
		// Static flag: left set, it would make Home close in the next test's resume.
		Settings.isExiting = false;
	}

	@Test
	public void settingsEditThePrefsAndExitStopsTheService() throws Exception {
		Home home = startHome();
		home.findViewById(R.id.settings).performClick();
		ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		// Settings is started for a result with request code 1.
		assertEquals(1, started.requestCode);
		Settings settings = Harness.open(started.intent);
		int[] keys = {R.string.indoor_identity_key, R.string.indoor_password_key, R.string.outdoor_identity_key, R.string.outdoor_password_key,
				R.string.indoor_wifi_key, R.string.operator_identity_key, R.string.door_code_key, R.string.gate_code_key};
		String[] values = {INDOOR, "in-pw", OUTDOOR, "out-pw", "home", "200@intercom.local", "1", "2"};
		for (int i = 0; i < keys.length; i++) {
			Preference pref = settings.findPreference(app.getString(keys[i]));
			// All eight keys must be EditTextPreferences; setText stores each value in the default
			// prefs.
			assertTrue(app.getString(keys[i]), pref instanceof EditTextPreference);
			((EditTextPreference) pref).setText(values[i]);
		}
		// Returning RESULT_OK from Settings is what applies the accounts: two proxy configs,
		// indoor first and outdoor second.
		shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, null);
		LinphoneProxyConfig[] cfgs = lc.getProxyConfigList();
		assertEquals(2, cfgs.length);
		assertEquals("100", cfgs[0].getUsername());
		assertEquals("intercom.local", cfgs[0].getDomain());
		assertEquals("alice", cfgs[1].getUsername());
		assertEquals("out-pw", cfgs[1].getPassword());

		Preference exit = settings.findPreference(app.getString(R.string.exit_key));
		// Exit sets the flag and finishes Settings. Home reads the flag only in onResume, so the
		// test pauses and resumes it, then expects LinphoneService to be stopped and Home to
		// finish.
		exit.getOnPreferenceClickListener().onPreferenceClick(exit);
		assertTrue(Settings.isExiting);
		assertTrue(settings.isFinishing());
		controller.pause().resume();
		assertEquals(LinphoneService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	@Test
	public void iconAndStatusFollowTheAccounts() throws Exception {
		Home home = startHome();
		home.findViewById(R.id.settings).performClick();
		Intent settings = shadowOf(home).getNextStartedActivityForResult().intent;

		// Expected icons: both accounts give in_outdoor; an empty indoor password gives outdoor
		// only; an empty outdoor password gives indoor only; all of these with a green status.
		applyAccounts(home, settings, "in-pw", "out-pw");
		assertEquals("100", lc.getProxyConfigList()[0].getUsername());
		assertEquals("alice", lc.getProxyConfigList()[1].getUsername());
		assertIcons(home, R.drawable.in_outdoor_icon, R.drawable.status_green);
		applyAccounts(home, settings, "", "out-pw");
		assertIcons(home, R.drawable.outdoor_icon, R.drawable.status_green);
		applyAccounts(home, settings, "in-pw", "");
		assertIcons(home, R.drawable.indoor_icon, R.drawable.status_green);
		// With no indoor identity and an empty outdoor password, one config is left and the status
		// turns red.
		applyAccounts(home, settings, null, "");
		assertEquals(1, lc.getProxyConfigList().length);
		assertIcons(home, R.drawable.outdoor_icon, R.drawable.status_red);

		// With both flags set and one account, the indoor flag wins; tapping the status registers again.
		AtomicInteger told = new AtomicInteger();
		// Counts the registration state reports that follow the tap on the status.
		lc.addListener(new LinphoneCoreListenerBase() {
			@Override
			public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message) {
				told.incrementAndGet();
			}
		});
		prefs.edit().putBoolean("indoor_account_set", true).commit();
		home.findViewById(R.id.status).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// One tap plus running the looper gives exactly one report.
		assertEquals(1, told.get());
		assertIcons(home, R.drawable.indoor_icon, R.drawable.status_red);
	}

	@Test
	public void homeWifiShowsTheCallButtonAndPicksTheAccount() throws Exception {
		// Wi-Fi reports the SSID in quotes ("home"), while the indoor_wifi pref holds it without
		// them.
		connectTo("home");
		prefs.edit().putString("indoor_identity", INDOOR).putString("indoor_password", "in-pw").putString("outdoor_identity", OUTDOOR)
				.putString("outdoor_password", "out-pw").putString("indoor_wifi", "home")
				.putBoolean("indoor_account_set", true).putBoolean("outdoor_account_set", true).commit();
		Home home = startHome();
		View call = home.findViewById(R.id.call_switchboard);
		assertEquals(View.VISIBLE, call.getVisibility());
		// On the home Wi-Fi, the call button shows and the indoor config (index 0) is the default.
		assertSame(lc.getProxyConfigList()[0], lc.getDefaultProxyConfig());

		connectTo("street");
		// The network change broadcast makes Home recheck the SSID; off the home Wi-Fi, the button
		// is hidden and the outdoor config becomes the default.
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, call.getVisibility());
		assertSame(lc.getProxyConfigList()[1], lc.getDefaultProxyConfig());
	}

	@Test
	public void callButtonCallsTheSwitchboard() throws Exception {
		Home home = startHome();
		while (Harness.nextStarted() != null) {
			// The Wizard, as no account is saved.
		}
		View call = home.findViewById(R.id.call_switchboard);
		call.performClick();
		// With no operator identity, a toast is shown and no call is placed.
		assertEquals(app.getString(R.string.operator_identity_not_set), ShadowToast.getTextOfLatestToast());
		assertEquals(0, lc.getCallsNb());

		prefs.edit().putString("operator_identity", "200@intercom.local").commit();
		call.performClick();
		// The saved identity is dialled with sip: in front, and InCall is started.
		assertEquals("sip:200@intercom.local", lc.getCalls()[0].getRemoteAddress().toString());
		assertEquals(InCall.class.getName(), Harness.nextStarted().getComponent().getClassName());
	}

	@Test
	public void countryLookupSetsTheServerAndTheRoute() throws Exception {
		prefs.edit().putString("outdoor_identity", OUTDOOR).putString("outdoor_password", "out-pw").commit();
		startHome();
		String route = "localhost:" + Harness.server.getPort();
		assertTrue(Harness.server.getMethodsCalled().contains("get_sip_server_address_for_country_code"));
		assertEquals("https://" + route + "/xmlrpc.php", prefs.getString("xmlrpc_server_url", null));
		assertEquals(1, lc.getProxyConfigList().length);
		assertEquals("<sip:" + route + ";transport=tls>", lc.getProxyConfigList()[0].getProxy());
	}

	/** Builds Home and waits until the answer to its country lookup has been applied. */
	private Home startHome() {
		// Removed first so the wait only passes once this Home's own lookup has saved the URL
		// again.
		prefs.edit().remove("xmlrpc_server_url").commit();
		controller = Robolectric.buildActivity(Home.class).setup();
		Harness.waitFor("the country lookup", () -> prefs.contains("xmlrpc_server_url"));
		return controller.get();
	}

	/** Saves the account prefs (a null password leaves that account out) and returns from Settings. */
	private void applyAccounts(Home home, Intent settings, String indoorPassword, String outdoorPassword) {
		// Putting null removes the key, so a null password also drops that account's identity.
		prefs.edit().putString("indoor_identity", indoorPassword == null ? null : INDOOR).putString("indoor_password", indoorPassword)
				.putString("outdoor_identity", outdoorPassword == null ? null : OUTDOOR).putString("outdoor_password", outdoorPassword).commit();
		shadowOf(home).receiveResult(settings, Activity.RESULT_OK, null);
		// Runs what the returned result posts before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertIcons(Home home, int icon, int status) {
		// Compares the resource each image was loaded from, not the drawable objects.
		assertEquals(icon, shadowOf(((ImageView) home.findViewById(R.id.registration_icon)).getDrawable()).getCreatedFromResId());
		assertEquals(status, shadowOf(((ImageView) home.findViewById(R.id.registration_status)).getDrawable()).getCreatedFromResId());
	}

	private void connectTo(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("\"" + ssid + "\"");
		// The shadow WifiManager returns this info to Home as the current connection.
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}
}
