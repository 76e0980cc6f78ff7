package it.norbero.ipervoice;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import provider.AccountServer;

/**
 * What the tests and the start share: the account server replacement, the core config pointing at
 * it, the service, and waiting for answers that arrive on other threads.
 */
public class Harness {
	public static AccountServer server;
	private static ServiceController<LinphoneService> service;

	/** Starts the server, writes the core config and creates the service, as the host would. */
	public static LinphoneCore start(String... configLines) throws IOException {
		startServer(configLines);
		// The wizard screens take the URL that Home saves once the server has answered.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("xmlrpc_server_url", server.getUrl()).commit();
		// Created only, not started; the core it builds reads the config written above, so
		// startServer must run first.
		service = Robolectric.buildService(LinphoneService.class).create();
		return LinphoneManager.getLc();
	}

	/** Starts the server and writes the core config whose server_url points at it. */
	public static void startServer(String... configLines) throws IOException {
		server = new AccountServer();
		server.start();
		Application app = RuntimeEnvironment.getApplication();
		// .linphonerc in the files directory is the core config; it is rewritten for every test.
		try (FileWriter w = new FileWriter(new File(app.getFilesDir(), ".linphonerc"))) {
			w.write("[in-app-purchase]\nserver_url=" + server.getUrl() + "\n");
			// Extra lines come after the [in-app-purchase] section, so a test can add keys there
			// or open new sections.
			for (String line : configLines) {
				w.write(line + "\n");
			}
		}
	}

	public static void stop() {
		// Tests that only started the server have no service to destroy.
		if (service != null) {
			service.destroy();
			service = null;
		}
		server.shutdown();
	}

	/** Runs the main looper, moving its clock, until the condition holds or ten seconds pass. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// A wall-clock deadline, because the answers come from real threads, not the looper.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Moves the looper's clock 50 ms each round so that delayed posts also run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				// Gives the server and client threads time to progress between rounds.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early, and it is then reported as a timeout.
				break;
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Creates, starts and resumes the activity that the app asked for with the intent. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
		// The cast holds only if the caller asks for the type the intent names.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The next activity the app started, or null. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
