/*
 * A replacement for the provider's account server, for the tests and the start: an XML-RPC server
 * over HTTPS on localhost with the nine methods the app calls, accounts kept in memory and mails
 * printed to standard output. It is not the provider's server; its licence check,
 * update_account_expire, always refuses.
 */
package provider;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.webserver.WebServer;

/**
 * In-memory account server answering on https://localhost:PORT/xmlrpc.php, PORT a free port.
 * Every argument and every answer is a string (written untyped, as XML-RPC strings may be).
 */
public class AccountServer {
	/** The realm of the HA1 hashes, as WizardChangePassword hashes passwords. */
	public static final String REALM = "sip.intercom.example";
	public static final String KEY_STORE = "stubs/server.p12";
	public static final String KEY_STORE_PASSWORD = "call2u-test";
	public static final long TRIAL_MILLIS = TimeUnit.DAYS.toMillis(30);

	public static final String OK = "OK";
	public static final String NOK = "NOK";
	public static final String ERROR_USERNAME_ALREADY_IN_USE = "ERROR_USERNAME_ALREADY_IN_USE";
	public static final String ERROR_EMAIL_ALREADY_IN_USE = "ERROR_EMAIL_ALREADY_IN_USE";
	public static final String ERROR_ACCOUNT_DOESNT_EXIST = "ERROR_ACCOUNT_DOESNT_EXIST";
	public static final String ERROR_EMAIL_DOESNT_EXIST = "ERROR_EMAIL_DOESNT_EXIST";
	public static final String ERROR_PASSWORD_DOESNT_MATCH = "ERROR_PASSWORD_DOESNT_MATCH";
	public static final String ERROR_MISSING_ARGUMENT = "ERROR_MISSING_ARGUMENT";
	public static final String ERROR_PURCHASE_NOT_VERIFIED = "ERROR_PURCHASE_NOT_VERIFIED";
	public static final String ERROR_COUNTRY_CODE_NOT_SUPPORTED = "ERROR_COUNTRY_CODE_NOT_SUPPORTED";

	/** The method names on the wire and their argument counts. */
	private static final Map<String, Integer> METHODS = new LinkedHashMap<String, Integer>();
	static {
		METHODS.put("create_account", 3);
		METHODS.put("is_account_activated", 1);
		METHODS.put("change_account_hash_password", 3);
		METHODS.put("send_recover_password_link_by_email", 1);
		METHODS.put("send_username_by_email", 1);
		METHODS.put("get_account_expire", 2);
		METHODS.put("is_trial_account", 2);
		METHODS.put("update_account_expire", 4);
		METHODS.put("get_sip_server_address_for_country_code", 3);
	}

	private static class Account {
		final String username;
		final String email;
		String ha1;
		boolean activated;
		boolean trial = true;
		long expiry;

		Account(String username, String email, String ha1, long expiry) {
			this.username = username;
			this.email = email;
			this.ha1 = ha1;
			this.expiry = expiry;
		}
	}

	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	private final List<String> methodsCalled = new ArrayList<String>();
	private TlsWebServer webServer;
	private int port = -1;

	/** Binds a free port of localhost and starts answering. */
	public synchronized void start() throws IOException {
		TlsWebServer server = new TlsWebServer();
		server.getXmlRpcServer().setHandlerMapping(new XmlRpcHandlerMapping() {
			@Override
			public XmlRpcHandler getHandler(String methodName) throws XmlRpcNoSuchHandlerException {
				synchronized (methodsCalled) {
					methodsCalled.add(methodName);
				}
				if (!METHODS.containsKey(methodName))
					throw new XmlRpcNoSuchHandlerException("No such method: " + methodName);
				return new XmlRpcHandler() {
					@Override
					public Object execute(XmlRpcRequest request) throws XmlRpcException {
						return answer(request);
					}
				};
			}
		});
		server.start();
		webServer = server;
		port = server.getPort();
	}

	public synchronized int getPort() {
		return port;
	}

	/** https://localhost:PORT/xmlrpc.php */
	public synchronized String getUrl() {
		return "https://localhost:" + port + "/xmlrpc.php";
	}

	/** Stops answering and closes the port at once, so later calls fail to connect. */
	public synchronized void shutdown() {
		if (webServer != null) {
			webServer.close();
			webServer = null;
		}
	}

	/** The method names received, in order, unknown ones included. */
	public List<String> getMethodsCalled() {
		synchronized (methodsCalled) {
			return new ArrayList<String>(methodsCalled);
		}
	}

	/**
	 * Creates a trial account, not activated, expiring in 30 days, and mails the activation link.
	 * Answers as create_account does: OK or an ERROR_ answer.
	 */
	public synchronized String createAccount(String username, String email, String password) {
		if (isEmpty(username) || isEmpty(email) || isEmpty(password))
			return ERROR_MISSING_ARGUMENT;
		if (accounts.containsKey(username))
			return ERROR_USERNAME_ALREADY_IN_USE;
		if (findByEmail(email) != null)
			return ERROR_EMAIL_ALREADY_IN_USE;
		Account account = new Account(username, email, ha1(username, password), System.currentTimeMillis() + TRIAL_MILLIS);
		accounts.put(username, account);
		mail(account, "Activate your account", "Open this link to activate the account " + username + ":\n"
				+ link("activate", username));
		return OK;
	}

	/** Activates the account, as the link of the activation mail would. */
	public synchronized void activate(String username) {
		account(username).activated = true;
	}

	public synchronized void setExpiry(String username, long epochMillis) {
		account(username).expiry = epochMillis;
	}

	public synchronized void setTrial(String username, boolean trial) {
		account(username).trial = trial;
	}

	public synchronized boolean hasAccount(String username) {
		return accounts.containsKey(username);
	}

	/** Whether password is the account's password now (its HA1 matches). */
	public synchronized boolean checkPassword(String username, String password) {
		return account(username).ha1.equals(ha1(username, password));
	}

	/** md5("username:sip.intercom.example:password"), lowercase hex. */
	public static String ha1(String username, String password) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] hash = digest.digest((username + ":" + REALM + ":" + password).getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, hash));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private synchronized String answer(XmlRpcRequest request) throws XmlRpcException {
		String method = request.getMethodName();
		int count = METHODS.get(method);
		if (request.getParameterCount() != count)
			throw new XmlRpcException(method + " takes " + count + " arguments, not " + request.getParameterCount());
		String[] args = new String[count];
		for (int i = 0; i < count; i++) {
			Object arg = request.getParameter(i);
			args[i] = arg == null ? "" : arg.toString();
		}
		System.out.println("[AccountServer] " + method + Arrays.toString(args));

		switch (method) {
		case "create_account":
			return createAccount(args[0], args[1], args[2]);
		case "is_account_activated": {
			Account account = accounts.get(args[0]);
			if (account == null)
				return ERROR_ACCOUNT_DOESNT_EXIST;
			return account.activated ? OK : NOK;
		}
		case "change_account_hash_password": {
			Account account = accounts.get(args[0]);
			if (account == null)
				return ERROR_ACCOUNT_DOESNT_EXIST;
			if (!account.ha1.equalsIgnoreCase(args[1]))
				return ERROR_PASSWORD_DOESNT_MATCH;
			account.ha1 = args[2].toLowerCase();
			return OK;
		}
		case "send_recover_password_link_by_email": {
			Account account = findByUsernameOrEmail(args[0]);
			if (account == null)
				return notFound(args[0]);
			mail(account, "Recover your password", "Open this link to choose a new password for " + account.username + ":\n"
					+ link("recover_password", account.username));
			return OK;
		}
		case "send_username_by_email": {
			Account account = findByUsernameOrEmail(args[0]);
			if (account == null)
				return notFound(args[0]);
			mail(account, "Your username", "Your username is " + account.username);
			return OK;
		}
		case "get_account_expire": {
			String refused = checkCredentials(args[0], args[1]);
			return refused != null ? refused : Long.toString(accounts.get(args[0]).expiry);
		}
		case "is_trial_account": {
			String refused = checkCredentials(args[0], args[1]);
			return refused != null ? refused : accounts.get(args[0]).trial ? OK : NOK;
		}
		case "update_account_expire":
			// The licence check: no purchase is ever verified here.
			return ERROR_PURCHASE_NOT_VERIFIED;
		case "get_sip_server_address_for_country_code":
			if (args[2].matches("[A-Za-z]{2}"))
				return "localhost:" + port;
			return ERROR_COUNTRY_CODE_NOT_SUPPORTED;
		default:
			throw new XmlRpcNoSuchHandlerException("No such method: " + method);
		}
	}

	/** Null when the account exists and the plain password matches its HA1, else the ERROR_ answer. */
	private String checkCredentials(String username, String password) {
		Account account = accounts.get(username);
		if (account == null)
			return ERROR_ACCOUNT_DOESNT_EXIST;
		if (!account.ha1.equals(ha1(username, password)))
			return ERROR_PASSWORD_DOESNT_MATCH;
		return null;
	}

	private Account account(String username) {
		Account account = accounts.get(username);
		if (account == null)
			throw new IllegalArgumentException("No account " + username);
		return account;
	}

	private Account findByEmail(String email) {
		for (Account account : accounts.values()) {
			if (account.email.equalsIgnoreCase(email))
				return account;
		}
		return null;
	}

	private Account findByUsernameOrEmail(String usernameOrEmail) {
		Account account = accounts.get(usernameOrEmail);
		if (account == null && usernameOrEmail.contains("@"))
			account = findByEmail(usernameOrEmail);
		return account;
	}

	private static String notFound(String usernameOrEmail) {
		return usernameOrEmail.contains("@") ? ERROR_EMAIL_DOESNT_EXIST : ERROR_ACCOUNT_DOESNT_EXIST;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private String link(String page, String username) {
		return "https://localhost:" + port + "/" + page + ".php?username="
				+ URLEncoder.encode(username, StandardCharsets.UTF_8) + "&key=" + UUID.randomUUID();
	}

	private static void mail(Account account, String subject, String body) {
		System.out.println("[AccountServer] mail to " + account.email + ": " + subject + "\n" + body);
	}

	/** Apache's WebServer on an SSL server socket of localhost, key from stubs/server.p12. */
	private static class TlsWebServer extends WebServer {
		private volatile boolean closing;

		TlsWebServer() {
			super(0, InetAddress.getLoopbackAddress());
		}

		@Override
		protected ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
			try (InputStream in = new FileInputStream(KEY_STORE)) {
				KeyStore keyStore = KeyStore.getInstance("PKCS12");
				keyStore.load(in, KEY_STORE_PASSWORD.toCharArray());
				KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keyManagers.init(keyStore, KEY_STORE_PASSWORD.toCharArray());
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(keyManagers.getKeyManagers(), null, null);
				return context.getServerSocketFactory().createServerSocket(port, backlog, address);
			} catch (GeneralSecurityException e) {
				throw new IOException("Cannot use the key in " + KEY_STORE, e);
			}
		}

		/** Stops the listener and closes the socket now, not at the listener's next timeout. */
		void close() {
			closing = true;
			shutdown();
			try {
				serverSocket.close();
			} catch (IOException e) {
				// Already closed.
			}
		}

		@Override
		public void log(Throwable t) {
			// The listener's accept fails once the socket is closed; that is no error.
			if (!closing)
				super.log(t);
		}
	}
}
