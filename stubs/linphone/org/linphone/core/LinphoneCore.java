/* Stand-in for the SIP library's core: keeps accounts and calls in memory; no network. */
package org.linphone.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LinphoneCore {
	public enum RegistrationState {
		RegistrationNone,
		RegistrationProgress,
		RegistrationOk,
		RegistrationCleared,
		RegistrationFailed
	}

	// Copy-on-write lists: listeners told about a change may add or remove listeners, calls or
	// accounts while the list is being walked.
	private final List<LinphoneCoreListenerBase> listeners = new CopyOnWriteArrayList<LinphoneCoreListenerBase>();
	private final List<LinphoneProxyConfig> proxyConfigs = new CopyOnWriteArrayList<LinphoneProxyConfig>();
	private final List<LinphoneCall> calls = new CopyOnWriteArrayList<LinphoneCall>();
	private final File configFile;
	private volatile LinphoneProxyConfig defaultProxyConfig;
	private volatile boolean micMuted;
	private volatile boolean speakerEnabled;
	private volatile Object videoWindow;
	private volatile String userAgent;
	private final StringBuffer sentDtmfs = new StringBuffer();

	public LinphoneCore(File configFile) {
		this.configFile = configFile;
	}

	public void addListener(LinphoneCoreListenerBase listener) {
		if (listener != null) listeners.add(listener);
	}

	public void removeListener(LinphoneCoreListenerBase listener) {
		listeners.remove(listener);
	}

	// Read from the file on each call, so a file written later is seen.
	public LpConfig getConfig() {
		return new LpConfig(configFile);
	}

	/* Accounts */

	// Forgets the passwords of the accounts kept.
	public void clearAuthInfos() {
		for (LinphoneProxyConfig cfg : proxyConfigs) {
			cfg.setPassword(null);
		}
	}

	public void clearProxyConfigs() {
		List<LinphoneProxyConfig> removed = new ArrayList<LinphoneProxyConfig>(proxyConfigs);
		proxyConfigs.clear();
		defaultProxyConfig = null;
		for (LinphoneProxyConfig cfg : removed) {
			cfg.setState(RegistrationState.RegistrationCleared);
			tellRegistration(cfg, "Registration cleared");
		}
	}

	// Adds the account at the end of the list and registers it.
	public void addProxyConfig(LinphoneProxyConfig cfg) {
		proxyConfigs.add(cfg);
		// Listeners hear the registration result before this returns, unlike the library, which
		// registers over the network and reports the result later.
		register(cfg);
	}

	public LinphoneProxyConfig[] getProxyConfigList() {
		return proxyConfigs.toArray(new LinphoneProxyConfig[0]);
	}

	public void setDefaultProxyConfig(LinphoneProxyConfig cfg) {
		defaultProxyConfig = cfg;
	}

	public LinphoneProxyConfig getDefaultProxyConfig() {
		return defaultProxyConfig;
	}

	public void refreshRegisters() {
		for (LinphoneProxyConfig cfg : proxyConfigs) {
			register(cfg);
		}
	}

	// Ok when username, domain and password are all non-empty, else Failed.
	private void register(LinphoneProxyConfig cfg) {
		if (isSet(cfg.getUsername()) && isSet(cfg.getDomain()) && isSet(cfg.getPassword())) {
			cfg.setState(RegistrationState.RegistrationOk);
			tellRegistration(cfg, "Registration successful");
		} else {
			cfg.setState(RegistrationState.RegistrationFailed);
			tellRegistration(cfg, "Registration failed");
		}
	}

	private static boolean isSet(String s) {
		return s != null && s.length() > 0;
	}

	private void tellRegistration(LinphoneProxyConfig cfg, String message) {
		RegistrationState state = cfg.getState();
		for (LinphoneCoreListenerBase l : listeners) {
			l.registrationState(this, cfg, state, message);
		}
	}

	/* Calls */

	public LinphoneCall[] getCalls() {
		return calls.toArray(new LinphoneCall[0]);
	}

	public int getCallsNb() {
		return calls.size();
	}

	// The first call that is going out or in progress, or null.
	public LinphoneCall getCurrentCall() {
		for (LinphoneCall call : calls) {
			LinphoneCall.State s = call.getState();
			if (s == LinphoneCall.State.OutgoingProgress || s == LinphoneCall.State.Connected
					|| s == LinphoneCall.State.StreamsRunning) {
				return call;
			}
		}
		return null;
	}

	// Starts an outgoing call to the given address.
	public LinphoneCall invite(String address) {
		LinphoneCall call = new LinphoneCall(new LinphoneAddress(address));
		calls.add(call);
		changeCallState(call, LinphoneCall.State.OutgoingProgress, "Outgoing call in progress");
		return call;
	}

	public void acceptCall(LinphoneCall call) throws LinphoneCoreException {
		if (call == null || !calls.contains(call)
				|| (call.getState() != LinphoneCall.State.IncomingReceived
					&& call.getState() != LinphoneCall.State.CallIncomingEarlyMedia)) {
			throw new LinphoneCoreException("No incoming call to accept");
		}
		// Both states reach the listeners before this returns, unlike the library, which reports
		// them later as the call progresses.
		changeCallState(call, LinphoneCall.State.Connected, "Connected");
		changeCallState(call, LinphoneCall.State.StreamsRunning, "Streams running");
	}

	public boolean acceptEarlyMedia(LinphoneCall call) {
		if (call == null || !calls.contains(call) || call.getState() != LinphoneCall.State.IncomingReceived) {
			return false;
		}
		changeCallState(call, LinphoneCall.State.CallIncomingEarlyMedia, "Incoming call early media");
		return true;
	}

	// Ends the call: it is removed first, then CallEnd and CallReleased are told.
	public void terminateCall(LinphoneCall call) {
		if (call == null || !calls.contains(call)) return;
		calls.remove(call);
		changeCallState(call, LinphoneCall.State.CallEnd, "Call ended");
		changeCallState(call, LinphoneCall.State.CallReleased, "Call released");
	}

	private void changeCallState(LinphoneCall call, LinphoneCall.State state, String message) {
		call.setState(state);
		for (LinphoneCoreListenerBase l : listeners) {
			l.callState(this, call, state, message);
		}
	}

	/* Media */

	public void muteMic(boolean muted) {
		micMuted = muted;
	}

	public boolean isMicMuted() {
		return micMuted;
	}

	public void enableSpeaker(boolean enabled) {
		speakerEnabled = enabled;
	}

	public boolean isSpeakerEnabled() {
		return speakerEnabled;
	}

	public void sendDtmf(char digit) {
		// This only records the digit, even with no call, unlike the library, which sends it
		// within the current call.
		sentDtmfs.append(digit);
	}

	public void setVideoWindow(Object window) {
		videoWindow = window;
	}

	public void setUserAgent(String name, String version) {
		userAgent = name + "/" + version;
	}

	/* For tests and the start only: no network peer exists. */

	// A new call from the remote address, in IncomingReceived.
	public LinphoneCall simulateIncomingCall(String remoteAddress) {
		LinphoneCall call = new LinphoneCall(new LinphoneAddress(remoteAddress));
		calls.add(call);
		changeCallState(call, LinphoneCall.State.IncomingReceived, "Incoming call");
		return call;
	}

	// Puts the call in the state as the remote side would; CallEnd, CallReleased and Error
	// remove it before the listeners are told.
	public void simulateCallState(LinphoneCall call, LinphoneCall.State state) {
		if (call == null) return;
		if (state == LinphoneCall.State.CallEnd || state == LinphoneCall.State.CallReleased
				|| state == LinphoneCall.State.Error) {
			calls.remove(call);
		}
		changeCallState(call, state, "Remote: " + state);
	}

	// Every digit sent, in order.
	public String getSentDtmfs() {
		return sentDtmfs.toString();
	}

	// name + "/" + version, or null if never set.
	public String getUserAgent() {
		return userAgent;
	}

	public Object getVideoWindow() {
		return videoWindow;
	}
}
