/* Stand-in for the SIP library's helpers: calls by state and the user part of an address. */
package org.linphone;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

public final class LinphoneUtils {
	private LinphoneUtils() {
	}

	public static List<LinphoneCall> getCallsInState(LinphoneCore lc, Collection<LinphoneCall.State> states) {
		List<LinphoneCall> found = new ArrayList<LinphoneCall>();
		for (LinphoneCall call : lc.getCalls()) {
			if (states.contains(call.getState())) found.add(call);
		}
		return found;
	}

	// "sip:alice@host" gives "alice".
	public static String getUsernameFromAddress(String address) {
		String s = address.startsWith("sip:") ? address.substring(4) : address;
		int at = s.indexOf('@');
		return at >= 0 ? s.substring(0, at) : s;
	}
}
