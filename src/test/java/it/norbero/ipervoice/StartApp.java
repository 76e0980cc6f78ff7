/*
 * Starts the app the way a host would, with no assertions. It starts the account server and builds
 * Launcher. It then loops: it creates and starts each service the app asks for, opens each
 * activity it starts and prints the visible texts of each screen. Each quiet round advances the
 * looper 100 ms and sleeps 50 ms of real time, so 30 rounds with no new request end the loop. The
 * last activity opened is then drawn to a PNG, which needs NATIVE graphics mode to produce real
 * pixels.
 */
package it.norbero.ipervoice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: does the host's part (the account server, the core config, creating what the app
 * starts, running its looper and clock), prints each screen opened and saves the last one as
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Harness.startServer();
		Application app = RuntimeEnvironment.getApplication();
		// Launcher starts as the top screen; any activity opened later replaces it as top.
		Activity top = Robolectric.buildActivity(Launcher.class).setup().get();
		print(top);

		// Runs until the app has asked for nothing new for three seconds.
		for (int quiet = 0; quiet < 30; quiet++) {
			Intent intent;
			// Drains every queued service request; create() is followed by startCommand with flags
			// 0 and start id 1. Any request resets the quiet count, so the loop runs 30 more
			// rounds.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				Robolectric.buildService(type, intent).create().startCommand(0, 1);
				System.out.println("== service " + type.getSimpleName());
				quiet = 0;
			}
			// Each activity the app starts is opened and becomes the screen that will be saved.
			while ((intent = Harness.nextStarted()) != null) {
				top = Harness.open(intent);
				print(top);
				quiet = 0;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// The real sleep gives threads on the real clock, such as server calls, time to answer
			// before the next round.
			Thread.sleep(50);
		}

		// The decor view's size is the one Robolectric laid it out at, so the bitmap matches the
		// screen.
		View root = top.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory; FileOutputStream throws if the target
		// directory is missing.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== saved target/start.png (" + top.getClass().getSimpleName() + ")");
		Harness.server.shutdown();
	}

	private static void print(Activity activity) {
		System.out.println("== screen " + activity.getClass().getSimpleName());
		printTexts(activity.getWindow().getDecorView());
	}

	private static void printTexts(View view) {
		// An invisible view is skipped along with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Any TextView subclass with text, such as a button or an edit field, is printed,
		// indented, in depth-first child order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
