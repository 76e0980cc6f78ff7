package it.norbero.ipervoice.xmlrpc;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.function.Consumer;

import org.linphone.LinphoneManager;
import org.linphone.core.LinphoneCore;

import de.timroes.axmlrpc.XMLRPCCallback;
import de.timroes.axmlrpc.XMLRPCClient;
import de.timroes.axmlrpc.XMLRPCException;
import de.timroes.axmlrpc.XMLRPCServerException;

/**
 * Client of the provider's account server (XML-RPC over HTTPS). Every call is asynchronous and
 * every answer is a string: one starting with "ERROR" goes to the listener's onError, as do server
 * faults and failed connections; any other answer goes to the method's own callback.
 */
public class NorberoXmlRpcHelper {
	/**
	 * Used when no core is running or its config has no server_url.
	 */
	private static final String DEFAULT_SERVER_URL = "https://sip.provider.example/xmlrpc.php";

	private final String serverUrl;
	private XMLRPCClient client;

	public NorberoXmlRpcHelper(String url) {
		serverUrl = url;
		try {
			// Untyped values are strings in XML-RPC; the server writes its answers that way.
			client = new XMLRPCClient(new URL(url), XMLRPCClient.FLAGS_DEFAULT_TYPE_STRING);
		} catch (MalformedURLException e) {
			// Left null: every call then reports the bad URL to its listener.
			client = null;
		}
	}

	/** Takes the URL from the core config, [in-app-purchase] server_url. */
	public NorberoXmlRpcHelper() {
		this(serverUrlFromConfig());
	}

	private static String serverUrlFromConfig() {
		// May be null while the manager is not available; the default URL is used then.
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc == null)
			return DEFAULT_SERVER_URL;
		return lc.getConfig().getString("in-app-purchase", "server_url", DEFAULT_SERVER_URL);
	}

	public void createAccountAsync(XmlRpcListenerBase listener, String username, String email, String password) {
		call(listener, listener::onAccountCreated, "create_account", username, email, password);
	}

	public void isAccountActivatedAsync(XmlRpcListenerBase listener, String username) {
		// Only an exact "OK" means activated; any other non-error answer, null included, gives
		// false.
		call(listener, answer -> listener.onAccountActivatedFetched("OK".equals(answer)), "is_account_activated", username);
	}

	public void changeAccountHashPasswordAsync(XmlRpcListenerBase listener, String username, String oldHa1, String newHa1) {
		call(listener, listener::onAccountPasswordChanged, "change_account_hash_password", username, oldHa1, newHa1);
	}

	public void sendRecoverPasswordLinkByEmailAsync(XmlRpcListenerBase listener, String usernameOrEmail) {
		call(listener, listener::onRecoverPasswordLinkSent, "send_recover_password_link_by_email", usernameOrEmail);
	}

	public void sendUsernameByEmailAsync(XmlRpcListenerBase listener, String usernameOrEmail) {
		call(listener, listener::onUsernameSent, "send_username_by_email", usernameOrEmail);
	}

	/** The answer is the expiry date as epoch milliseconds. */
	public void getAccountExpireAsync(XmlRpcListenerBase listener, String username, String password) {
		call(listener, listener::onAccountExpireFetched, "get_account_expire", username, password);
	}

	public void isTrialAccountAsync(XmlRpcListenerBase listener, String username, String password) {
		// Same rule as activation: only "OK" gives true.
		call(listener, answer -> listener.onTrialAccountFetched("OK".equals(answer)), "is_trial_account", username, password);
	}

	public void updateAccountExpireAsync(XmlRpcListenerBase listener, String username, String password, String payload, String signature) {
		call(listener, listener::onAccountExpireUpdated, "update_account_expire", username, password, payload, signature);
	}

	/** The answer is the SIP server as host:port. */
	public void getSipServerAdressForCountryCode(XmlRpcListenerBase listener, String username, String password, String countryCode) {
		call(listener, listener::onSipServerAdressReceived, "get_sip_server_address_for_country_code", username, password, countryCode);
	}

	/**
	 * Sends the call, null arguments as empty strings, and routes the answer: "ERROR..." and
	 * failures to onError, anything else to onAnswer.
	 */
	private void call(final XmlRpcListenerBase listener, final Consumer<String> onAnswer, String method, String... args) {
		// This failure is reported at once on the caller's thread; other answers arrive on the
		// client's thread.
		if (client == null) {
			listener.onError("Invalid server URL: " + serverUrl);
			return;
		}
		// A null argument is sent as "" so every parameter goes out as a string.
		Object[] params = new Object[args.length];
		for (int i = 0; i < args.length; i++)
			params[i] = args[i] == null ? "" : args[i];

		client.callAsync(new XMLRPCCallback() {
			@Override
			public void onResponse(long id, Object result) {
				// A null result reaches onAnswer as null.
				String answer = result == null ? null : result.toString();
				// A prefix test: any answer beginning with "ERROR" goes to onError, whatever
				// follows. The test is case-sensitive.
				if (answer != null && answer.startsWith("ERROR"))
					listener.onError(answer);
				else
					onAnswer.accept(answer);
			}

			@Override
			public void onError(long id, XMLRPCException error) {
				// Connection failures and server faults pass on only their message, so a listener
				// cannot tell them from an ERROR answer.
				listener.onError(error.getMessage());
			}

			@Override
			public void onServerError(long id, XMLRPCServerException error) {
				listener.onError(error.getMessage());
			}
		}, method, params);
	}
}
