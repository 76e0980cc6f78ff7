/*
 * Runs the screen for an answered call. It binds the Linphone core's video output to a surface,
 * offers hang-up, mute and two DTMF buttons, and closes itself once no calls remain. onCreate
 * builds the video window, reads the two tone codes from default shared preferences and registers
 * a call-state listener on the core, and onDestroy releases the window and removes that listener.
 * onResume and onPause attach and detach the video window and resume or pause the GL surface in
 * step with the activity. Clicks act on the core, while touches only recolour the pressed button.
 */
package it.norbero.ipervoice;

import android.app.Activity;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.norbero.call2u.R;

import org.linphone.LinphoneManager;
import org.linphone.LinphoneUtils;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.mediastream.video.AndroidVideoWindowImpl;

public class InCall extends Activity implements View.OnClickListener, View.OnTouchListener {	
	private RelativeLayout hangUp, mute, door, gate;
	private boolean isMuted;
	private LinphoneCoreListenerBase mListener;
	private SurfaceView mVideoView;
	private AndroidVideoWindowImpl androidVideoWindowImpl;
	/**
	 * Only the first character of each stored code is kept; null means that button sends no tone.
	 */
	private Character doorDtmf;
	private Character gateDtmf;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps the screen awake and lets the call show above the lock screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		setContentView(R.layout.call);
	
		this.isMuted = false;
			
		mVideoView = (SurfaceView) findViewById(R.id.videoSurface);
        androidVideoWindowImpl = new AndroidVideoWindowImpl(mVideoView, null);
        
		// The core is given the window only once its rendering surface exists, and the core's
		// video window is cleared again when that surface is destroyed.
		androidVideoWindowImpl.setListener(new AndroidVideoWindowImpl.VideoWindowListener() {
		
			@Override
			public void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {
				LinphoneManager.getLc().setVideoWindow(vw);
				mVideoView = surface;
			}

			@Override
			public void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw) {
				// Uses the null-returning getter because the surface can be destroyed after the
				// manager is gone.
				LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
				if (lc != null) {
					lc.setVideoWindow(null);
				}
			}
			
			public void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface) {	}
			public void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw) {	}

		});
        
        androidVideoWindowImpl.init();
       	
        // Changing colors when hoovering
        this.hangUp = (RelativeLayout)findViewById(R.id.hangUp);
        this.hangUp.setOnClickListener(this);
        this.hangUp.setOnTouchListener(this);
        this.door = (RelativeLayout)findViewById(R.id.door);
        this.door.setOnClickListener(this);
        this.door.setOnTouchListener(this);
        this.gate = (RelativeLayout)findViewById(R.id.gate);
        this.gate.setOnClickListener(this);
        this.gate.setOnTouchListener(this);
        this.mute = (RelativeLayout)findViewById(R.id.mute);
        this.mute.setOnClickListener(this);
        this.mute.setOnTouchListener(this);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String doorCode = prefs.getString(getString(R.string.door_code_key), null);
        String gateCode = prefs.getString(getString(R.string.gate_code_key), null);
        
        // A missing or empty preference disables the tone; for example a stored code "12" sends
        // only '1'.
        if (doorCode == null || doorCode.length() == 0) this.doorDtmf = null;
        else this.doorDtmf = doorCode.charAt(0);
        
        if (gateCode == null || gateCode.length() == 0) this.gateDtmf = null;
        else this.gateDtmf = gateCode.charAt(0);
        
        // Listener for call state
        mListener = new LinphoneCoreListenerBase() {
			@Override
			public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
				// Any state change that leaves zero calls closes this screen, whatever state was
				// reported.
				if (LinphoneManager.getLc().getCallsNb() == 0) {
					finish();
				} else {
					// While other calls remain, a call that becomes paused is ended rather than
					// kept on hold.
					if (state == LinphoneCall.State.Paused && call != null) {
						LinphoneManager.getLc().terminateCall(call); // Terminate a paused call
					}
				}
			}
        };
        
        // Set the call state listener
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if(lc != null) {
			lc.addListener(mListener);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Attaching here and detaching in onPause both synchronize on the window object.
		if (androidVideoWindowImpl != null) {
			synchronized(androidVideoWindowImpl) {
				LinphoneManager.getLc().setVideoWindow(androidVideoWindowImpl);
			}
		}
		
		if (mVideoView != null) {
			((GLSurfaceView) mVideoView).onResume();
		}
			

		LinphoneCore lc = LinphoneManager.getLc();
		
		// Falls back to the first call in the core's list when no call is current.
		LinphoneCall call = lc.getCurrentCall();
		if (call == null && lc.getCallsNb() > 0) call = lc.getCalls()[0];
		if (call != null) {
			TextView callerName = (TextView)findViewById(R.id.callerName);
			LinphoneAddress addr = call.getRemoteAddress();
			String displayName = addr.getDisplayName();
			// Without a display name, the user part taken from the full address string is shown
			// instead.
			if(displayName == null){
				displayName = LinphoneUtils.getUsernameFromAddress(addr.toString());
			}
			callerName.setText(displayName);
		}
		
		
		// The button is rebuilt from the core's microphone state, not from the field's earlier
		// value.
		this.isMuted = lc.isMicMuted();
		((ImageView) findViewById(R.id.muteIcon)).setImageResource(this.isMuted? R.drawable.unmute : R.drawable.mute);
		
		// Muted means an orange background with white text; unmuted means a white background with
		// orange text.
		if (this.isMuted) {
			this.mute.setBackgroundColor(getResources().getColor(R.color.orange));	
        } else {
        	this.mute.setBackgroundColor(getResources().getColor(R.color.white));
        }
		TextView muteText = (TextView) findViewById(R.id.muteText);
		if (muteText != null) {
			muteText.setTextColor(this.isMuted? getResources().getColor(R.color.white) : getResources().getColor(R.color.orange));
		}
		
		// The loudspeaker is switched on on every resume.
		LinphoneManager.getLc().enableSpeaker(true); 
	}
	
	@Override
	public void onPause() {
		// Detaching before super.onPause mirrors onResume, which attaches after super.onResume.
		if (androidVideoWindowImpl != null) {
			synchronized(androidVideoWindowImpl) {
				LinphoneManager.getLc().setVideoWindow(null);
			}
		}

		if (mVideoView != null) {
			((GLSurfaceView) mVideoView).onPause();
		}
		
		super.onPause();
	}
	
	@Override
	public void onDestroy() {
		// Remove setting the video rendering view
		if (mVideoView != null) {
			mVideoView = null;
		}

		if (this.androidVideoWindowImpl != null) {
			this.androidVideoWindowImpl.release();
			// Dropping the released window makes later null checks skip it.
			this.androidVideoWindowImpl = null;
		}
		
		// Remove the listener
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) {
	    	// Once removed, callState can no longer call finish on this destroyed activity.
	    	lc.removeListener(mListener);
	    }
		
		super.onDestroy();
	}
	
	@Override
	public void onClick(View view) {
		
		// May be null once the manager is destroyed; each branch checks it, and hang-up still
		// closes the screen without a core.
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		
		switch(view.getId()) {
		
		case R.id.mute:
			
			// Toggle mute
			this.isMuted = !this.isMuted;
			if (lc != null) {
				lc.muteMic(this.isMuted);
			}
			
			((ImageView) findViewById(R.id.muteIcon)).setImageResource(this.isMuted? R.drawable.unmute : R.drawable.mute);
			
			if (this.isMuted) {
				this.mute.setBackgroundColor(getResources().getColor(R.color.orange));
			} else {
				this.mute.setBackgroundColor(getResources().getColor(R.color.white));
			}
			
			TextView muteText = (TextView) findViewById(R.id.muteText);
			if (muteText != null) {
				muteText.setTextColor(this.isMuted? getResources().getColor(R.color.white) : getResources().getColor(R.color.orange));
			}
			break;
			
		case R.id.gate:
		
			// Nothing is sent when the core is gone or no gate code is configured.
			if (lc != null && this.gateDtmf != null) {
				lc.sendDtmf(this.gateDtmf);
			}
			break;
		
		case R.id.hangUp:
			
			if (lc != null && lc.getCallsNb() > 0) {
				// Only the current call is terminated, even if several calls exist.
				LinphoneCall call = lc.getCurrentCall();
				lc.terminateCall(call);
			}
			
			// The screen closes whether or not a call was ended.
			finish();
			break;
			
		case R.id.door:
			
			if (lc != null && this.doorDtmf != null) {
				lc.sendDtmf(this.doorDtmf);
			}
			break;
		}
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN: //Highlights the pressed button
			// Mute has no case here, so its background keeps showing the mute state.
			switch(view.getId()) {
				case R.id.gate:
					this.gate.setBackgroundColor(getResources().getColor(R.color.blue));
					break;
				case R.id.hangUp:
					this.hangUp.setBackgroundColor(getResources().getColor(R.color.red));
					break;
				case R.id.door:
					this.door.setBackgroundColor(getResources().getColor(R.color.green));
					break;
			}
			break;
			
		case MotionEvent.ACTION_UP: //Turns the buttons back to normal
			// Restores white on release.
			switch(view.getId()) {
				case R.id.gate:
					this.gate.setBackgroundColor(getResources().getColor(R.color.white));
					break;
				case R.id.hangUp:
					this.hangUp.setBackgroundColor(getResources().getColor(R.color.white));
					break;
				case R.id.door:
					this.door.setBackgroundColor(getResources().getColor(R.color.white));
					break;
			}
		}
		
		// Returning false lets the click listener still receive the tap.
		return false;
	}
	
	@Override
	public void onBackPressed() {
		// Do nothing
	}
}
