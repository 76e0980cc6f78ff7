/*
 * Shows a ringing call over the lock screen and lets the user answer or decline it with two
 * sliders, or preview the caller's video as early media. onResume looks up the first call in an
 * incoming state, stores it in mCall and registers the call-state listener; onPause removes that
 * listener and detaches video. Answering accepts mCall and opens InCall, declining terminates it,
 * and either way this screen closes. The listener also closes the screen when the call ends, is
 * released or fails.
 */
package it.norbero.ipervoice;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.norbero.call2u.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneUtils;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;

public class IncomingCall extends Activity {

	/**
	 * The ringing call found in onResume; null means there is nothing to answer.
	 */
	private LinphoneCall mCall;
	private LinearLayout mViewCamera;
	private LinphoneCoreListenerBase mListener;
	private SurfaceView mVideoView;
	private AndroidVideoWindowImpl androidVideoWindowImpl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		setContentView(R.layout.incoming);
		
		// To show in front of locked screen
		int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		
		// Lights the screen and lifts the keyguard so the sliders can be reached without unlocking
		// first.
		getWindow().addFlags(flags);

		mVideoView = (SurfaceView) findViewById(R.id.videoSurface);
		androidVideoWindowImpl = new AndroidVideoWindowImpl(mVideoView, null);
		androidVideoWindowImpl.setListener(new AndroidVideoWindowImpl.VideoWindowListener() {

			@Override
			public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
				LinphoneManager.getLc().setVideoWindow(vw);
				mVideoView = surface;
			}

			@Override
			public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) {
				LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
				if (lc != null) lc.setVideoWindow(null);
			}

			public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw,
					SurfaceView surface) 
			{
			}

			public void onVideoPreviewSurfaceDestroyed(
					AndroidVideoWindowImpl vw) {
			}
		});
		androidVideoWindowImpl.init();

		Slider accept = (Slider) findViewById(R.id.accept);
		accept.setOnTriggerListener(new SliderTriggered() {

			@Override
			public void onHandleTriggered() {
				LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
				// Accepting is skipped when no calls remain, but InCall is still started.
				if (lc != null && lc.getCallsNb() > 0) {
					try {
						lc.acceptCall(mCall);
					} catch (LinphoneCoreException e) {
						e.printStackTrace();
					}
				}
				finish();
				startActivity(new Intent().setClass(IncomingCall.this, InCall.class));	
			}
		});

		Slider reject = (Slider) findViewById(R.id.reject);
		reject.setOnTriggerListener(new SliderTriggered() {

			@Override
			public void onHandleTriggered() {
				LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
				if (lc != null && lc.getCallsNb() > 0) {
					// Declining ends the specific ringing call held in mCall, not whichever call
					// is current.
					lc.terminateCall(mCall);
				}
				finish();
			}
		});

		mListener = new LinphoneCoreListenerBase() {
			@Override
			public void callState(LinphoneCore lc, LinphoneCall call,
					LinphoneCall.State state, String message) {
				// Any terminal state closes the screen; the checks below still run for the same
				// event.
				if (LinphoneCall.State.CallEnd == state
						|| LinphoneCall.State.CallReleased == state
						|| LinphoneCall.State.Error == state) {
					finish();
				}
				if (state == LinphoneCall.State.IncomingReceived) {
					// Disables video automatically show/start
					call.enableCamera(false);
				} else if (state == LinphoneCall.State.StreamsRunning) {
					// Reapplies the current speaker setting
					LinphoneManager.getLc().enableSpeaker(LinphoneManager.getLc().isSpeakerEnabled());
				}
			}
		};

		mViewCamera = (LinearLayout) findViewById(R.id.viewCamera);
		mViewCamera.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
                if (lc != null) {
                    // Same lookup as InCall: the current call, else the first listed one.
                    LinphoneCall call = lc.getCurrentCall();
                    if (call == null && lc.getCallsNb() > 0)
                        call = lc.getCalls()[0];

                    // The placeholder is hidden and the video surface shown only when early media
                    // is accepted; otherwise nothing changes.
                    if (lc.acceptEarlyMedia(call)) {
                        mViewCamera.setVisibility(View.GONE);
                        mVideoView.setVisibility(View.VISIBLE);
                    }
                }
			}
		});

		// super.onCreate runs last, after the layout, video window and listeners are set up.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// finish() if no call to accept; a call kept from an earlier resume is looked up again.
		mCall = null;
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		// The listener is added only when calls exist, while onPause removes it in every case.
		if (lc != null && lc.getCallsNb() > 0) {
			lc.addListener(mListener);

			// Only calls still ringing count, so an already answered call leaves mCall null and
			// closes the screen.
			Collection<LinphoneCall.State> incoming = new ArrayList<LinphoneCall.State>();
			incoming.add(LinphoneCall.State.IncomingReceived);
			incoming.add(LinphoneCall.State.CallIncomingEarlyMedia);
			List<LinphoneCall> calls = LinphoneUtils.getCallsInState(lc, incoming);
			if (calls.size() > 0) {
				// With several ringing calls, the first in the core's list is chosen.
				mCall = calls.get(0);
			}
		} else if (lc != null && lc.getCallsNb() == 0) {
			// With a core but no calls, Home is opened and this screen then finishes below.
			startActivity(new Intent().setClass(this, Home.class));
		}

		if (mCall == null) {
			finish();
		} else {
			TextView callerName = (TextView) findViewById(R.id.callerName);
			LinphoneAddress addr = mCall.getRemoteAddress();
			String displayName = addr.getDisplayName();
			if (displayName == null) displayName = LinphoneUtils.getUsernameFromAddress(addr.toString());
			callerName.setText(displayName);
			

			// Video is resumed and attached only when there is a call to show.
			if (mVideoView != null) ((GLSurfaceView) mVideoView).onResume();
			
			if (androidVideoWindowImpl != null) {
				synchronized (androidVideoWindowImpl) {
					LinphoneManager.getLc().setVideoWindow(androidVideoWindowImpl);
				}
			}
		}
	}

	@Override
	public void onPause() {
		if (this.androidVideoWindowImpl != null) {
			synchronized(this.androidVideoWindowImpl) {
				// getLc is only reached while the manager has not been destroyed.
				if(LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) LinphoneManager.getLc().setVideoWindow(null);
			}
		}

		if (mVideoView != null) ((GLSurfaceView) mVideoView).onPause();
		super.onPause();

		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		// Pairs with the add in onResume, so the listener is active only between resume and pause.
		if (lc != null) lc.removeListener(mListener);
	}

	@Override
	public void onDestroy() {
		if (mVideoView != null) mVideoView = null;
		// The video window is released here rather than in onPause, so it survives pause and
		// resume.
		if (this.androidVideoWindowImpl != null) {
			this.androidVideoWindowImpl.release();
			this.androidVideoWindowImpl = null;
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Do nothing
	}
}
