/* Stand-in for the SIP library's manager: owns the core (config from <filesDir>/.linphonerc); made and destroyed by the service. */
package org.linphone;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.linphone.core.LinphoneCore;

public class LinphoneManager {
	private static LinphoneManager instance;

	private final Context context;
	private final LinphoneCore lc;

	private LinphoneManager(Context context) {
		this.context = context;
		this.lc = new LinphoneCore(new File(context.getFilesDir(), ".linphonerc"));
	}

	// Makes the manager and its core once; later calls return the same one.
	public static synchronized LinphoneManager create(Context context) {
		if (instance == null) instance = new LinphoneManager(context);
		return instance;
	}

	public static synchronized void destroy() {
		instance = null;
	}

	public static synchronized LinphoneManager getInstance() {
		if (instance == null) throw new IllegalStateException("Manager not created or destroyed");
		return instance;
	}

	public static LinphoneCore getLc() {
		return getInstance().lc;
	}

	public static synchronized LinphoneCore getLcIfManagerNotDestroyedOrNull() {
		return instance == null ? null : instance.lc;
	}

	// Copies the raw resource to path unless a file is already there.
	public void copyIfNotExist(int rawId, String path) throws IOException {
		File target = new File(path);
		if (target.exists()) return;
		try (InputStream in = context.getResources().openRawResource(rawId);
				OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		}
	}

	// Calls "to" ("sip:" is added if missing); a display name is put in front when given.
	public void newOutgoingCall(String to, String displayName) {
		String uri = to.startsWith("sip:") ? to : "sip:" + to;
		String address = displayName == null ? uri : "\"" + displayName + "\" <" + uri + ">";
		lc.invite(address);
	}
}
