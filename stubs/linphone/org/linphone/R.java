/* Stand-in for the SIP library's resource ids: only the two strings the app uses, same values as the app's R. */
package org.linphone;

public final class R {
	public static final class string {
		public static final int error=0x7f0800c7;
		public static final int domain=0x7f0800c2;
	}
}
