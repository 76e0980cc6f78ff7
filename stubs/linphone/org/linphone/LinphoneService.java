/* Stand-in for the SIP library's service: makes the manager and opens the chosen activity on an incoming call. */
package org.linphone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;

public class LinphoneService extends Service {
	private static LinphoneService instance;
	private static volatile boolean ready;

	private LinphoneCoreListenerBase mListener;
	private String incomingActivity;

	public static LinphoneService instance() {
		return instance;
	}

	public static boolean isReady() {
		return ready;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LinphoneManager.create(this);
		LinphoneCore lc = LinphoneManager.getLc();

		mListener = new LinphoneCoreListenerBase() {
			@Override
			public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
				if (state == LinphoneCall.State.IncomingReceived && incomingActivity != null) {
					startActivity(new Intent()
						.setClassName(LinphoneService.this, incomingActivity)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
			}
		};
		lc.addListener(mListener);

		instance = this;
		ready = true;
	}

	// Takes the fully qualified class name of the activity to open on an incoming call.
	public void setActivityToLaunchOnIncomingReceived(String activityClassName) {
		incomingActivity = activityClassName;
	}

	@Override
	public void onDestroy() {
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) lc.removeListener(mListener);
		LinphoneManager.destroy();
		ready = false;
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
