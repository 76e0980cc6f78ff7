/* Stand-in for the SIP library's address: "sip:user@domain" or "\"Name\" <sip:user@domain>". */
package org.linphone.core;

public class LinphoneAddress {
	private final String displayName;
	private final String uri;

	public LinphoneAddress(String address) {
		String s = address == null ? "" : address.trim();
		String name = null;
		int lt = s.indexOf('<');
		if (lt >= 0) {
			name = s.substring(0, lt).trim();
			if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
				name = name.substring(1, name.length() - 1);
			}
			int gt = s.indexOf('>', lt);
			s = (gt > lt ? s.substring(lt + 1, gt) : s.substring(lt + 1)).trim();
		}
		this.displayName = (name == null || name.isEmpty()) ? null : name;
		this.uri = s.startsWith("sip:") ? s : "sip:" + s;
	}

	// Null when the address has no display name.
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public String toString() {
		return uri;
	}
}
