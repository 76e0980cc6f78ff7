/*
 * Main screen of a SIP client built on the Linphone core. It shows registration state for an
 * indoor account, used on the home Wi-Fi, and an outdoor account routed through a proxy. It opens
 * call screens when the core reports call states, and shows license expiry fetched over XML-RPC
 * next to an in-app purchase button. onCreate wires the core listener, the views, a Wi-Fi receiver
 * and a country-based server lookup. onResume rebuilds accounts when preference flags say they are
 * missing, picks the default account and starts the expiry check. Core and network callbacks post
 * view work through mHandler, and the INDOOR_ACCOUNT and OUTDOOR_ACCOUNT flags written by
 * readAndApplyConfiguration are the state every other step reads.
 */
package it.norbero.ipervoice;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.norbero.call2u.R;
import it.norbero.ipervoice.xmlrpc.NorberoXmlRpcHelper;
import it.norbero.ipervoice.xmlrpc.XmlRpcListenerBase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.linphone.LinphoneManager;
import org.linphone.LinphonePreferences;
import org.linphone.LinphoneService;
import org.linphone.LinphoneUtils;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.mediastream.Log;
import org.linphone.purchase.InAppPurchaseHelper;
import org.linphone.purchase.InAppPurchaseListenerBase;
import org.linphone.purchase.Purchasable;

/**
 * Acts as the click and touch listener for the three tile layouts; onClick dispatches by view id,
 * while onTouch only changes background colors.
 */
public class Home extends Activity implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Request code for the Settings screen. onActivityResult uses it to tell a settings return,
	 * which rebuilds the accounts, apart from a purchase result, which goes to the purchase
	 * helper.
	 */
	private static final int SETTINGS = 1;
	private ImageView status;
	private ImageView icon;
	private RelativeLayout call,settings,info;
	private LinearLayout refreshRegister;
	private SharedPreferences prefs;
	private NetworkStateChangedBroadcastReceiver mReceiver;
	private LinphoneCoreListenerBase mListener;
	/**
	 * Preference keys for flags that readAndApplyConfiguration resets to false and sets to true
	 * only after saveNewAccount succeeds for that account.
	 */
	private static final String INDOOR_ACCOUNT = "indoor_account_set";
	private static final String OUTDOOR_ACCOUNT = "outdoor_account_set";
	/**
	 * Created with the activity on the main thread, so runnables posted from core, XML-RPC or
	 * background-thread callbacks touch views on that thread.
	 */
	private Handler mHandler = new Handler();
	
	private InAppPurchaseHelper inAppPurchaseHelper;
	private TextView buyLicense;
	private TextView accountExpiration;
	private TextView accountExpirationTitle;
	/**
	 * Outdoor identity and password from preferences. onResume strips the part after '@' from
	 * username before the expiry calls, but onCreate keeps the full identity.
	 */
	private String username;
	private String password;
	private NorberoXmlRpcHelper xmlRpc;
	private long daysDiffToExpiration;
	/**
	 * Host placed in the SIP proxy URI. It is read from the core config section "app", key "proxy"
	 * in onCreate, and replaced by setProxyRoute once the country lookup returns a server.
	 */
	private String ProxyRoute = "";
	public String serverUrl = "";


	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);

		// Linphone listener
		mListener = new LinphoneCoreListenerBase(){
			// Incoming or early-media calls open IncomingCall, and outgoing progress or running
			// streams open InCall; the camera is turned off first in both cases, so calls start
			// without video.
			@Override
			public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state,String message) {
				if(state == LinphoneCall.State.CallIncomingEarlyMedia || state == LinphoneCall.State.IncomingReceived){
					call.enableCamera(false);
					startActivity(new Intent().setClass(Home.this, IncomingCall.class));
				}
				else if(state == LinphoneCall.State.OutgoingProgress || state==LinphoneCall.State.StreamsRunning){
					call.enableCamera(false);
					startActivity(new Intent().setClass(Home.this, InCall.class));
				}
			}
			@Override
			public void registrationState(LinphoneCore lc,LinphoneProxyConfig cfg,LinphoneCore.RegistrationState state,String smessage) {
		        // Posted to the handler so the icon and status views are changed on the main
		        // thread, whichever thread the core reports from.
		        mHandler.post(new Runnable() {
		            public void run() {
						updateRegistrationStatusIcon();
		            }
		        });
			}
		};
		
		// The core can be null when the manager is destroyed; then no listener is added and the
		// server URL and proxy route below fall back to their defaults.
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null)
			lc.addListener(mListener);
		
		// Takes the purchase server URL from the core config, "in-app-purchase" section, only
		// while the field is still empty.
		if (serverUrl == "" && lc != null)
		{
			serverUrl = lc.getConfig().getString("in-app-purchase", "server_url", "https://sip.provider.example/xmlrpc.php");
		}
		// Created without a URL here; setProxyRoute later replaces it with a helper bound to the
		// looked-up server.
		if (xmlRpc == null)
			xmlRpc = new NorberoXmlRpcHelper();
		
		
		info= (RelativeLayout) findViewById(R.id.info);
		info.setOnClickListener(this);
		info.setOnTouchListener(this);
		call= (RelativeLayout) findViewById(R.id.call_switchboard);
		call.setOnClickListener(this);
		
		call.setOnTouchListener(this);
		settings= (RelativeLayout) findViewById(R.id.settings);
		settings.setOnClickListener(this);
		settings.setOnTouchListener(this);
		
		refreshRegister = (LinearLayout)findViewById(R.id.status);
		refreshRegister.setOnClickListener(this);
		
		status = (ImageView) findViewById(R.id.registration_status);
		icon = (ImageView) findViewById(R.id.registration_icon);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		username = prefs.getString(getString(R.string.outdoor_identity_key), null);
		password = prefs.getString(getString(R.string.outdoor_password_key), null);

		// The purchase helper is built only when outdoor credentials exist;
		// updateRegistrationStatusIcon creates one later if it is still null.
		if (username != null && password != null)
			createInAppPurchaseHelper();
		
		buyLicense = (TextView)findViewById(R.id.buy_license);
		// Stays hidden until checkExpirationDate decides from the trial status and the remaining
		// days.
		buyLicense.setVisibility(View.GONE);
		buyLicense.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Buys the first purchasable id from the Linphone preferences. The item is stored
				// before purchasing so onPurchasedItemConfirmationQueryFinished can read its
				// payload and signature afterwards.
				if (username != null) {
					ArrayList<String> items_ids = LinphonePreferences.instance().getInAppPurchasables();
					String s = null;
					Log.e("========>>>>>> onClick buyLicense -> items_ids size = " + items_ids.size());
					if (items_ids.size() > 0)
						s = items_ids.get(0);
					if(s != null && inAppPurchaseHelper != null) {
						Purchasable item = new Purchasable(s);
						LinphonePreferences.instance().setInAppPurchasedItem(item);
						Log.e("========>>>>>> onClick buyLicense -> productId not null = " + s + " - username = " + username);
						inAppPurchaseHelper.purchaseItemAsync(s, username);
					}
				}
			}
		});
		accountExpiration = (TextView)findViewById(R.id.expiration_days);
		accountExpirationTitle = (TextView)findViewById(R.id.expiration_days_title);
		
		
		// Listens for Wi-Fi network state changes so the default account and call tile follow the
		// network; onDestroy unregisters it.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		
		mReceiver = new NetworkStateChangedBroadcastReceiver();
	    registerReceiver(mReceiver, intentFilter);

	    
		// Without a core the default host is used, and readAndApplyConfiguration builds the proxy
		// URI from it.
		ProxyRoute = lc != null ? lc.getConfig().getString("app", "proxy", "sip.provider.example") : "sip.provider.example";
		// Relaxes the StrictMode thread policy for the main thread, so network calls made there
		// are not rejected.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		// Runs with the username and password read above, which may be null or still carry the
		// domain part.
		getCountryCodeFromLocation();
		
		boolean isIndoorAccountSet = prefs.getBoolean(INDOOR_ACCOUNT, false);
		boolean isOutdoorAccountSet = prefs.getBoolean(OUTDOOR_ACCOUNT, false);
		
		// Neither flag set means no account was ever saved successfully, so the setup wizard opens
		// on top of this screen.
		if(!isIndoorAccountSet && !isOutdoorAccountSet)
		{
			startActivity(new Intent().setClass(this, Wizard.class));
		}
		updateRegistrationStatusIcon();

	}
	/**
	 * Records today's date before showing, so reminderPopupDisplayedToday suppresses further
	 * expiry popups on the same day.
	 */
	private void showAlertViewExpiration(String msg) {
		setReminderPopupDisplayedToday();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(msg);
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Compares the stored date string with today's; the empty default never matches, so the first
	 * expiry check shows the popup.
	 */
	private boolean reminderPopupDisplayedToday() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String latestReminder = prefs.getString(getString(R.string.norbero_latest_reminder_popup), "");
		return latestReminder.equals(todayPopupDate());
	}
	
	private void setReminderPopupDisplayedToday() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(getString(R.string.norbero_latest_reminder_popup),todayPopupDate());
		editor.commit();
	}
	
	/**
	 * Pattern yyyy_MM_dd in the device time zone, so the stored value changes once per calendar
	 * day.
	 */
	private String todayPopupDate() {
		Date date = new Date();
		String dateToday;
		dateToday = new SimpleDateFormat("yyyy_MM_dd").format(date);
		return dateToday;
	}
	
	/*
	   Helper methods for In-App Purchases
	 */
	private void createInAppPurchaseHelper() {
		// Purchase flow: when the billing service is ready, purchased items are queried, and each
		// non-null item's payload is sent to the server by callUpdateExpirationDateAsync.
		inAppPurchaseHelper = new InAppPurchaseHelper(this, new InAppPurchaseListenerBase() {
			@Override
			public void onServiceAvailableForQueries() {
				inAppPurchaseHelper.getPurchasedItemsAsync();
			}
			
			@Override
			public void onPurchasedItemsQueryFinished(ArrayList<Purchasable> items) {
				for (Purchasable item : items) {
					if (item != null) {
						callUpdateExpirationDateAsync(item);
					}
				}
			}

			@Override
			public void onPurchasedItemConfirmationQueryFinished(boolean success) {
				// After a confirmed purchase, sends the stored item's payload and signature with
				// the username and HA1 of account index 0, then calls onResume directly so the
				// expiry views are fetched again.
				if (success) {
			        mHandler.post(new Runnable() {
			            public void run() {
							NorberoXmlRpcHelper mXmlrRcHelper = new NorberoXmlRpcHelper();
							Purchasable item = LinphonePreferences.instance().getInAppPurchasedItem();

							mXmlrRcHelper.updateAccountExpireAsync(new XmlRpcListenerBase() {

								@Override
								public void onAccountExpireUpdated(String result) {
									onResume();
								}},
									LinphonePreferences.instance().getAccountUsername(0),
									LinphonePreferences.instance().getAccountHa1(0),
									item.getPayload(),
									item.getPayloadSignature()
							);
			            }
			        });
				}
			}

			@Override
			public void onError(String error) {
				Log.e(error);
			}
		});
	}

	/**
	 * Sends the item's payload and signature with the current username and password; on success it
	 * hides the buy button and both expiry texts.
	 */
	private void callUpdateExpirationDateAsync(Purchasable item){
		xmlRpc.updateAccountExpireAsync(new XmlRpcListenerBase() {
			@Override
			public void onAccountExpireUpdated(String result) {
				Log.d("Account expire updated: " + result);
				mHandler.post(new Runnable() {
					public void run() {
						buyLicense.setVisibility(View.GONE);
						accountExpiration.setVisibility(View.GONE);
						accountExpirationTitle.setVisibility(View.GONE);
					}
				});
			}
		}, username, password, item.getPayload(), item.getPayloadSignature());
	}

	/**
	 * Returns true only when a home SSID is saved and equals the current Wi-Fi SSID. WifiManager
	 * wraps the SSID in double quotes, so "\"HomeNet\"" becomes HomeNet before the comparison.
	 */
	private boolean isCurrentlyConnectedToHomeNetwork(){
		boolean connected = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String homeNetworkSSID =prefs.getString(getString(R.string.indoor_wifi_key), null);
		if(homeNetworkSSID !=null)
		{
			WifiManager mng = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			if(mng.getConnectionInfo()!=null)
			{
				String currentSSID = mng.getConnectionInfo().getSSID();
				if(currentSSID!=null)
				{
					currentSSID=currentSSID.replace("\"", "");


					if(currentSSID!=null && (homeNetworkSSID.equals(currentSSID)))		
					{
						connected=true;
					}
				}
			}
		}
		return connected;
	}
	
	/**
	 * With one proxy config, the icon follows the flags (indoor first) and the status follows that
	 * config's state. With two, index 0 is read as indoor and index 1 as outdoor; if neither is
	 * registered the icon is left as it was and the status turns red. With no core or no configs,
	 * the views are not touched.
	 */
	private void updateRegistrationStatusIcon()
	{
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isIndoorAccountSet = prefs.getBoolean(INDOOR_ACCOUNT, false);
		boolean isOutdoorAccountSet = prefs.getBoolean(OUTDOOR_ACCOUNT, false);
		boolean isRegistrationOk= false;
		
		if(lc!= null && lc.getProxyConfigList().length>0)
		{

			if(lc.getProxyConfigList().length==1)
			{
				if(isIndoorAccountSet){
					icon.setImageResource(R.drawable.indoor_icon);
				}else if(isOutdoorAccountSet){
					icon.setImageResource(R.drawable.outdoor_icon);
				}
				if(lc.getProxyConfigList()[0].getState()== LinphoneCore.RegistrationState.RegistrationOk)
				{
					isRegistrationOk = true;
				}else{
					isRegistrationOk = false;
				}
			}
			else
			{
				LinphoneProxyConfig indoor = lc.getProxyConfigList()[0];
				LinphoneProxyConfig outdoor = lc.getProxyConfigList()[1];

				if(indoor.getState() == LinphoneCore.RegistrationState.RegistrationOk && outdoor.getState() == LinphoneCore.RegistrationState.RegistrationOk)
				{
					icon.setImageResource(R.drawable.in_outdoor_icon);
					isRegistrationOk = true;
				}
				else  if(indoor.getState() == LinphoneCore.RegistrationState.RegistrationOk)
				{
					icon.setImageResource(R.drawable.indoor_icon);
					isRegistrationOk = true;
				}
				else if(outdoor.getState() == LinphoneCore.RegistrationState.RegistrationOk)
				{
					icon.setImageResource(R.drawable.outdoor_icon);
					isRegistrationOk = true;
				}
			}	



			if(isRegistrationOk)
			{
				status.setImageResource(R.drawable.status_green);
			}else{
				status.setImageResource(R.drawable.status_red);
			}

		}

		// Creates the purchase helper here even when no outdoor credentials are saved.
		if (inAppPurchaseHelper == null) {
			createInAppPurchaseHelper();
		}
	}

	/**
	 * Wipes every auth info and proxy config in the core and rebuilds up to two accounts from
	 * preferences, indoor first, so indoor ends up at index 0 when both save.
	 */
	private void readAndApplyConfiguration() {
		String identity;
		String password;
		String domain;
		String username;
		String proxy;

		String outdoor_transport;
		
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if(lc!=null)
		{
			lc.clearAuthInfos();
			lc.clearProxyConfigs();
	
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	
			//indoor account
			LinphonePreferences mPrefs = LinphonePreferences.instance();
			// The flag is reset before the rebuild, so a missing identity or a failed save leaves
			// it false.
			prefs.edit().putBoolean(INDOOR_ACCOUNT, false).commit();
			identity = prefs.getString(getString(R.string.indoor_identity_key), null);
			if (identity != null) {
				password = prefs.getString(getString(R.string.indoor_password_key), null);
				// Splits at '@': "alice@host" gives username alice and domain host, and an
				// identity without '@' takes the domain from the core config.
				username = identity.split("@")[0];
				if(identity.split("@").length>1){
					domain = identity.split("@")[1];
				}else{
					domain =  lc.getConfig().getString("app", "domain", "sip.provider.example");
				}
				proxy = "<sip:"+ ProxyRoute +";transport=tcp>";
	
				// An identity such as "@host" has an empty username and is skipped, leaving the
				// flag false.
				if(username.length()>0) {
					// The indoor account registers directly to its domain, with the outbound proxy
					// disabled.
					LinphonePreferences.AccountBuilder builder = new LinphonePreferences.AccountBuilder(LinphoneManager.getLc())
					.setUsername(username)
					.setDomain(domain)
					.setPassword(password)
					.setOutboundProxyEnabled(false);			
	
					try {
						builder.saveNewAccount();
						prefs.edit().putBoolean(INDOOR_ACCOUNT, true).commit();
	
					} catch (LinphoneCoreException e) {
						e.printStackTrace();
					}
	
				}
			}
	
			//outdoor account
			prefs.edit().putBoolean(OUTDOOR_ACCOUNT, false).commit();
			identity = prefs.getString(getString(R.string.outdoor_identity_key), null);
	
			// The transport comes from the core config, default tls, and is lower-cased, so "TLS"
			// becomes "tls" inside the proxy URI.
			outdoor_transport = lc.getConfig().getString("app", "outdoor_transport", "tls");
			//Make sure transport is lower case
			outdoor_transport = outdoor_transport.toLowerCase(Locale.getDefault());
			
			if (identity != null) {
				password = prefs.getString(getString(R.string.outdoor_password_key), null);
				username = identity.split("@")[0];
				if(identity.split("@").length>1){
					domain = identity.split("@")[1];
				}else{
					domain = lc.getConfig().getString("app", "domain", "sip.provider.example");
				}
				proxy = "<sip:"+ ProxyRoute +";transport=" +outdoor_transport+ ">";
				if(username.length()>0) {
					// The outdoor account goes through ProxyRoute with the configured transport
					// and the outbound proxy enabled.
					LinphonePreferences.AccountBuilder builder = new LinphonePreferences.AccountBuilder(LinphoneManager.getLc())
					.setUsername(username)
					.setDomain(domain)
					.setPassword(password)
					.setProxy(proxy)
					.setOutboundProxyEnabled(true);						
					try {
						builder.saveNewAccount();
						prefs.edit().putBoolean(OUTDOOR_ACCOUNT, true).commit();
	
					} catch (LinphoneCoreException e) {
						e.printStackTrace();
					}	
				}		
			}
	
			// Default account index 1 is picked only when the phone is off the home Wi-Fi and both
			// accounts were saved. The indoor one was saved first, so index 1 is the outdoor account.
			if(!isCurrentlyConnectedToHomeNetwork() && prefs.getBoolean(INDOOR_ACCOUNT, false) && prefs.getBoolean(OUTDOOR_ACCOUNT, false))
			{
				mPrefs.setDefaultAccount(1);
			}else{
				mPrefs.setDefaultAccount(0);
			}
			// Refreshes the icons against the rebuilt proxy configs.
			updateRegistrationStatusIcon();
		}


	}

	private void setDaysDiff(long diff) {
		daysDiffToExpiration = diff; 
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When the Settings screen flagged an exit, the Linphone service is stopped and this
		// activity finishes instead of refreshing.
		if (Settings.isExiting) {
			stopService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
			finish();
		}else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// A local that hides the field, read from the key setProxyRoute writes, so it reflects
			// the last country lookup.
			String serverUrl = prefs.getString("xmlrpc_server_url", "https://sip.provider.example/xmlrpc.php");
			
			boolean isIndoorAccountSet = prefs.getBoolean(INDOOR_ACCOUNT, false);
			boolean isOutdoorAccountSet = prefs.getBoolean(OUTDOOR_ACCOUNT, false);
			// Rebuilds the accounts when the outdoor flag is false, or when a wizard login is
			// running and the indoor account is not saved yet.
			if (
					(WizardNorberoLogin.isLoging && !isIndoorAccountSet) ||
					!isOutdoorAccountSet ){
				readAndApplyConfiguration();
			}
			// The switchboard tile is usable only on the home Wi-Fi with the indoor account saved,
			// which then becomes default index 0.
			if(isCurrentlyConnectedToHomeNetwork() && isIndoorAccountSet)
			{
				call.setVisibility(View.VISIBLE);
				LinphonePreferences.instance().setDefaultAccount(0);
			}else{
				call.setVisibility(View.GONE);
			}
			updateRegistrationStatusIcon();
			checkForIncomingCallAndDisplayActivity();
	
			// All expiry views start hidden, and only the asynchronous expiry result can show them
			// again.
			buyLicense.setVisibility(View.GONE);
			accountExpiration.setVisibility(View.GONE);
			accountExpirationTitle.setVisibility(View.GONE);

			username = prefs.getString(getString(R.string.outdoor_identity_key), null);
			password = prefs.getString(getString(R.string.outdoor_password_key), null);
			
			final String serverUrlFinal = serverUrl;
			if (username != null && password != null)
			{
				username = username.split("@")[0];
				// The expiry request starts on its own thread, and its callbacks post every view
				// change back to mHandler.
				new Thread(new Runnable() {
					
					@TargetApi(Build.VERSION_CODES.GINGERBREAD)
					@Override
					public void run() {
						if (xmlRpc == null)
							xmlRpc = new NorberoXmlRpcHelper(serverUrlFinal);
						
						xmlRpc.getAccountExpireAsync(new XmlRpcListenerBase() {
							@Override
							public void onAccountExpireFetched(String result) {
								if (result != null) {
									// The result is read as an epoch time in milliseconds. The
									// difference is truncated toward zero in days, so 36 hours
									// left gives 1 and 36 hours past gives -1.
									Long timestamp = Long.parseLong(result);
									Long now = System.currentTimeMillis();
		
									long diff = timestamp - now;
		
									// check Expiration date
									setDaysDiff(TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS));
									
									checkExpirationDate(TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS));
								} else {
									// Hide buy button ... nothing to do here
									mHandler.post(new Runnable() {
										public void run() {
											
											buyLicense.setVisibility(View.GONE);
											accountExpiration.setVisibility(View.GONE);
											accountExpirationTitle.setVisibility(View.GONE);
										}
									});
									
								}
							}
		
							// On any fetch error the expiry views stay hidden and the screen shows
							// no error.
							@Override
							public void onError(String error) {
								// Hide buy button ... nothing to do here.
								Log.e("Can't parse long: "+error);
								mHandler.post(new Runnable() {
									public void run() {
										
										buyLicense.setVisibility(View.GONE);
										accountExpiration.setVisibility(View.GONE);
										accountExpirationTitle.setVisibility(View.GONE);
									}
								});
							}
						}, username, password);
					}
				}).start();
			}
			
			// A one-time trial notice: the flag is cleared before the dialog shows, so it appears
			// once per time it is set.
			if(prefs.getBoolean("show_trial_mode_popup", false))
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("show_trial_mode_popup", false);
				editor.commit();

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.trial);
				builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();

			}

	    }
		// Runs on every resume, including the exiting path, asking the core to re-register all
		// accounts.
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null)
			lc.refreshRegisters();
	}
	
	/**
	 * Trial accounts show the day count, offer the buy button for 1 to 14 days, and hide it at 15
	 * or more. At 0 or fewer days, both kinds switch to the expired title with the absolute count
	 * (-3 shows 3 days), show the buy button, and pop the reminder once per day. Non-trial
	 * accounts at 1 to 14 days only rewrite the text, and the button keeps its earlier state.
	 */
	private void checkExpirationDate(long days) {
		xmlRpc.isTrialAccountAsync(new XmlRpcListenerBase() {
			final long daysDiff = days;

			@Override
			public void onTrialAccountFetched(boolean isTrialAccount) {
				if (isTrialAccount) {
					mHandler.post(new Runnable() {
						public void run() {
							// account trial ... show like a reminder of payment
							accountExpirationTitle.setText(R.string.trial_license);
							accountExpiration.setVisibility(View.VISIBLE);
							accountExpirationTitle.setVisibility(View.VISIBLE);
							accountExpiration.setText(" " + daysDiff + " " + getString(R.string.days));

							//show buy button
							if (daysDiff < 15 && daysDiff > 0 ) {
								buyLicense.setVisibility(View.VISIBLE);
							} else if (days <= 0) {
								if (!reminderPopupDisplayedToday()) {
									showAlertViewExpiration(
											getString(R.string.account_expired) + " "
													+ Math.abs(daysDiff) + " " + getString(R.string.days));
								}
								accountExpirationTitle.setText(R.string.account_expired);
								accountExpiration.setText(" " + Math.abs(daysDiff) + " " + getString(R.string.days));
								buyLicense.setVisibility(View.VISIBLE);
							}else {
								buyLicense.setVisibility(View.GONE);
							}
						}
					});
				} else {
					mHandler.post(new Runnable() {
						public void run() {
							// account not trial ... check remaining days
							accountExpirationTitle.setText(R.string.not_trial_license);
							accountExpiration.setVisibility(View.VISIBLE);
							accountExpirationTitle.setVisibility(View.VISIBLE);
							accountExpiration.setText(" " + daysDiff + " " + getString(R.string.days));

							//remaining days < 15 warning message.
							if (daysDiff < 15 && daysDiff > 0 ) {
								accountExpiration.setVisibility(View.VISIBLE);
								accountExpirationTitle.setVisibility(View.VISIBLE);
								accountExpiration.setText(" " + daysDiff + " " + getString(R.string.days));
							} else if (days <= 0) {
								if (!reminderPopupDisplayedToday()) {
									showAlertViewExpiration(
											getString(R.string.account_expired) + " "
													+ Math.abs(daysDiff) + " " + getString(R.string.days));
								}
								accountExpirationTitle.setText(R.string.account_expired);
								accountExpiration.setText(" " + Math.abs(daysDiff) + " " + getString(R.string.days));
								buyLicense.setVisibility(View.VISIBLE);
							} else {
								buyLicense.setVisibility(View.GONE);
							}
						}
					});
				}
			}

			// Errors are ignored here, so the expiry views keep the state onResume left them in.
			@Override
			public void onError(String error) {
			}
			
		}, username, password);
	}

	@Override
	protected void onDestroy() {
		// Undoes what onCreate set up: the core listener, the purchase helper and the Wi-Fi
		// receiver, then clears the exit flag.
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null)
			lc.removeListener(mListener);

		if (inAppPurchaseHelper != null) {
			inAppPurchaseHelper.destroy();
			inAppPurchaseHelper = null;
		}
		unregisterReceiver(mReceiver);
		Settings.isExiting = false;
		super.onDestroy();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from Settings shows red until the registration callback reports, then rebuilds
		// the accounts; any other request code is treated as a billing result.
		if (requestCode == SETTINGS && !Settings.isExiting) {
			status.setImageResource(R.drawable.status_red);
			readAndApplyConfiguration();
		}else if (inAppPurchaseHelper != null) {
			inAppPurchaseHelper.parseAndVerifyPurchaseItemResultAsync(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the status bar forces re-registration; the registration callback then updates
		// the icons.
		case R.id.status:
			LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
			if (lc != null)
				lc.refreshRegisters();
		break;
		case R.id.info:
			startActivity(new Intent().setClass(this, About.class).setData(getIntent().getData()));
			break;
		case R.id.call_switchboard:
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Dials the operator identity saved in preferences, and shows a toast when it is
			// missing or empty.
			String sipUriToCall = prefs.getString(getString(R.string.operator_identity_key), null);
			if(sipUriToCall != null && sipUriToCall.length()>0)
			{
				LinphoneManager.getInstance().newOutgoingCall(sipUriToCall, null);
			}
			else {
				Toast.makeText(this, getString(R.string.operator_identity_not_set), Toast.LENGTH_LONG).show() ;
			}
		break;
		case R.id.settings:
			startActivityForResult(new Intent().setClass(this, Settings.class), SETTINGS);
		break;
		}
	}

	/**
	 * Only swaps background colors on press and release; returning false lets the click listener
	 * still receive the tap.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) 
	{ 
		switch (event.getAction())
		{
			//When the user click down
			case MotionEvent.ACTION_DOWN:
			{
				switch (v.getId())
				{
				case R.id.info:
					info.setBackgroundColor(0xFFFAC800);
					break;
				case R.id.call_switchboard:
					call.setBackgroundColor(0xFF0CCCF5);
					break;
				case R.id.settings:
					settings.setBackgroundColor(0xFF40B19A);
					break;
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				//Set the not pressing back ground 
				switch (v.getId())
				{
				case R.id.info:
					info.setBackgroundColor(0xFFFFFFFF);
					break;
				case R.id.call_switchboard:
					call.setBackgroundColor(0xFFFFFFFF);
					break;
				case R.id.settings:
					settings.setBackgroundColor(0xFFFFFFFF);
					break;
				}
			}
		}
		return false;
	}
	
	private class NetworkStateChangedBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// On each Wi-Fi change it re-registers, then picks the default: index 0 on home Wi-Fi
			// with indoor saved, index 1 off home when both are saved, otherwise index 0.
			if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
				if (lc != null)
					lc.refreshRegisters();
				boolean isIndoorAccountSet = PreferenceManager.getDefaultSharedPreferences(Home.this).getBoolean(INDOOR_ACCOUNT, false);
				boolean isOutdoorAccountSet = PreferenceManager.getDefaultSharedPreferences(Home.this).getBoolean(OUTDOOR_ACCOUNT, false);
				// Wi-Fi changes switch the default account: index 0 when on the home network with
				// the indoor account saved, else index 1 if both accounts are saved (the outdoor
				// one), and index 0 (the only account) otherwise.
				if(isCurrentlyConnectedToHomeNetwork() && isIndoorAccountSet)
				{
					call.setVisibility(View.VISIBLE);
					LinphonePreferences.instance().setDefaultAccount(0);
				}else{
					call.setVisibility(View.GONE);
					LinphonePreferences.instance().setDefaultAccount(isIndoorAccountSet && isOutdoorAccountSet ? 1 : 0);
				}
				updateRegistrationStatusIcon();
			} 
		}
	}
	
	/**
	 * Opens InCall when the first call is not incoming, and IncomingCall when any call is ringing
	 * or in early media; both screens can be started by one pass.
	 */
	private void checkForIncomingCallAndDisplayActivity(){
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null && lc.getCallsNb() > 0) {
			LinphoneCall[] calls = LinphoneManager.getLc().getCalls();
			if(calls.length>0){
				LinphoneCall call = calls[0];
				if(call != null && call.getState() != LinphoneCall.State.IncomingReceived && call.getState() != LinphoneCall.State.CallIncomingEarlyMedia) {
					startActivity(new Intent().setClass(Home.this, InCall.class).setData(getIntent().getData()));
				}

			}
			Collection<LinphoneCall.State> incoming = new ArrayList<LinphoneCall.State>();
			incoming.add(LinphoneCall.State.IncomingReceived);
			incoming.add(LinphoneCall.State.CallIncomingEarlyMedia);
			if (LinphoneUtils.getCallsInState(LinphoneManager.getLc(), incoming).size() > 0) {
				startActivity(new Intent(Home.this, IncomingCall.class));
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		checkForIncomingCallAndDisplayActivity();
	}

	
	/**
	 * Sends the locale's country code, such as "IT", with the current credentials to get a SIP
	 * server address; an empty country code skips the request.
	 */
	private void getCountryCodeFromLocation() {
		if (xmlRpc == null)
			xmlRpc = new NorberoXmlRpcHelper();
		
		final String localeCountryCode = getResources().getConfiguration().locale.getCountry();
		
		if (localeCountryCode != null && localeCountryCode.length() != 0) {
			xmlRpc.getSipServerAdressForCountryCode(new XmlRpcListenerBase() {
				@Override
				public void onSipServerAdressReceived(String result) {
					mHandler.post(new Runnable() {
						public void run() {
							if (result ==null || result.length()==0) {
								Log.e("Unexpected resulting sipServerAddress is empty or null.");
							} else {
								LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
								LinphoneProxyConfig proxy_cfg = lc != null ? lc.getDefaultProxyConfig() : null;
								// Sets the new route on the default proxy config between edit and
								// done, and a failing setRoute is only logged.
								if (lc != null && lc.getDefaultProxyConfig() != null) {
									proxy_cfg.edit();
									try {
									proxy_cfg.setRoute(result);
									} catch (Exception e) {
										Log.e("ProxyConfig - setRoute with resulting SipServerAddress failed : exception rised = " + e.toString());
									}
									proxy_cfg.done();
								}

								//if sipserver address is correct then save this as default ProxyRoute.  
								setProxyRoute(result);
								readAndApplyConfiguration();
							}
						}
					});
				}

				@Override
				public void onError(String result) {
					mHandler.post(new Runnable() {
						public void run() {
							if (result != null && result.contains("ERROR")) {
								Log.e("Error - " + result);
							} else {
								Log.e("Unexpected result: "+ result);
							}
						}
					});
				}
			},username, password, localeCountryCode);
		}

	}

	private void setProxyRoute(String route) {
		ProxyRoute = route;
		serverUrl = "https://" + route + "/xmlrpc.php";
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("xmlrpc_server_url", "https://" + route + "/xmlrpc.php" );
		editor.commit();
		
		String serverUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("xmlrpc_server_url", "https://sip.provider.example/xmlrpc.php");
		xmlRpc = new NorberoXmlRpcHelper(serverUrl);
	}
	
}
