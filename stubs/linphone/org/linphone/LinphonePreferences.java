/* Stand-in for the SIP library's preferences: accounts of the core, purchasable ids from its config, the item being bought. */
package org.linphone;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.purchase.Purchasable;

/**
 * Holds one shared instance, and answers each account query by index through account(), which
 * gives null when the manager is gone or the index is out of range. AccountBuilder checks the
 * username and domain, then appends the account to the core, which registers it. Purchasable ids
 * are read from the core's config file on each call. The purchased item is only held in memory.
 */
public class LinphonePreferences {
	private static final LinphonePreferences instance = new LinphonePreferences();

	private volatile Purchasable inAppPurchasedItem;

	private LinphonePreferences() {
	}

	public static LinphonePreferences instance() {
		return instance;
	}

	public static class AccountBuilder {
		private final LinphoneCore lc;
		private String username;
		private String domain;
		private String password;
		private String proxy;
		private boolean outboundProxyEnabled;

		public AccountBuilder(LinphoneCore lc) {
			this.lc = lc;
		}

		public AccountBuilder setUsername(String username) {
			this.username = username;
			return this;
		}

		public AccountBuilder setDomain(String domain) {
			this.domain = domain;
			return this;
		}

		public AccountBuilder setPassword(String password) {
			this.password = password;
			return this;
		}

		public AccountBuilder setProxy(String proxy) {
			this.proxy = proxy;
			return this;
		}

		// Kept only; no outbound proxy is used here.
		public AccountBuilder setOutboundProxyEnabled(boolean enabled) {
			this.outboundProxyEnabled = enabled;
			return this;
		}

		// Adds the account at the end of the core's list and registers it.
		public void saveNewAccount() throws LinphoneCoreException {
			if (username == null || username.isEmpty() || domain == null || domain.isEmpty()) {
				throw new LinphoneCoreException("Username and domain are needed");
			}
			lc.addProxyConfig(new LinphoneProxyConfig(username, domain, password, proxy));
		}
	}

	private static LinphoneProxyConfig account(int index) {
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc == null) return null;
		LinphoneProxyConfig[] cfgs = lc.getProxyConfigList();
		return index >= 0 && index < cfgs.length ? cfgs[index] : null;
	}

	// An index out of range is ignored.
	public void setDefaultAccount(int index) {
		LinphoneProxyConfig cfg = account(index);
		if (cfg != null) LinphoneManager.getLc().setDefaultProxyConfig(cfg);
	}

	public String getAccountUsername(int index) {
		LinphoneProxyConfig cfg = account(index);
		return cfg == null ? null : cfg.getUsername();
	}

	// Lowercase hex MD5 of "user:domain:password"; null with no such account.
	public String getAccountHa1(int index) {
		LinphoneProxyConfig cfg = account(index);
		if (cfg == null) return null;
		String text = cfg.getUsername() + ":" + cfg.getDomain() + ":" + (cfg.getPassword() == null ? "" : cfg.getPassword());
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	// The ids in [in-app-purchase] purchasable_items_ids, comma-separated.
	public ArrayList<String> getInAppPurchasables() {
		ArrayList<String> ids = new ArrayList<String>();
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc == null) return ids;
		String list = lc.getConfig().getString("in-app-purchase", "purchasable_items_ids", "");
		for (String id : list.split(",")) {
			id = id.trim();
			if (!id.isEmpty()) ids.add(id);
		}
		return ids;
	}

	public void setInAppPurchasedItem(Purchasable item) {
		inAppPurchasedItem = item;
	}

	public Purchasable getInAppPurchasedItem() {
		return inAppPurchasedItem;
	}
}
