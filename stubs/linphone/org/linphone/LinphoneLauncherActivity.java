/* Stand-in for the SIP library's launcher activity: starts the service and waits for it to be ready. */
package org.linphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class LinphoneLauncherActivity extends Activity {
	private static final long POLL_MS = 30;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Runnable mWaitForService = new Runnable() {
		public void run() {
			if (LinphoneService.isReady()) {
				onServiceReady();
			} else {
				mHandler.postDelayed(this, POLL_MS);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (LinphoneService.isReady()) {
			onServiceReady();
		} else {
			startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
			mHandler.postDelayed(mWaitForService, POLL_MS);
		}
	}

	// Called once the service is ready.
	protected void onServiceReady() {
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(mWaitForService);
		super.onDestroy();
	}
}
