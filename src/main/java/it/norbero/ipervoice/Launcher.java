/*
 * Shows a splash layout while the Linphone service starts, then configures the core and moves on
 * to Home. When the service is ready it copies a bundled sound file into app storage, names Home
 * as the activity to open on incoming calls, and sets the user agent from the package version.
 * After one second it starts Home with the launch intent's data and closes itself.
 */
package it.norbero.ipervoice;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import it.norbero.call2u.R;

import java.io.IOException;

import org.linphone.LinphoneLauncherActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneService;
import org.linphone.core.LinphoneCore;

public class Launcher extends LinphoneLauncherActivity {
	
	private Handler mHandler = new Handler();
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {    	
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.launcher);
    }
	
	@Override
    protected void onServiceReady() {
		try {
			LinphoneManager.getInstance().copyIfNotExist(R.raw.empty, getFilesDir().getAbsolutePath() + "/empty.wav");
		} catch (IOException ioe) { }
		
		LinphoneService.instance().setActivityToLaunchOnIncomingReceived(Home.class.getName());
		
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if(lc != null){
			try {
				String version = getPackageManager().getPackageInfo(getPackageName(),0).versionName;
		    	if(version == null){
		    		// Falls back to the version code when the version name is missing.
		    		version = String.valueOf(getPackageManager().getPackageInfo(getPackageName(),0).versionCode);
		    	}
				lc.setUserAgent("Ipervoice-Android",version);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		
		mHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				startActivity(new Intent()
					.setClass(Launcher.this, Home.class)
					.setData(getIntent().getData()));
				finish();
			}
		}, 1000);
	}
}
