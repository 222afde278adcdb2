/*
 * Hosts a web-based Origin interface in one WebView and moves that view between three FrameLayout
 * containers (logo, discovery strip, expanded) as the page or the host app changes mode.
 * JavaScript calls arrive through the NativeBridge and are served by package-level methods here:
 * contacts, browser and app launches, SMS, email, telemetry, login-state storage and facebook
 * login. Calls go back to the page through the JavascriptBridge. Login status is derived from
 * cached "origin" authentication data, passed on to SynergyIdManager and announced as a
 * notification. Public calls made before the page reports successful initialisation are queued and
 * replayed on the UI thread once it does.
 */
package com.lansarix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.Base;
import com.ea.nimble.ISynergyEnvironment;
import com.ea.nimble.Log;
import com.ea.nimble.LogSource;
import com.ea.nimble.Network;
import com.ea.nimble.SynergyEnvironment;
import com.ea.nimble.SynergyIdManager;
import com.ea.nimble.SynergyIdManagerError;
import com.ea.nimble.Utility;
import com.ea.nimble.origin.Origin;
import com.lansarix.api.ActivityCallbacks;
import com.lansarix.api.OriginConfiguration;
import com.lansarix.api.ViewMode;
import com.lansarix.api.notification.OriginInitialisationListener;
import com.lansarix.api.notification.OriginNotificationListener;
import com.lansarix.api.notification.OriginNotificationListenerEntry;
import com.lansarix.api.telemetry.TelemetryEvent;
import com.lansarix.api.telemetry.TelemetryListener;
import com.lansarix.factory.CommonAndroidComponentFactory;
import com.lansarix.factory.CommonComponentFactory;
import com.lansarix.factory.LoggerFactory;
import com.lansarix.factory.WebViewFactory;
import com.lansarix.json.AuthenticateData;
import com.lansarix.json.CallResponse;
import com.lansarix.json.ContactData;
import com.lansarix.json.DeviceData;
import com.lansarix.json.ErrorData;
import com.lansarix.json.Friend;
import com.lansarix.json.GetContactsData;
import com.lansarix.json.LoginStateChangeData;
import com.lansarix.json.LoginStateChangeRequest;
import com.lansarix.json.SimpleTypedAuthorisedProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Acts as its own initialisation and push listener. The constructor registers it with the
 * NotificationCentre, so the page's init result and friend or badge pushes reach the overrides
 * below.
 */
public class OriginLibrary implements OriginInitialisationListener, OriginInternalPushListener, LogSource {
	//////////////////////////////////////////////////////////////////////
	// Internal constants
	//////////////////////////////////////////////////////////////////////
	private static final String LOGGER_TAG = "OriginLibrary";
	/**
	 * Route handed to showExpandedPage when directLogin is asked for the "origin" type.
	 */
	private static final String ORIGIN_DIRECT_LOGIN_PAGE = "login/origin";
	/**
	 * Request code for the email chooser. onActivityResult only logs it, so the email callback is
	 * not tied to this result.
	 */
	private static final int EMAIL_REQUEST_CODE = 6678;
	/**
	 * JavaScript function names run through the JavascriptBridge. This one is called only while
	 * the expanded view is showing.
	 */
	static final String TEMP_JS_CALL_FOR_BACK_BUTTON = "O.Public.UI.Back.pressed";
	private static final boolean STRICT_MODE = false;
	private static final boolean GET_FRIENDS_BLOCKS_ON_NULL = false;
	/**
	 * Called after a facebook direct login succeeds, with "facebook" and the login response as
	 * arguments.
	 */
	static final String TEMP_JS_CALL_FOR_DIRECT_LOGIN_SUCCESS = "O.Public.User.Authentication.login";
	static final String TEMP_JS_CALL_FOR_DIRECT_LOGOUT = "O.Public.User.Authentication.logout";
	/**
	 * Called from onWindowFocusChanged with the focus flag as its single argument.
	 */
	static final String TEMP_JS_CALL_FOR_WINDOW_FOCUS = "O.Public.UI.Focus.changed";
	/**
	 * These values go straight into ViewGroup.LayoutParams, so they are raw pixels, not
	 * density-scaled. The expanded container in the constructor is MATCH_PARENT instead.
	 */
	static final int UI_LOGO_SIZE = 64;				// thumb
	static final int UI_STRIP_WIDTH = 320;			// strip
	static final int UI_STRIP_HEIGHT = 80;
	static final int UI_EXPAND_WIDTH = 320;			// expanded
	static final int UI_EXPAND_HEIGHT = 480;
	/**
	 * Authenticator key that updateLoginStatus uses for both login and logout calls to
	 * SynergyIdManager.
	 */
	private static final String ORIGIN_MS_SYNERGY_ID_AUTHENTICATOR_STR = "originms";
	/**
	 * Permission string tested by checkSendSmsPermission.
	 */
	private static final String sendSmsPermission = "android.permission.SEND_SMS";
	//////////////////////////////////////////////////////////////////////
	// Core Origin System Values
	//////////////////////////////////////////////////////////////////////
	private OriginConfiguration config = null;
	
	public static final int ORIGIN_LIBRARY_MAJOR_VERSION = 0;
	public static final String ORIGIN_LIBRARY_MINOR_VERSION = "draft 1";
	
	//////////////////////////////////////////////////////////////////////
	// Android specific helper values
	//////////////////////////////////////////////////////////////////////
	private final Activity context = ApplicationEnvironment.getCurrentActivity();
	/**
	 * A null receiver field means "not registered". The lifecycle methods null these after
	 * unregistering, and the network receiver checks its own field to skip work after shutdown.
	 */
	private BroadcastReceiver m_networkChangeReceiver;
	private BroadcastReceiver m_synergyEnvironmentUpdateReceiver;
	/**
	 * Builds Uris, Intents, ComponentNames, screenshots and image views, so the Android object
	 * creation in this class goes through one replaceable factory.
	 */
	private final CommonAndroidComponentFactory commonAndroidComponentFactory;
	
	//////////////////////////////////////////////////////////////////////
	// Smart View values
	//////////////////////////////////////////////////////////////////////
	private final FrameLayout logoView;
	/**
	 * Containers exposed to the host through getViewElement. Only one of them holds the web view
	 * at a time.
	 */
	private final FrameLayout discoView;
	private final FrameLayout expandedView;
	/**
	 * The single web view moved between containers. It is not final because destroy nulls it on
	 * the UI thread.
	 */
	private WebView webView;
	/**
	 * Last badge count received. Only a change fires BADGE_COUNT_UPDATED.
	 */
	private int m_badgeCount;

	//////////////////////////////////////////////////////////////////////
	// Public HBC2 Objects
	//////////////////////////////////////////////////////////////////////
	private final JsonWrapper jsonWrapper;
	private final LoggerFactory loggerFactory;
	private final Logger logger;
	/**
	 * Carries notifications both to external listeners and to this object's own listener
	 * interfaces.
	 */
	private final NotificationCentre notificationCentre;
	private final LoginStateManager loginStateManager;
	
	//////////////////////////////////////////////////////////////////////
	// JNI Bridge objects
	//////////////////////////////////////////////////////////////////////
	private final JavascriptBridge jsBridge;
	/**
	 * Exposed to the page as the JavaScript object "nativeBridge". destroy nulls it after
	 * destroying it.
	 */
	private NativeBridge nativeBridge; // middle man between Origin JavaScript and Hard Coded Layer
	/**
	 * Stays false until the first originInitialisationSuccessful. It is atomic because it is read
	 * by public methods and set from a notification callback.
	 */
	private final AtomicBoolean initialised = new AtomicBoolean(false);
	/**
	 * Records which container holds the web view. uiThread_attachView updates it when the posted
	 * UI work runs. attachView reads it earlier, on the calling thread, to skip a switch to the
	 * current mode.
	 */
	private ViewMode currentAttachment = ViewMode.HIDDEN; // target after UI-Thread detachment complete

	//////////////////////////////////////////////////////////////////////
	// Deferred views
	//////////////////////////////////////////////////////////////////////
	private final Queue<Runnable> deferredExecutionQueue = new ConcurrentLinkedQueue<Runnable>();
	
	//////////////////////////////////////////////////////////////////////
	// Temporary Callbacks
	//////////////////////////////////////////////////////////////////////
	private final NativeCallback<Object> placeholderNullNativeCallback = new NativeCallback<Object>(Object.class) {
		// Shared callback for fire-and-forget JavaScript calls. Results and JS exceptions are both
		// discarded.
		@Override
		public CallResponse processCallback(Object response) { return null; }
		@Override
		public void processCallbackException(Object exceptionData) { /* nothing */ }
	};
	
	//////////////////////////////////////////////////////////////////////
	// Constructors / Singleton instance
	//////////////////////////////////////////////////////////////////////
	public OriginLibrary(WebViewFactory webViewFactory, LoggerFactory loggerFactory, CommonAndroidComponentFactory commonAndroidComponentFactory, CommonComponentFactory commonComponentFactory) {
		// Collaborators come from the factories. The Activity is taken from ApplicationEnvironment
		// when the field initialises, so a current activity must exist before construction.
		this.commonAndroidComponentFactory = commonAndroidComponentFactory;
		// The logo container is a fixed square of UI_LOGO_SIZE pixels on each side.
		logoView = webViewFactory.createFrameLayout(context);
		logoView.setLayoutParams(new ViewGroup.LayoutParams(UI_LOGO_SIZE,UI_LOGO_SIZE));

		discoView = webViewFactory.createFrameLayout(context);
		discoView.setLayoutParams(new ViewGroup.LayoutParams(UI_STRIP_WIDTH,UI_STRIP_HEIGHT));
		
		expandedView = webViewFactory.createFrameLayout(context);
		expandedView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

		// Created once here. It stays the only web view for this object's life.
		webView = webViewFactory.createWebView(context,false);
		
		jsonWrapper = commonComponentFactory.createJsonWrapper(loggerFactory);
		this.loggerFactory = loggerFactory;
		logger = loggerFactory.createLogger(LOGGER_TAG);
		// The NotificationCentre receives this object and the JSON wrapper so it can decode
		// notification payloads.
		notificationCentre = commonComponentFactory.createNotificationCentre(this,loggerFactory,jsonWrapper);
		
		loginStateManager = commonComponentFactory.createLoginStateManager(this);
		// Registering itself here means the page's initialisation result and push events reach
		// originInitialisationSuccessful, friendListUpdatePush and the other overrides.
		notificationCentre.addListener(OriginInitialisationListener.class,this);
		notificationCentre.addListener(OriginInternalPushListener.class,this);
		// The JavascriptBridge wraps the same web view, so page calls go to whichever container
		// currently shows it.
		jsBridge = commonComponentFactory.createJavascriptBridge(this,webView);
		nativeBridge = new NativeBridge(this);
		// The interface is added before loadOrigin loads the bootstrap page, because a JavaScript
		// interface only becomes visible to pages loaded after it is added.
		webView.addJavascriptInterface(nativeBridge, "nativeBridge"); // assuming webView is initialised

		boolean network;
		// Takes one snapshot of network state. It decides both the initial login status and
		// whether to load the page now.
		if(Network.getComponent().getStatus() == Network.Status.OK) {
			network = true;
		} else {
			network = false;
		}
		
		smsCentre = new SmsCentre(context, loggerFactory);
 		// currentAttachment already starts as HIDDEN, so this only logs "already attached" and
 		// posts no UI work.
 		setInnerMode(ViewMode.HIDDEN, false);

 		// determine login status from the cached "origin" data
 		AuthenticateData data = getLoginStateManager().getCachedData("origin");
 		// Example: cached origin data with a token and network OK gives AUTO_LOGGING_IN. A token
 		// while offline gives OFFLINE_USER. No data or a null token gives ANONYMOUS. The field is
 		// set directly, so construction makes no SynergyIdManager call and fires no
 		// LOGIN_STATUS_CHANGED.
 		if(data != null && data.getAccessToken() != null) {
 			if(network) {
 				// The status should be 'auto Login' if we are currently logging in
 				m_loginStatus = Origin.LoginStatus.AUTO_LOGGING_IN;
 			} else {
				// the status should be 'Offline user'
 				m_loginStatus = Origin.LoginStatus.OFFLINE_USER;
 			}
 		} else {
			// The status should be 'Anonymous'
 			m_loginStatus = Origin.LoginStatus.ANONYMOUS;
 		}
 		
 		// If we are online try to load origin
 		if(network) {
 			// If environment data is not yet available, loadOrigin does nothing. The environment
 			// receiver registered below retries when that data changes.
 			loadOrigin();
 		}
 		 
 		// setup network connectivity change receiver
 		if(m_networkChangeReceiver == null) {
 			// In a fresh object both receiver fields are null, so the constructor always registers
 			// both.
 			m_networkChangeReceiver = createNetworkChangeReceiver();
 			Utility.registerReceiver("nimble.notification.networkStatusChanged", m_networkChangeReceiver);
 		}
 		
 		// setup environment component load receiver. This receiver is needed to cope with the situation where 
 		// This library can be initialized even when the environment information is invalid.
 		if(m_synergyEnvironmentUpdateReceiver == null) {
 			m_synergyEnvironmentUpdateReceiver = createSynergyEnvironmentUpdateReceiver();
 			Utility.registerReceiver("nimble.environment.notification.startup_environment_data_changed", m_synergyEnvironmentUpdateReceiver);
 		}
 	}
	
	/**
	 * On every network status broadcast, reloads the page when online and updates the web view's
	 * network flag. When offline it changes nothing but that flag.
	 */
	private BroadcastReceiver createNetworkChangeReceiver() {
   		return new BroadcastReceiver(){
   			public void onReceive(Context context, Intent intent)
   			{
   				// onStop and onDestroy null this field after unregistering, so a broadcast already
   				// in flight skips the web view work.
   				if(m_networkChangeReceiver != null){

   					boolean bOnline = (Network.getComponent().getStatus() == Network.Status.OK)? true : false;
   					if(bOnline) {
   						loadOrigin();
   					}

   					webView.setNetworkAvailable(bOnline);

   				} else {
   					Log.Helper.LOGD(this, "Event receiver fired, but component shutdown. Skipping action accessing other components.");
   				}
           	}
   		};
   	}
	
	/**
	 * Reloads on each environment data change. loadOrigin itself returns early when sell ID and
	 * URLs match the current config, so repeated broadcasts do not reload the page.
	 */
	private BroadcastReceiver createSynergyEnvironmentUpdateReceiver() {
   		return new BroadcastReceiver(){
   			public void onReceive(Context context, Intent intent)
   			{
   			    loadOrigin();
           	}
   		};
   	}
	
	//////////////////////////////////////////////////////////////////////
	// Logger Source
	//////////////////////////////////////////////////////////////////////
	@Override
	public String getLogSourceTitle() { return "Origin"; }
	
	//////////////////////////////////////////////////////////////////////
	// Misc
	//////////////////////////////////////////////////////////////////////
	private void loadOrigin() {
		// Requires environment data and a valid sell ID. Invalid URLs are only logged, and values
		// stored in shared preferences override the environment URLs. The config is built lazily
		// on the first pass, so that pass always loads the page. Later passes return without
		// loading when all three values are unchanged. Example: two network-up broadcasts with the
		// same environment load the bootstrap page once, then return early at the comparison.
		ISynergyEnvironment synergyEnv = SynergyEnvironment.getComponent();
		if(synergyEnv.isDataAvailable()) {
			String sellId = synergyEnv.getSellId();
			String applicationLoaderUrl = synergyEnv.getServerUrlWithKey("origincasualapp.url");
			String serverEndpointUrl = synergyEnv.getServerUrlWithKey("origincasualserver.url");

			if(!Utility.validString(sellId)) {
				Log.Helper.LOGE("Not a valid sell ID from SynergyEnvironment, %s", sellId);
				return;
			} else {
				if(!Utility.validString(applicationLoaderUrl)) {
					Log.Helper.LOGE("Not a valid applicationLoaderUrl from SynergyEnvironment, %s", applicationLoaderUrl);
				}
				if(!Utility.validString(serverEndpointUrl)) {
					Log.Helper.LOGE("Not a valid serverEndpointUrl from SynergyEnvironment, %s", serverEndpointUrl);
				}
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ApplicationEnvironment.getComponent().getApplicationContext());
				String customApplicationLoaderUrl = preferences.getString("NimbleCustomizedOriginMSApplicationLoaderUrl", null);
				String customServerEndponintUrl = preferences.getString("NimbleCustomizedOriginMSServerEndpointUrl", null);
				if(Utility.validString(customApplicationLoaderUrl))
				{
					applicationLoaderUrl = customApplicationLoaderUrl;
				}
				if(Utility.validString(customServerEndponintUrl))
				{
					serverEndpointUrl = customServerEndponintUrl;
				}
				// config stays null until this point, so getApplicationId and the URL getters need
				// one successful pass through here first.
				if(config == null)
				{
					config = OriginConfigurationFactory.createForNimbleConfiguration(Base.getConfiguration());
				}
				else
				{
					if(TextUtils.equals(config.getApplicationId(), sellId) && TextUtils.equals(config.getApplicationLoaderUrl(), applicationLoaderUrl) && TextUtils.equals(config.getServerEndpointUrl(), serverEndpointUrl))
					{
						// all data are the same. don't need to update
						return;
					}
				}

				config.setApplicationId(sellId);
				// URLs are replaced only when both are non-null. Otherwise the config keeps its
				// earlier or factory-supplied URLs while still taking the new sell ID.
				if(applicationLoaderUrl != null && serverEndpointUrl != null) {
					config.setApplicationLoaderUrl(applicationLoaderUrl);
					config.setServerEndpointUrl(serverEndpointUrl);
				}
			}

			// The bootstrap URL comes from the config, which now holds the sell ID and URLs chosen
			// above.
			webView.loadUrl(config.getBootstrapUrl());
		}
	}

	/**
	 * Does nothing when the status is unchanged. AUTO_LOGGING_IN and LIVE_USER log in to
	 * SynergyIdManager with the synergy ID from the cached origin data. ANONYMOUS and OFFLINE_USER
	 * log out. Any other status skips SynergyIdManager. Every real change ends with
	 * LOGIN_STATUS_CHANGED, for example with the body {"status":"LIVE_USER"}.
	 */
	private void updateLoginStatus(Origin.LoginStatus newStatus) {
		if( m_loginStatus != newStatus)
        {
            m_loginStatus = newStatus;
            
            if((newStatus != Origin.LoginStatus.ANONYMOUS) && (newStatus != Origin.LoginStatus.OFFLINE_USER)){
                if((newStatus == Origin.LoginStatus.AUTO_LOGGING_IN) || (newStatus == Origin.LoginStatus.LIVE_USER))
                {
                	// need to convey the nid login info to synergyidmanager
                    Map<String, AuthenticateData> authentications = this.getLoginDetails();
                    if(authentications != null && authentications.get("origin") != null)
                    {
                    	String userSynergyId = authentications.get("origin").getSynergyId();
                        
                        if(userSynergyId != null)
                        {
                    		// A missing origin entry or synergy ID is only logged. The status
                    		// change and notification still go ahead.
                    		SynergyIdManagerError error = SynergyIdManager.getComponent().login(userSynergyId, ORIGIN_MS_SYNERGY_ID_AUTHENTICATOR_STR);   
                            if(error != null)
                            {
                                logger.error(String.format("Error asking SynergyIdManager to logout of authenticator, %s. Error: %s",ORIGIN_MS_SYNERGY_ID_AUTHENTICATOR_STR,error));
                            }
                        }
                        else
                        {
                        	logger.error("Expected JSON key \"synergyId\" in origin authentications dictionary.");
                        }
                    }
                    else
                    {
                    	logger.error("Expected non-nil origin authentication dictionary to extract Synergy Id");                    
                    }
                }
            } else {
                SynergyIdManagerError error = SynergyIdManager.getComponent().logout(ORIGIN_MS_SYNERGY_ID_AUTHENTICATOR_STR);
                if(error != null)
                {
                    logger.error(String.format("Error asking SynergyIdManager to logout of authenticator, %s. Error: %s",ORIGIN_MS_SYNERGY_ID_AUTHENTICATOR_STR,error));
                }
            }
            
            // The JSON body is built by string concatenation from the enum's toString.
            getNotificationCentre().fireNotification("LOGIN_STATUS_CHANGED", "{\"status\":\"" + newStatus.toString() + "\"}");
        }
	}
	
	/**
	 * Builds a new bridge on every call and stores it in the field before returning it. Returns
	 * null when the nimble facebook component is absent, and then logs an error on each attempt,
	 * since getFacebookBridge retries whenever the field is null.
	 */
	private FacebookBridge acquireFacebookBridge() {
		FacebookBridge fbBridge = null;
		if(facebookClassExists()) {
			this.fbBridge = new FacebookBridge(this);
			this.fbBridge.loadSettings();
			fbBridge = this.fbBridge;
		} else {
			logger.error("Could not create Facebook bridge as no Facebook library found !");
		}
		return fbBridge;
	}
	
	//////////////////////////////////////////////////////////////////////
	// LIFE CYCLE
	//////////////////////////////////////////////////////////////////////
	public ActivityCallbacks getActivityCallbacks() { return new InternalActivityCallbacks(); }
	
	/**
	 * Lets the host Activity forward its lifecycle here. onStart and onResume are only logged.
	 * getActivityCallbacks builds a new instance on each call, and each instance creates its own
	 * logger lazily.
	 */
	class InternalActivityCallbacks implements ActivityCallbacks {
		private Logger logger;
		private Logger logger() {
			if(logger == null) {
				logger = getLoggerFactory().createLogger("Origin_AC");
			}
			return logger;
		}
		public void onCreate(Bundle savedInstanceState) { OriginLibrary.this.onCreate(savedInstanceState); }
		public void onRestoreInstanceState(Bundle outState) {  OriginLibrary.this.onRestoreInstanceState(outState); }
		public void onStart() { logger().debug("onStart"); }
		public void onResume() { logger().debug("onResume"); }
		public void onRestart() { OriginLibrary.this.onRestart(); }
		public void onPause() { OriginLibrary.this.onPause(); }
		public void onStop() { OriginLibrary.this.onStop(); }
		public void onDestroy() { OriginLibrary.this.onDestroy(); }
		public void onSaveInstanceState(Bundle outState) { OriginLibrary.this.onSaveInstanceState(outState); }
		public void onActivityResult(int requestCode, int resultCode, Intent data) { OriginLibrary.this.onActivityResult(requestCode,resultCode,data); }
		public void onWindowFocusChanged(boolean hasFocus) { OriginLibrary.this.onWindowFocusChanged(hasFocus); }
		public boolean onBackPressed() { return OriginLibrary.this.onBackPressed(); }
	}
	
	void onCreate(Bundle savedInstanceState) {
		logger.trace("onCreate()");
	}
	void onRestoreInstanceState(Bundle outState) {
	}
	
	/**
	 * Re-registers the receivers that onStop removed. Status or environment broadcasts sent while
	 * stopped were not received, and nothing here replays them.
	 */
	void onRestart() {
		logger.trace("onRestart()");
		if(smsCentre != null)
		{
			smsCentre.onRestart();
		}
		
		// setup network connectivity change receiver
 		if(m_networkChangeReceiver == null) {
 			m_networkChangeReceiver = createNetworkChangeReceiver();
 			Utility.registerReceiver("nimble.notification.networkStatusChanged", m_networkChangeReceiver);
 		}
 		
 		// setup environment component load receiver. This receiver is needed to cope with the situation where 
		// This library can be initialized even when the environment information is invalid.
 		if(m_synergyEnvironmentUpdateReceiver == null) {
 			m_synergyEnvironmentUpdateReceiver = createSynergyEnvironmentUpdateReceiver();
 			Utility.registerReceiver("nimble.environment.notification.startup_environment_data_changed", m_synergyEnvironmentUpdateReceiver);
 		}
	}
		
	void onPause() {
		logger.trace("onPause()");
	}
	/**
	 * Unregisters both receivers and nulls their fields, which also makes any late onReceive skip
	 * its web view work.
	 */
	void onStop() {
		logger.trace("onStop()");
		
		if(smsCentre != null)
		{
			smsCentre.onStop();
		}
		
		// unregister network change notification
		if(m_networkChangeReceiver != null)
		{
			Utility.unregisterReceiver(m_networkChangeReceiver);
			m_networkChangeReceiver = null;
		}
		
		if(m_synergyEnvironmentUpdateReceiver != null)
		{
			Utility.unregisterReceiver(m_synergyEnvironmentUpdateReceiver);
			m_synergyEnvironmentUpdateReceiver = null;
		}
	}

	/**
	 * Does the same unregistering as onStop. Repeat calls do nothing because the fields are
	 * already null. destroy calls this first.
	 */
	void onDestroy() {
		Log.Helper.LOGD(this, "onDestroy()");
		if(m_networkChangeReceiver != null)
		{
			Utility.unregisterReceiver(m_networkChangeReceiver);
			m_networkChangeReceiver = null;
		}
		if(m_synergyEnvironmentUpdateReceiver != null)
		{
			Utility.unregisterReceiver(m_synergyEnvironmentUpdateReceiver);
			m_synergyEnvironmentUpdateReceiver = null;
		}
	}
	void onSaveInstanceState(Bundle outState) {
	}
	void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger.trace("onActivityResult(" + requestCode + ", " + resultCode + ")");
	}
	
	void onWindowFocusChanged(boolean hasFocus) {
		logger.trace("onWindowFocusChanged(" + hasFocus + ")");
		// The page is told of every focus change, with the boolean as the JS argument.
		getJavascriptBridge().executeJavascript(placeholderNullNativeCallback,TEMP_JS_CALL_FOR_WINDOW_FOCUS,hasFocus);
	}
	/**
	 * When expanded, the press goes to the page and false is returned. In any other mode it
	 * returns true without calling the page.
	 */
	boolean onBackPressed() {
		boolean handled = false;
		if(getViewState() == ViewMode.EXPANDED) {
			getJavascriptBridge().executeJavascript(placeholderNullNativeCallback,TEMP_JS_CALL_FOR_BACK_BUTTON);
		} else { 
			handled = true; }
		return handled;
	}
	
	//////////////////////////////////////////////////////////////////////
	// Java Functionality Bridge
	//////////////////////////////////////////////////////////////////////
	void authenticate(final JavascriptCallback callback, String type, String scope) {
		ErrorData errorResponse = new ErrorData("Unsupported authentication type: '" + type + "'");
		if("facebook".equalsIgnoreCase(type)) {
			if(facebookClassExists()) {
				// Wraps the caller's callback so that a successful login also fires
				// LOGIN_STATE_CHANGED before the response is passed on.
				JavascriptCallback authCallback = new AuthenticateJavascriptCallback(type,callback);
				getFacebookBridge().login(authCallback, config.getForceFacebookLegacyLogin(), scope);
				return;
			} else {
				final String reason = "facebook component doesn't exist";
				logger.warn("authenticate(): received request for Facebook which could not be fulfilled - " + reason);
				errorResponse = new ErrorData("Could not authenticate using Facebook - " + reason);
			}
		} else if("origin".equalsIgnoreCase(type)) {
			logger.warn("authenticate(): Not currently supported - authenticate type: '" + type + "'");
		} else {
			logger.warn("authenticate(): Unknown authenticate type: '" + type + "'");
		}
		callback.callback(errorResponse);
	}
	
	/**
	 * Builds one provider per cached login type, in the order getCachedTypes returns them, which
	 * the LinkedHashMap keeps. A type with null cached data still gets a provider, built from that
	 * null data.
	 */
	Map<String,AuthorisedProvider> getAuthorisedProviders() {
		Map<String,AuthorisedProvider> authorisedProvider = new LinkedHashMap<String,AuthorisedProvider>();
		
		for(String type : getLoginStateManager().getCachedTypes()) {
			AuthenticateData data = getLoginStateManager().getCachedData(type);
			AuthorisedProvider provider = new SimpleTypedAuthorisedProvider(type,data);
			authorisedProvider.put(type, provider);
			if(data == null) {
				logger.debug("getAuthorisedProviders: '" + type + "' provider enabled - not logged in");
			} else {
				logger.debug("getAuthorisedProviders: '" + type + "' provider enabled and logged in");
			}
		}
		logger.debug("getAuthorisedProviders: origin provider disabled");
		return authorisedProvider;
	}
	
	
	@Deprecated
	String getGameId() { return getApplicationId(); }
	
	CallResponse getContacts() {
		ContentResolver cr = context.getContentResolver();
		Cursor cur;
		try {
			// A SecurityException, for example when the contacts permission is not granted,
			// becomes ErrorData instead of propagating.
			cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null); 
		} catch(SecurityException se) {
			logger.error("Could not lookup contacts", se);
			return new ErrorData("Could not lookup contacts due to exception: " + se.getMessage());
		}

		// Column indexes are looked up once and reused for every row.
		final int idColumnIdx = cur.getColumnIndex(ContactsContract.Contacts._ID);
		final int nameColumnIdx = cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME); 
    	
		List<ContactData> contacts = new ArrayList<ContactData>();
		
        // Each contact triggers two more queries, for emails and for phone numbers. N contacts
        // cost 1 + 2N queries on the calling thread.
        while (cur.moveToNext()) {
            String id = cur.getString(idColumnIdx) ; 
            String name = cur.getString(nameColumnIdx); 
            
            List<String> emails = getContactData(cr,id,ContactsContract.CommonDataKinds.Email.CONTENT_URI,ContactsContract.CommonDataKinds.Email.CONTACT_ID,ContactsContract.CommonDataKinds.Email.DATA);
            List<String> phonenumbers = getContactData(cr,id,ContactsContract.CommonDataKinds.Phone.CONTENT_URI,ContactsContract.CommonDataKinds.Phone.CONTACT_ID,ContactsContract.CommonDataKinds.Phone.NUMBER);
            
            logger.debug("CONTACT: '" + name + "' - " + emails + " " + phonenumbers);
            // Keeps a contact that has at least one email or at least one phone number. Example: a
            // name with no email and no phone is dropped.
            if(!(emails.size() <= 0) || !(phonenumbers.size() <= 0)) {
            	contacts.add(new ContactData(name,emails,phonenumbers));
            }
        }
        cur.close();
        CallResponse response = new GetContactsData(contacts);
        return response;
	}
	
	/**
	 * Binds the contact ID through the "?" placeholder. Returns every value in cursor order, which
	 * is an empty list when none match.
	 */
	List<String> getContactData(ContentResolver cr, String id, Uri contentUri, String contactIdColumn, String dataColumn) {
		List<String> values = new ArrayList<String>();
        Cursor cursor = cr.query(contentUri, null,  contactIdColumn + " = ?", new String[]{id}, null);
        
        int columnIdx = cursor.getColumnIndex(dataColumn);
        while (cursor.moveToNext()) {
        	String data = cursor.getString(columnIdx);
        	values.add(data);
        }
        cursor.close();
    	return values;
	}

	CallResponse getDeviceInfo() {
		return new DeviceData(this);
	}
	
	
	String getOriginAppMode() {
		// Reports the mode recorded in currentAttachment, which can lag a switch still waiting on
		// the UI thread.
		return currentAttachment.modeString;
	}

	
	/**
	 * Gets no special handling, so the URL must pass launchBrowser's http/https check. Example: a
	 * "market:" URL comes back as ErrorData.
	 */
	CallResponse launchAppStore(String appStoreUrl) {
		logger.debug("Passing app store url '" + appStoreUrl + "' straight to launchBrowser");
		return launchBrowser(appStoreUrl);
	}
	
	/**
	 * Returns null on success. Returns ErrorData when parsing or intent creation throws, when the
	 * scheme is not http or https (compared case-insensitively), or when no activity can handle
	 * the intent.
	 */
	CallResponse launchBrowser(String url) {
		final Intent launchBrowser;
		try {
			final Uri uriUrl = commonAndroidComponentFactory.parseUri(url);
			final String scheme = uriUrl.getScheme();
			if(!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
				return new ErrorData("URL passed ('" + url + "') is not a valid browser URL");
			}
			launchBrowser = commonAndroidComponentFactory.createIntent(Intent.ACTION_VIEW, uriUrl);
		} catch(Exception e) {
			return new ErrorData("URL passed ('" + url + "') is invalid: " + e.getMessage());
		}
		
		ErrorData data;
		try { 
		    context.startActivity(launchBrowser); 
		    data = null;
		} catch(ActivityNotFoundException anfe) {
			logger.error("Bad URL: " + url, anfe);
			data = new ErrorData("Could not open browser for URL passed ('" + url + "'): " + anfe.getMessage());
		}
	    
	    return data;
	}
	
	/**
	 * Tries each identifier in order and returns null at the first launch that starts. An empty
	 * array goes straight to the fallback. With no fallback URL the result is ErrorData.
	 */
	CallResponse launchGame(String[] launchIds, String appStoreFallbackUrl) {
		for(String launchId : launchIds) {
			if(attemptLaunchApplication(launchId)) {
				return null;
			}
		}
		
		CallResponse response;
		if(appStoreFallbackUrl != null) {
			response = launchAppStore(appStoreFallbackUrl);
		} else {
			response = new ErrorData("Could not launch game; no app store fallback url given !");
		}
		return response;
	}
	
	/**
	 * Identifier format is "package" or "package/suffix". The component class is the package name
	 * with the suffix appended directly. Example: "com.example.game/.Main" targets class
	 * "com.example.game.Main". Segments after the second are ignored. A bare package uses the
	 * PackageManager launch intent, which can be null, and null makes this return false.
	 */
	private boolean attemptLaunchApplication(final String applicationIdentifier) {
		Intent launchIntent = null;  
		if(applicationIdentifier == null) {
			logger.warn("ignoring null launch game request entry");	
		} else {
			logger.info("Attempting to launch: '" + applicationIdentifier + "'");
			final String[] split = applicationIdentifier.split("/");
			// Both "" and "/Main" split to an empty first element and are rejected here.
			if(split[0].length() == 0) {
				logger.warn("Empty application identifier ('') ignored !");	
			} else {
				final String packageName = split[0];
				final String activityName = split.length > 1 ? split[1] : null;
				if(split.length > 2) {
					logger.info("Ignoring extra data passed in application identifier: " + Arrays.asList(split).subList(2, split.length));
				}
			    if(activityName == null) {
			        launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
			    } else {
			    	launchIntent = commonAndroidComponentFactory.createIntent(Intent.ACTION_MAIN);
			        ComponentName componentName = commonAndroidComponentFactory.createComponentName(packageName, packageName + activityName);  
			        launchIntent.setComponent(componentName);
			    }
		    }
		}
	    if(launchIntent != null) {
	    	// Launches from outside the host's task. Any exception from startActivity is logged
	    	// and turns into false.
	    	launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    try {
			    context.startActivity(launchIntent);
			    return true;
		    } catch(Exception ex) {
		    	logger.error("Could not launch Application", ex);
		    }
	    }
		return false;
	}
	
	//note: subject not mandatory for SMS/txt
	void sendMessage(final JavascriptCallback callback, final String type, final String recipient, final String subject, final String message) {
		logger.info("Attempting to send '" + type + "' to '" + recipient + "'");
		if(recipient == null) {
			callback.callback(new ErrorData("A recipient must be supplied"));
		} else if(message == null) {
			callback.callback(new ErrorData("A message must be supplied"));
		} else if("email".equalsIgnoreCase(type)) {
			if(subject == null) {
				callback.callback(new ErrorData("A subject must be supplied"));
			} else {
				sendEmailMessage(callback,recipient,subject,message);
			}
		} else if("sms".equalsIgnoreCase(type)) {
			if(subject != null) { logger.debug("Ignoring subject on SMS: '" + subject + "'"); }
			sendSmsMessage(callback, recipient, message);
		} else if("fb.install".equalsIgnoreCase(type)) {
			FacebookBridge fb = getFacebookBridge();
			if(fb != null) {
				fb.requestFriendInstall(callback, subject, message, recipient, config.useFrictionlessFacebookDialogs());
			} else {
				logger.error("Cannot perform '" + type + "' - facebook not enabled");
				callback.callback(new ErrorData("Cannot handle type '" + type + "' due lack of Facebook"));
			}
		} else {
			logger.error("Unknown message type: '" + type + "'");
			callback.callback(new ErrorData("Unknown messaging type '" + type + "'"));
		}
	}
	
	private void sendSmsMessage(final JavascriptCallback callback, final String phoneNumber, final String message) {
		
		// Each outcome hook reports to the JavaScript callback: null on success, otherwise
		// ErrorData with a reason, including the raw code for unknown results.
		final SmsCentre.SmsMessage smsMessage = new SmsCentre.SmsMessage(phoneNumber,null,message,true) {
			@Override
			public void onSentOk() { callback.callback(null); }
			@Override public void onSentGeneralFailure() { error("SMS General Send Failure"); }
			@Override public void onSentNoService() { error("Could not send SMS due to no signal"); }
			@Override public void onSentRadioOff() { error("Could not send SMS - 'radio' is off"); }
			@Override public void onSentUnknown(int rc) { error("Unknown SMS Failure (rc=" + rc + ")"); }
			private void error(String reason) {
				callback.callback(new ErrorData(reason));
			}
		};
		this.smsCentre.sendMessage(smsMessage);
	}

	/**
	 * Success is reported as soon as the chooser starts, not when a mail is actually sent. Only a
	 * missing email client is reported as an error.
	 */
	private void sendEmailMessage(final JavascriptCallback callback, final String emailAddress, final String subject, final String message) {
	final Intent i = new Intent(Intent.ACTION_SEND);  
	i.setType("message/rfc822");  
	i.putExtra(Intent.EXTRA_EMAIL  , new String[]{emailAddress});  
	i.putExtra(Intent.EXTRA_SUBJECT, subject);  
	i.putExtra(Intent.EXTRA_TEXT   , message);  
 
		try {  
			context.startActivityForResult(Intent.createChooser(i, "Send mail using:"), EMAIL_REQUEST_CODE);  
		} catch (android.content.ActivityNotFoundException ex) {  
			logger.fatal("No email clients: " + ex.getMessage());
			callback.callback(new ErrorData("No email clients: " + ex.getMessage()));
			return;
		}
		callback.callback(null);
	}
	
	/**
	 * With no listener set, events are dropped and null is returned. Events without a timestamp
	 * all get the same "now" for the batch, and the passed-in events are changed in place. A
	 * listener exception becomes ErrorData naming its class and message.
	 */
	CallResponse sendTelemetry(List<TelemetryEvent> events) {
		ErrorData data = null;
		if(telemetryListener != null) {
			String now = Utils.formatAsCompactTime(System.currentTimeMillis());
			for(TelemetryEvent event : events) {
				if(event.getTimestamp() == null) {
					event.setTimestamp(now);
				}
			}
			try {
				telemetryListener.sendTelemetry(events);
			} catch(Exception e) {
				data = new ErrorData("Exception: " + e.getClass().getName() + " :: " + e.getMessage());
			}
		}
		return data;
	}
	
	/**
	 * An unknown mode string gives ErrorData. A known one switches views with the notification
	 * enabled, so VIEW_CHANGE_STARTING fires, unlike showView, which instead tells the page.
	 */
	CallResponse setOriginAppMode(String mode) {
		logger.debug("Set app mode = '" + mode + "' from '" + currentAttachment + "'");
		final ViewMode viewMode = ViewMode.lookup(mode);
		ErrorData data;
		if(viewMode == null) {
			logger.warn("setOriginAppMode: Unsupported / Unknown mode: '" + mode + "'");
			data = new ErrorData("setOriginAppMode does not support '" + mode + "'");
		} else {
			setInnerMode(viewMode, true);
			data = null;
		}
		return data;
	}

	//////////////////////////////////////////////////////////////////////
	// STATE SAVING
	//////////////////////////////////////////////////////////////////////
	LoginStateManager.StateChangeFailureRecord storeLoginState(String loginStates) {
		
		// Returns null when every requested change succeeds and the failure record otherwise.
		// Login status is recomputed only when at least one change succeeded, from whether the
		// cached origin data now has a token.
		final LoginStateChangeRequest request = getJsonWrapper().fromJson(loginStates, LoginStateChangeRequest.class);

		LoginStateManager.StateChangeFailureRecord result = getLoginStateManager().storeLoginState(request);
		Map<String, String> successfullyChanged = result.getSuccessfullyChanges();
		if (!successfullyChanged.isEmpty()) {
			//the first call stores the data, if we succeeded, try to update the state
			AuthenticateData data = getLoginStateManager().getCachedData("origin");
			if (data != null && data.getAccessToken() != null) {
				updateLoginStatus(Origin.LoginStatus.LIVE_USER);
			} else {
				updateLoginStatus(Origin.LoginStatus.ANONYMOUS);
			}
			// The body is the JSON of only the types that changed, so listeners never see failed
			// entries.
			notificationCentre.fireNotification("LOGIN_STATE_CHANGED", getJsonWrapper().toJson(successfullyChanged));
		}

		//all calls are done, if successfully, send back a null
		if (result.isSuccessful()) {
			result = null;
		}
		return result;
	}
	
	/**
	 * Both read config, which is null until loadOrigin has accepted a valid sell ID.
	 */
	String getApplicationLoaderUrl() {
		return config.getApplicationLoaderUrl();
	}

	String getServerEndpointUrl() {
		return config.getServerEndpointUrl();
	}
	//////////////////////////////////////////////////////////////////////
	// Public API
	//////////////////////////////////////////////////////////////////////
	public String getApplicationId() {
		return config.getApplicationId();
	}
	
	public String getDesiredLanguage() {
		
		// Null until setLanguage is first called.
		return desiredLanguage;
	}
	
	public Display getDisplay() {
		return context.getWindowManager().getDefaultDisplay();
	}

	public View getViewElement(ViewMode mode) {
		
		return getViewElement0(mode);
	}
	
	/**
	 * Returns null for a null mode and for HIDDEN, since HIDDEN has no container.
	 */
	private FrameLayout getViewElement0(ViewMode mode) {
		FrameLayout layout = null;
		if(mode == null) {
			logger.debug("Null is not a vaid view");
		} else {
			switch(mode) {
			case LOGO:
				layout = logoView;
				break;
			case DISCOVERY_STRIP:
				layout = discoView;
				break;
			case EXPANDED:
				layout = expandedView;
				break;
			default: logger.debug("Could not get view for '" + mode + "'");
			}
		}
		return layout;
	}
	
	public ViewMode getViewState() { return currentAttachment; }
	
	/**
	 * Before initialisation the call is queued, and the queued runnable calls showView again,
	 * which then takes the initialised branch. After initialisation the view switches without
	 * VIEW_CHANGE_STARTING, and the page is told the new mode string.
	 */
	public void showView(final ViewMode viewMode) {

		
		if(!isInitialised()) {
			logger.trace("Deferring execution of showView: " + viewMode);
			deferExecutionUntilInitialisation(new Runnable() { public void run() { showView(viewMode); } });
		} else {
			// internal so we know we need to send mode set message to Origin
			setInnerMode(viewMode, false);
			jsBridge.executeJavascript(placeholderNullNativeCallback, "O.Public.Mode.set", viewMode.modeString);
		}
	}
	
	@Override
	public boolean originInitialisationSuccessful() {
		logger.info("INITIALISATION EVENT RECEIVED - SUCCESSFUL");
		if(!isInitialised()) {
			this.initialised.set(true);
			
			while(!deferredExecutionQueue.isEmpty()) {
				final Runnable deferredExecutable = deferredExecutionQueue.remove();
				runOnUiThread(deferredExecutable);
			}
		}
		return false; // do not remove listener
	}

	
	@Override
	public boolean originInitialisationFailure() {
		// Setting OFFLINE_USER triggers a SynergyIdManager logout and LOGIN_STATUS_CHANGED, but
		// only when the status was something else.
		updateLoginStatus(Origin.LoginStatus.OFFLINE_USER);
		logger.info("INITIALISATION EVENT RECEIVED - FAILURE");
		// listener will not be removed
		return false;
	}
	
	@Override
	public boolean friendListUpdatePush(final Friend[] friends) {
		updateFriendCache(friends);
		eventNotification(NotificationCentre.KnownEvents.FRIEND_LIST_UPDATE.name(), "{}");
		return false;
	}
	
	@Override
	public boolean logoBadgeCountUpdatePush(int badgeCount) {
		// Example: pushes of 3, 3 and 5 fire two notifications, the first with {"badgeTotal":"3"}.
		// The count is sent as a JSON string, not a number.
		if(m_badgeCount != badgeCount)
        {
            m_badgeCount = badgeCount;
            eventNotification(NotificationCentre.KnownEvents.BADGE_COUNT_UPDATED.name(), "{\"badgeTotal\":\""+Integer.toString(m_badgeCount)+"\"}");
        }
		return false;
	}
	
	@Override
	public String toString() { return "<Origin Core>"; }
	
	/**
	 * The data comes from the LoginStateManager cache, not from the page.
	 */
	public Map<String,AuthenticateData> getLoginDetails(){ return getLoginStateManager().getCachedLoginDetails(); };
	public Origin.LoginStatus getLoginStatus() { return m_loginStatus; };
	
	/**
	 * Only logs when called before initialisation. While the cache is null it starts an
	 * asynchronous refresh and returns null. Later calls return the unmodifiable list that
	 * FriendsListCallback stored.
	 */
	public List<Friend> getCachedFriendsList() {
		checkInitialised("getCachedFriendsList");
		if(friendsListCache == null) {
			refreshFriendsList();
		}
		return friendsListCache;
	}
	
	//return the current badge count, probably it isn't good idea to have this method here, but we do need it currently.
	public int getLogoBadgeCount(){
		return m_badgeCount;
	}
	public void refreshFriendsList() {
		// The result arrives later in FriendsListCallback.processCallback, which fills the cache.
		jsBridge.executeJavascript(friendsNativeCallback, "O.Public.User.Friends.get");
	}
	
	/**
	 * Queued before initialisation, like showView. Afterwards it asks the page to route to pageId.
	 */
	public void showExpandedPage(final String pageId) {
		if(!isInitialised()) {
			logger.trace("Deferring execution of showExpandedPage: " + pageId);
			deferExecutionUntilInitialisation(new Runnable() { public void run() { showExpandedPage(pageId); } });
		} else {
			jsBridge.executeJavascript(placeholderNullNativeCallback, "O.Public.Route.set", pageId);
		}
	}
	/**
	 * The cache check uses the type unchanged, while the type match lowercases it with Locale.US.
	 * Returns whether a login was started, not whether it succeeded. For facebook, a success
	 * response is passed to the page's login function and errors are dropped. For origin, the
	 * login page is opened, which may be queued until initialisation.
	 */
	public boolean directLogin(final String type, String extraParameters) {

		boolean loginStarted = false;
		// Avoid direct login if auth data exists for type
		if(getLoginStateManager().getCachedData(type) != null) {
			logger.debug("Already appear to be logged in for '" + type + "' - will not attempt login");
		} else {
			String lowerType = type.toLowerCase(Locale.US);
			if("facebook".equals(lowerType)) {
				FacebookBridge fbBridge = getFacebookBridge();
				if(fbBridge == null) {
					logger.debug("Facebook bridge not available - cannot direct login to facebook");
				} else {
					JavascriptCallback callback = new JavascriptCallback() {
						@Override
						public void callback(CallResponse response) {
							if(!(response instanceof ErrorData)) {
								jsBridge.executeJavascript(placeholderNullNativeCallback, TEMP_JS_CALL_FOR_DIRECT_LOGIN_SUCCESS,"facebook",response);
							}
						}
					};
					fbBridge.login(callback, extraParameters);
					loginStarted = true;
				}
			} else if("origin".equals(lowerType)) {
				showExpandedPage(ORIGIN_DIRECT_LOGIN_PAGE);
				loginStarted = true;
			} else {
				logger.debug("Unsupported login type '" + lowerType + "'");
			}
		}
		return loginStarted;
	}
	/**
	 * Only asks the page to log out. No local login state or status is changed here.
	 */
	public void directLogout() {
		jsBridge.executeJavascript(placeholderNullNativeCallback, TEMP_JS_CALL_FOR_DIRECT_LOGOUT);
	}
	
	/**
	 * Backed by the atomic flag, so any thread can read it.
	 */
	public boolean isInitialised() { return initialised.get(); }

	//////////////////////////////////////////////////////////////////////
	// PUBLIC LISTENER API
	//////////////////////////////////////////////////////////////////////
	public void setTelemetryListener(TelemetryListener telemetryListener) {
		// Passing null turns telemetry off, and sendTelemetry then returns null without sending.
		logger.debug("Changing telemetry listener to " + telemetryListener);
		this.telemetryListener = telemetryListener;
	}
	
	/**
	 * These overloads delegate to the NotificationCentre. The class-keyed ones match the
	 * registrations made in the constructor.
	 */
	public OriginNotificationListenerEntry addNotificationListener(OriginNotificationListener listener) {
		return notificationCentre.addListener(listener);
	}
	
	public <T extends OriginNotificationListener> OriginNotificationListenerEntry addNotificationListener(Class<T> listenerClass, T listener) {
		return notificationCentre.addListener(listenerClass,listener);
	}
	
	public void removeNotificationListener(OriginNotificationListener listener) {
		notificationCentre.removeListener(listener);
	}
	
	public <T extends OriginNotificationListener> void removeNotificationListener(Class<T> listenerClass, T listener) {
		notificationCentre.removeListener(listenerClass,listener);
	}
	
	//////////////////////////////////////////////////////////////////////
	// Friends list callback
	//////////////////////////////////////////////////////////////////////
	class FriendsListCallback extends NativeCallback<Friend[]> {
		/**
		 * Stores the friends array the page returns and announces FRIEND_LIST_UPDATE. JS
		 * exceptions are only logged, so the cache keeps its previous value.
		 */
		FriendsListCallback() { super(Friend[].class); }
		@Override
		public CallResponse processCallback(Friend[] response) {
			updateFriendCache(response);
			eventNotification(NotificationCentre.KnownEvents.FRIEND_LIST_UPDATE.name(), "{}");
			return null; // data is in response parameter
		}
		private void wakeBlockedGet() {
			synchronized(this) {
				this.notifyAll();
			}
		}
		@Override
		public void processCallbackException(Object exceptionData) {
			logger.error("Failed to load friends due to thrown JS exception: " + exceptionData);
		}
	}
	/**
	 * One shared instance serves every refreshFriendsList call.
	 */
	private final NativeCallback<Friend[]> friendsNativeCallback = new FriendsListCallback();
	// assume any thread can call this
	void deferExecutionUntilInitialisation(Runnable action) { deferredExecutionQueue.add(action); }

	
	
	//////////////////////////////////////////////////////////////////////
	// Java internal methods
	//////////////////////////////////////////////////////////////////////
	private void updateFriendCache(final Friend[] friends) {
		// A null array becomes an empty list. After any response the cache is non-null, so
		// getCachedFriendsList stops triggering refreshes.
		List<Friend> newFriendsListCache = new ArrayList<Friend>();
		if(friends != null) {
			newFriendsListCache.addAll(Arrays.asList(friends));
		}
		friendsListCache = Collections.unmodifiableList(newFriendsListCache);
	}
	
	void setInnerMode(final ViewMode viewMode, final boolean triggerNotification) {
		// Every mode change in this class goes through here.
		attachView(viewMode, triggerNotification);
	}
	
	/**
	 * Skips the switch when the mode equals currentAttachment at call time. The strip snapshot is
	 * taken on the calling thread, and the container swap plus optional notification are posted to
	 * the UI thread. A null mode throws only when it differs from the current mode.
	 */
	private void attachView(final ViewMode mode, final boolean triggerNotification) {
		if(currentAttachment == mode) {
			logger.debug("already attached onto '" + currentAttachment.prettyName + "' view");
		} else {
			if(mode == null) { throw new NullPointerException("NULL is not a valid view to attach to"); }
			logger.trace("attached view onto '" + mode.prettyName + "' view from '" + currentAttachment.prettyName + "' view");
			final View prerenderedReplacement = anyThread_generatePrerenderedReplacement();
			runOnUiThread(new Runnable() { public void run() {
				uiThread_attachView(mode,prerenderedReplacement);
				if(triggerNotification) {
					notificationCentre.fireNotification("VIEW_CHANGE_STARTING", "{\"target_mode\":\"" + mode.modeString + "\"}");
				}
			} });
		}
	}
	
	private View anyThread_generatePrerenderedReplacement() {
		View replacement = null;
		// A replacement is made only when leaving the discovery strip and the config asks for it.
		// The faded image stays in the strip container in place of the web view, so the strip is
		// not left empty.
		if(currentAttachment == ViewMode.DISCOVERY_STRIP && config.isCreationOfDiscoveryStripImageOnTransitionDesired()) {
			final FrameLayout container = getViewElement0(currentAttachment);
			final Bitmap img = commonAndroidComponentFactory.getScreenshot(container);
			if(img != null) {
				replacement = commonAndroidComponentFactory.createImageViewWithAlphaLayer(context, img, 153 /* = 255 * 0.6 */,0);
			}
			logger.debug("Snapshot of discovery strip taken");
		}
		
		return replacement;
	}
	
	/**
	 * Removes the web view from the current container, puts in the snapshot if one was made, and
	 * records HIDDEN.
	 */
	private void uiThread_detachView(final View prerenderedReplacement) {
		if(currentAttachment != ViewMode.HIDDEN) {
			final FrameLayout container = getViewElement0(currentAttachment);
			container.removeView(webView);
			if(prerenderedReplacement != null) {
				container.addView(prerenderedReplacement);
			}
		}
		currentAttachment = ViewMode.HIDDEN;
	}
	/**
	 * Example: strip to expanded leaves a snapshot in the strip. Expanded is cleared, then gets
	 * the web view. A later switch back to the strip clears that snapshot through removeAllViews
	 * before the web view is added.
	 */
	private void uiThread_attachView(ViewMode mode, View prerenderedReplacement) {
		if(currentAttachment != ViewMode.HIDDEN) {
			uiThread_detachView(prerenderedReplacement);
		}
		if(mode != ViewMode.HIDDEN) {
			final FrameLayout container = getViewElement0(mode);
			container.removeAllViews();
			if(mode != ViewMode.HIDDEN) {
				container.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
			// Focus and the touch listener are set on each attach, so the web view takes input in
			// whichever container now holds it.
			requestWebViewFocus();
			webView.setOnTouchListener(ON_TOUCH_LISTENER); 
		}
		currentAttachment = mode;
	}
	
	/**
	 * Only logs an error. The caller goes on regardless.
	 */
	private void checkInitialised(String function) {
		if(!isInitialised()) {
			logger.error("Call to '" + function + "' before fully initialised");
		}
	}
	
	/**
	 * Sets ANONYMOUS first, which logs out of SynergyIdManager and notifies. It then sends one
	 * "logout" or "delete" change per cached type straight to the LoginStateManager. The result is
	 * ignored, and no LOGIN_STATE_CHANGED fires here. getFacebookBridge may create the bridge at
	 * this point before its settings are reloaded.
	 */
	public void deleteLoginData(boolean withLogout) {

		updateLoginStatus(Origin.LoginStatus.ANONYMOUS);
		
		String mode;
		if(withLogout) {
			mode = "logout";
		} else {
			mode = "delete";
		}
		LoginStateManager lsm = getLoginStateManager();
		if (null != lsm) {
			final LoginStateChangeRequest request = new LoginStateChangeRequest();
			for(String type : lsm.getCachedTypes()) {
				LoginStateChangeData data = new LoginStateChangeData(mode,null);
				request.put(type, data);
			}
			lsm.storeLoginState(request);
			if (null != getFacebookBridge()) {
				fbBridge.loadSettings();
			}
		}
	}
	
	/**
	 * On touch down or up, moves focus to the touched view. Returning false leaves the event for
	 * the web view's own handling.
	 */
	private final View.OnTouchListener ON_TOUCH_LISTENER = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN: case MotionEvent.ACTION_UP:
					if(!v.hasFocus()) { v.requestFocus(); }
					break;
			}
			return false;
		}
	};
	
	Activity getContext() { return context; }
	public WebView getWebView() { return webView; }
	
	JsonWrapper getJsonWrapper() { return jsonWrapper; }
	LoggerFactory getLoggerFactory() { return loggerFactory; }
	NotificationCentre getNotificationCentre() { return notificationCentre; }
	
	LoginStateManager getLoginStateManager() { return loginStateManager; }
	public JavascriptBridge getJavascriptBridge() { return jsBridge; }
	
	//////////////////////////////////////////////////////////////////////
	// TEMP JNI FUNCTION DEVELOPMENT
	//////////////////////////////////////////////////////////////////////
	OriginConfiguration getConfig() { return new OriginConfiguration(config); }
	
	/**
	 * Changes only the recorded mode. No views are moved and nothing is posted to the UI thread.
	 */
	void setInternalMode(ViewMode mode) { currentAttachment = mode; }
	void eventNotification(String eventType,String eventData) {
		notificationCentre.fireNotification(eventType, eventData);
	}
	
	/**
	 * Stored for getDesiredLanguage and sent to the page at once. Unlike showView, it is not
	 * queued before initialisation.
	 */
	public void setLanguage(final String language) {
		logger.trace("request to change langauge: " + language);
		desiredLanguage = language;
		jsBridge.executeJavascript(placeholderNullNativeCallback,"O.Public.Language.set", language);
	}
	
	//////////////////////////////////////////////////////////////////////
	// INTERNAL THRASH CAN
	//////////////////////////////////////////////////////////////////////
	@SuppressLint("NewApi")
	public void destroy() {
		
		Log.Helper.LOGD(this, "cleanup()");
		// The network and environment receivers use the web view, so they go before it is released.
		onDestroy();
		
		// Runs on the UI thread. Activity.runOnUiThread runs an action at once when already on
		// that thread, so the hide inside detaches the web view before it is stopped and nulled.
		// removeJavascriptInterface is called only on API 11 and later.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				setInnerMode(ViewMode.HIDDEN, false);

				webView.stopLoading();
				
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	            {
	            	webView.removeJavascriptInterface("nativeBridge");
	            }
	            webView = null;
	            
			}
		};
		
		runOnUiThread(r);
		// Runs on the calling thread and may finish before the posted runnable above.
		nativeBridge.destroy();
		nativeBridge=null;
	}
	
	//////////////////////////////////////////////////////////////////////
	// HELPERS
	//////////////////////////////////////////////////////////////////////
	void runOnUiThread(Runnable action) { context.runOnUiThread(action); }
	
	@SuppressLint("NewApi")
	void runOffUiThread(final Runnable action) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			AsyncTask.execute(action);
		} else {
			new AsyncTask<Runnable,Void,Object>() {
				@Override
				protected Object doInBackground(Runnable... actions) {
					for(Runnable action : actions) {
						action.run();
					}
					return null;
				}
			}.execute(action);
		}
	}
	void requestWebViewFocus() {
	    // Asks for focus in both ways on each attach, so the web view can receive key and touch
	    // input.
	    webView.requestFocus(View.FOCUS_DOWN);
		webView.requestFocusFromTouch();
	}
	/// FACEBOOK INTEGRATION ///
	boolean facebookClassExists() {
		// Facebook support depends only on whether the nimble facebook component is registered.
		return Base.getComponent("com.ea.nimble.facebook") != null;
	}
	/**
	 * Caches a created bridge. When creation fails the field stays null, so the next call tries
	 * again.
	 */
	FacebookBridge getFacebookBridge() {
		if(fbBridge == null) {
			fbBridge = acquireFacebookBridge();
		}

		return fbBridge;
	}

	/**
	 * Replaces the cached bridge. Passing null makes the next getFacebookBridge build a new one.
	 */
	void setFacebookBridge(FacebookBridge fbBridge) {
		this.fbBridge = fbBridge;
	}

	/**
	 * Checks the calling process or this app for SEND_SMS. Any exception is logged and reported as
	 * false.
	 */
	public boolean checkSendSmsPermission()
	{
		boolean bSendSms = false;
		try
		{
			int permissionCheck = this.context.checkCallingOrSelfPermission(sendSmsPermission);
			if (permissionCheck == PackageManager.PERMISSION_GRANTED )
			{ bSendSms = true; }
		}
		catch (Exception e)
		{
			logger.warn("checkSendSmsPermission: " + e.getMessage());
		}
		
		return bSendSms;
	}

	/**
	 * Returns false when there is no Activity. Otherwise reports whether the device has the
	 * telephony feature.
	 */
	public boolean deviceSupportsTelephony()
	{
		boolean bDeviceSupportsTelephony = false;
		
		if(this.context != null)
		{
			bDeviceSupportsTelephony = this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		}

		return bDeviceSupportsTelephony;
	}
	//////////////////////////////////////////////////////////////////////
	// MEMBERS
	//////////////////////////////////////////////////////////////////////
	private TelemetryListener telemetryListener;
	/**
	 * Set by setLanguage and read by getDesiredLanguage.
	 */
	private String desiredLanguage;
	/**
	 * Null until the first friends response. After that it is always an unmodifiable list,
	 * possibly empty.
	 */
	private List<Friend> friendsListCache;
	/**
	 * On success, fires LOGIN_STATE_CHANGED with a single entry mapping the type to "update", for
	 * example {"facebook":"update"}. The type is used as passed to authenticate. The wrapped
	 * callback always gets the response afterwards, error or not.
	 */
	class AuthenticateJavascriptCallback implements JavascriptCallback {
		final String type;
		final JavascriptCallback callback;
		AuthenticateJavascriptCallback(String type, JavascriptCallback callback) {
			this.type = type; this.callback = callback;
		}
		@Override public void callback(CallResponse response) {
			if(!(response instanceof ErrorData)) {
				Map<String,String> changedMap = Collections.singletonMap(type, "update");
				getNotificationCentre().fireNotification("LOGIN_STATE_CHANGED", getJsonWrapper().toJson(changedMap));
			}
			callback.callback(response);
		}
	};
	/**
	 * Set by acquireFacebookBridge or setFacebookBridge. Null means no bridge has been built yet.
	 */
	private FacebookBridge fbBridge;

	/**
	 * Set directly in the constructor. After that it changes only through updateLoginStatus.
	 */
	private Origin.LoginStatus m_loginStatus;
	/**
	 * Assigned once in the constructor. Gets onRestart and onStop calls and sends the SMS
	 * messages.
	 */
	private final SmsCentre smsCentre;
}
