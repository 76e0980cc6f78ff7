/* Stand-in for the SIP library's service: makes the manager and opens the chosen activity on an incoming call. */
package org.linphone;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.mediastream.Log;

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

	// Takes the name as callers write it ("Home.class") and finds that activity in the manifest.
	public void setActivityToLaunchOnIncomingReceived(String name) {
		String simpleName = name.endsWith(".class") ? name.substring(0, name.length() - ".class".length()) : name;
		incomingActivity = null;
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			if (info.activities != null) {
				for (ActivityInfo a : info.activities) {
					if (a.name.equals(simpleName) || a.name.endsWith("." + simpleName)) {
						incomingActivity = a.name;
						break;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (incomingActivity == null) Log.e("No activity named ", simpleName, " in the manifest");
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
