package it.norbero.ipervoice.xmlrpc;

/**
 * Listener of NorberoXmlRpcHelper with an empty body for every callback; a caller overrides only
 * the ones it needs. Callbacks run on the client's own thread, not on the main thread.
 */
public class XmlRpcListenerBase {
	/** An answer starting with "ERROR", a server fault or a failed connection. */
	public void onError(String error) {}

	/**
	 * Gets the raw non-error answer, which may be null.
	 */
	public void onAccountCreated(String result) {}

	/**
	 * True only when the server answered exactly "OK".
	 */
	public void onAccountActivatedFetched(boolean isActivated) {}

	public void onAccountPasswordChanged(String result) {}

	public void onRecoverPasswordLinkSent(String result) {}

	public void onUsernameSent(String result) {}

	/** The expiry date as epoch milliseconds, in decimal. */
	public void onAccountExpireFetched(String result) {}

	/**
	 * True only when the server answered exactly "OK".
	 */
	public void onTrialAccountFetched(boolean isTrial) {}

	public void onAccountExpireUpdated(String result) {}

	/** The SIP server as host:port. */
	public void onSipServerAdressReceived(String result) {}
}
