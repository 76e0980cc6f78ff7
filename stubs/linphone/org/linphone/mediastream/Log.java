/* Stand-in for the SIP library's logger: joins its arguments and writes them to android.util.Log. */
package org.linphone.mediastream;

public final class Log {
	private static final String TAG = "SipCore";

	private Log() {
	}

	public static void e(Object... objects) {
		android.util.Log.e(TAG, join(objects));
	}

	public static void d(Object... objects) {
		android.util.Log.d(TAG, join(objects));
	}

	private static String join(Object... objects) {
		StringBuilder sb = new StringBuilder();
		if (objects != null) {
			for (Object o : objects) {
				sb.append(o);
			}
		}
		return sb.toString();
	}
}
