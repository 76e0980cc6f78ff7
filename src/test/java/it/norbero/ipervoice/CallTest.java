/*
 * Robolectric tests of the incoming call and in-call screens, run against the simulated core that
 * Harness.start returns. Each test starts the harness and Home, makes the core report a call, and
 * opens the screen the app started by reading the queue of started intents. It then acts on the
 * screen's views as a user would. The asserts read call states and the number of calls from the
 * core, and check whether the screen is finishing.
 */
package it.norbero.ipervoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.norbero.call2u.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The incoming call and in-call screens, with the rules for ending calls.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
	/**
	 * The display name in quotes followed by the SIP address; the caller name view is expected to
	 * show only the quoted name, while a bare address shows its user part, such as "panel".
	 */
	private static final String DOOR_PANEL = "\"Door panel\" <sip:panel@sip.intercom.example>";
	/**
	 * A new core for each test, taken from Harness.start in setUp.
	 */
	private LinphoneCore lc;

	@Before
	public void setUp() throws Exception {
		// Must come before Home is built, since it writes the config with server_url and creates
		// the service that owns this core.
		lc = Harness.start();
		// setup runs create, start and resume, so Home is fully started before any call arrives.
		// Whatever Home starts on the way, such as the Wizard when no account is saved, stays in
		// the started queue, and openStarted skips it.
		Robolectric.buildActivity(Home.class).setup();
	}

	@After
	public void tearDown() {
		// Destroys the service and shuts the server down, so the next test starts from new ones.
		Harness.stop();
	}

	/** Opens the next screen of the given type that the app started, skipping the others. */
	private static <T extends Activity> T openStarted(Class<T> type) throws Exception {
		// Intents are taken from the queue in the order they were started. Ones of another type
		// are discarded for good, so a later call only sees intents started after the match.
		Intent intent;
		while ((intent = Harness.nextStarted()) != null) {
			if (intent.getComponent().getClassName().equals(type.getName())) {
				return Harness.open(intent);
			}
		}
		// Reached once the queue is empty without a match.
		throw new AssertionError(type.getSimpleName() + " was not started");
	}

	/** Drags the slider from one point to another and lets it draw, as a finger would. */
	static void drag(View slider, float fromX, float fromY, float toX, float toY, boolean release) {
		// All three events share the down time t, so they form one gesture; the move is timed 50
		// ms after the down and the up 100 ms after it.
		long t = SystemClock.uptimeMillis();
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
		// With release false no ACTION_UP is sent, and the tests still expect the accept and
		// reject sliders to act, so they act on the move alone.
		if (release) {
			slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
		}
		// Drawing onto a bitmap the slider's own size runs its draw pass as a frame would; the
		// slider needs a nonzero width and height, or createBitmap throws.
		slider.draw(new Canvas(Bitmap.createBitmap(slider.getWidth(), slider.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void incomingCallIsShownAndAnsweredBySliding() throws Exception {
		LinphoneCall call = lc.simulateIncomingCall(DOOR_PANEL);
		IncomingCall incoming = openStarted(IncomingCall.class);
		assertEquals("Door panel", ((TextView) incoming.findViewById(R.id.callerName)).getText().toString());

		// The camera view starts early media and shows the video in its place.
		incoming.findViewById(R.id.viewCamera).performClick();
		assertEquals(LinphoneCall.State.CallIncomingEarlyMedia, call.getState());
		assertEquals(View.GONE, incoming.findViewById(R.id.viewCamera).getVisibility());
		assertEquals(View.VISIBLE, incoming.findViewById(R.id.videoSurface).getVisibility());

		View accept = incoming.findViewById(R.id.accept);
		// Left to right along the bottom, 10 px in from each edge; for a 300×100 view, that is
		// from (10, 90) to (290, 90).
		drag(accept, 10, accept.getHeight() - 10, accept.getWidth() - 10, accept.getHeight() - 10, false);
		// Accepting is expected to run the call to StreamsRunning, close the incoming screen and
		// start InCall.
		assertEquals(LinphoneCall.State.StreamsRunning, call.getState());
		assertTrue(incoming.isFinishing());
		assertNotNull(openStarted(InCall.class));
	}

	@Test
	public void incomingCallClosesWhenRejectedOrEndedByTheCaller() throws Exception {
		LinphoneCall first = lc.simulateIncomingCall(DOOR_PANEL);
		IncomingCall incoming = openStarted(IncomingCall.class);
		View reject = incoming.findViewById(R.id.reject);
		// Reject is dragged the other way, from right to left.
		drag(reject, reject.getWidth() - 10, reject.getHeight() - 10, 10, reject.getHeight() - 10, false);
		// The rejected call is expected to have left the core and been released.
		assertEquals(0, lc.getCallsNb());
		assertEquals(LinphoneCall.State.CallReleased, first.getState());
		assertTrue(incoming.isFinishing());

		LinphoneCall second = lc.simulateIncomingCall(DOOR_PANEL);
		incoming = openStarted(IncomingCall.class);
		// The caller hangs up with no tap on the screen; the screen must still close.
		lc.simulateCallState(second, LinphoneCall.State.CallEnd);
		assertTrue(incoming.isFinishing());
	}

	@Test
	public void inCallMutesOpensDoorAndGateAndHangsUp() throws Exception {
		// Two characters per code, so the sent tones show how much of each code goes out.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("door_code", "12").putString("gate_code", "9#").commit();
		LinphoneCall call = lc.simulateIncomingCall("sip:panel@sip.intercom.example");
		// Accepted on the core directly, without going through the incoming screen.
		lc.acceptCall(call);
		InCall inCall = openStarted(InCall.class);
		assertEquals("panel", ((TextView) inCall.findViewById(R.id.callerName)).getText().toString());

		View mute = inCall.findViewById(R.id.mute);
		mute.performClick();
		assertTrue(lc.isMicMuted());
		// getCreatedFromResId tells which drawable resource the icon was loaded from; while muted,
		// the icon is unmute.
		assertEquals(R.drawable.unmute, shadowOf(((ImageView) inCall.findViewById(R.id.muteIcon)).getDrawable()).getCreatedFromResId());
		// While muted, the background is orange and the label is white.
		assertEquals(inCall.getColor(R.color.orange), ((ColorDrawable) mute.getBackground()).getColor());
		assertEquals(inCall.getColor(R.color.white), ((TextView) inCall.findViewById(R.id.muteText)).getCurrentTextColor());
		mute.performClick();
		assertFalse(lc.isMicMuted());
		assertEquals(R.drawable.mute, shadowOf(((ImageView) inCall.findViewById(R.id.muteIcon)).getDrawable()).getCreatedFromResId());
		// After unmuting, the background goes back to white.
		assertEquals(inCall.getColor(R.color.white), ((ColorDrawable) mute.getBackground()).getColor());

		// Only the first character of each code is sent.
		inCall.findViewById(R.id.door).performClick();
		inCall.findViewById(R.id.gate).performClick();
		// From "12" and "9#", '1' then '9' are sent, in click order.
		assertEquals("19", lc.getSentDtmfs());

		inCall.findViewById(R.id.hangUp).performClick();
		assertEquals(0, lc.getCallsNb());
		assertTrue(inCall.isFinishing());
	}

	@Test
	public void inCallEndsAPausedCallAndClosesWithNoCallLeft() throws Exception {
		LinphoneCall running = lc.simulateIncomingCall(DOOR_PANEL);
		lc.acceptCall(running);
		InCall inCall = openStarted(InCall.class);

		LinphoneCall other = lc.simulateIncomingCall("sip:gate@sip.intercom.example");
		// A second call that goes to Paused is expected to be ended and released, leaving only the
		// running call, with InCall still open.
		lc.simulateCallState(other, LinphoneCall.State.Paused);
		assertEquals(LinphoneCall.State.CallReleased, other.getState());
		assertEquals(1, lc.getCallsNb());
		assertFalse(inCall.isFinishing());

		lc.simulateCallState(running, LinphoneCall.State.CallEnd);
		// Once the last call ends, InCall closes and the core has no current call.
		assertTrue(inCall.isFinishing());
		assertNull(lc.getCurrentCall());
	}
}
