/*
 * Drives start-up under Robolectric. The first test builds Launcher, checks it asked for
 * LinphoneService and creates that service from the same intent. It then advances the main
 * looper's clock in steps to show that Home starts exactly one second after the first poll, and
 * that an incoming call on the core starts Home again in a new task. The second test opens Home
 * while no core exists and shows that clicking the status view leads to Wizard. Each test starts
 * the account server first; tearDown destroys any service built and shuts the server down.
 */
package it.norbero.ipervoice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import it.norbero.call2u.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/** Start-up, from Launcher with no service running to Home. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	/**
	 * Set only by the first test, so tearDown can destroy it; the second test leaves it null.
	 */
	private ServiceController<LinphoneService> service;

	@Before
	public void setUp() throws Exception {
		Harness.startServer();
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
		Harness.server.shutdown();
	}

	@Test
	public void startsServicePreparesCoreAndOpensHomeAfterOneSecond() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		// The intent Launcher passed to startService. Creating the service from this same intent
		// gives it exactly what Launcher asked for.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LinphoneService.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(LinphoneService.class, started).create();
		// The launcher polls every 30 ms; Home is due one second after the service is seen ready.
		idle(30);
		// By the 30 ms poll the raw resource must already sit in the files directory as empty.wav,
		// byte for byte.
		try (InputStream raw = app.getResources().openRawResource(R.raw.empty)) {
			assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(new File(app.getFilesDir(), "empty.wav").toPath()));
		}
		assertEquals("Ipervoice-Android/1.0", LinphoneManager.getLc().getUserAgent());
		// Worked timing: the service is seen at 30 ms, so Home is due at 1030 ms. At 30 + 999 =
		// 1029 ms nothing has started yet, and one more millisecond reaches it.
		idle(999);
		assertNull(Harness.nextStarted());
		assertFalse(launcher.isFinishing());
		idle(1);
		assertEquals(Home.class.getName(), Harness.nextStarted().getComponent().getClassName());
		assertTrue(launcher.isFinishing());

		// Launcher has finished by now, yet an incoming call on the core still starts Home. The
		// NEW_TASK bit is checked by masking the flags.
		LinphoneManager.getLc().simulateIncomingCall("sip:door@sip.intercom.example");
		Intent incoming = Harness.nextStarted();
		assertEquals(Home.class.getName(), incoming.getComponent().getClassName());
		assertTrue((incoming.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	/** A locale without a region, so that Home, with no core config yet, asks the built-in server nothing. */
	@Test
	@Config(qualifiers = "en")
	public void homeOpensBeforeTheServiceIsReady() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// The Wi-Fi broadcast reaches Home while LinphoneManager holds no core; Home must neither
		// finish nor stop working.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		home.findViewById(R.id.status).performClick();
		// Zero milliseconds runs only the tasks already due, without moving the clock.
		idle(0);
		assertFalse(home.isFinishing());
		assertEquals(Wizard.class.getName(), Harness.nextStarted().getComponent().getClassName());
	}

	/**
	 * Moves the paused main looper's clock forward by millis and runs every task that falls due up
	 * to then.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
