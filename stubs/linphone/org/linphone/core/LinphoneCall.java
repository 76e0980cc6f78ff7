/* Stand-in for the SIP library's call: a remote address and a state; no media. */
package org.linphone.core;

public class LinphoneCall {
	public enum State {
		Idle,
		IncomingReceived,
		CallIncomingEarlyMedia,
		OutgoingProgress,
		Connected,
		StreamsRunning,
		Paused,
		CallEnd,
		CallReleased,
		Error
	}

	private final LinphoneAddress remoteAddress;
	private State state = State.Idle;

	LinphoneCall(LinphoneAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public State getState() {
		return state;
	}

	void setState(State state) {
		this.state = state;
	}

	public LinphoneAddress getRemoteAddress() {
		return remoteAddress;
	}

	// No camera here.
	public void enableCamera(boolean enabled) {
	}
}
