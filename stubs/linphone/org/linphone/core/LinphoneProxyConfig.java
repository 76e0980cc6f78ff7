/* Stand-in for the SIP library's account (proxy config): keeps the account's fields and its registration state. */
package org.linphone.core;

import java.util.regex.Pattern;

public class LinphoneProxyConfig {
	// host[:port]
	private static final Pattern ROUTE = Pattern.compile("[A-Za-z0-9.-]+(:[0-9]{1,5})?");

	private final String username;
	private final String domain;
	private String password;
	private final String proxy;
	private LinphoneCore.RegistrationState state = LinphoneCore.RegistrationState.RegistrationNone;

	public LinphoneProxyConfig(String username, String domain, String password, String proxy) {
		this.username = username;
		this.domain = domain;
		this.password = password;
		this.proxy = proxy;
	}

	public String getUsername() {
		return username;
	}

	public String getDomain() {
		return domain;
	}

	public String getPassword() {
		return password;
	}

	// The core forgets the password when its auth infos are cleared.
	void setPassword(String password) {
		this.password = password;
	}

	public String getProxy() {
		return proxy;
	}

	public LinphoneCore.RegistrationState getState() {
		return state;
	}

	void setState(LinphoneCore.RegistrationState state) {
		this.state = state;
	}

	// Changes apply at once; edit() and done() only mark the bounds.
	public void edit() {
	}

	public void setRoute(String route) throws LinphoneCoreException {
		// The route is checked but never kept, unlike the library, which stores it on the account.
		if (route == null || !ROUTE.matcher(route).matches()) {
			throw new LinphoneCoreException("Bad route: " + route);
		}
	}

	public void done() {
	}
}
