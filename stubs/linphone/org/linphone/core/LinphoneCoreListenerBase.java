/* Stand-in for the SIP library's core listener: empty callbacks to override. */
package org.linphone.core;

public class LinphoneCoreListenerBase {
	public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
	}

	public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message) {
	}
}
