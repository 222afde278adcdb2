/*
 * Implements the shared part of identity authenticators: it holds one session, an OAuth token, PID
 * info and a persona list, and runs login, token refresh, restore and logout against the identity
 * server through the Network component. Login runs makeOAuthCodeRequest, loginOAuth, exchangeToken
 * and then onExchangeCodeToTokenComplete, which persists the token and session type and opens the
 * session; restoreAuthenticator later reads both back and refreshes. The PID, persona and
 * auth-code requests first pass environmentCheck and requestRefreshToken, and the refresh callback
 * decides whether the follow-up request is sent, while an AtomicBoolean lets only one refresh run
 * at a time. Three broadcast receivers, registered by restore or resume and dropped by suspend,
 * re-run the restore or rearm the auto-refresh timer. Token, PID and persona fields are read and
 * written through methods synchronized on this instance.
 */
package com.ea.nimble.identity.authenticator;

import static com.ea.nimble.Log.Helper.*;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ea.nimble.Component;
import com.ea.nimble.Error;
import com.ea.nimble.HttpRequest;
import com.ea.nimble.IHttpRequest;
import com.ea.nimble.LogSource;
import com.ea.nimble.Network;
import com.ea.nimble.NetworkConnectionCallback;
import com.ea.nimble.NetworkConnectionHandle;
import com.ea.nimble.Persistence;
import com.ea.nimble.PersistenceService;
import com.ea.nimble.SynergyEnvironment;
import com.ea.nimble.Timer;
import com.ea.nimble.Utility;
import com.ea.nimble.identity.INimbleIdentityApiCallback;
import com.ea.nimble.identity.NimbleIdentity;
import com.ea.nimble.identity.authenticator.NimbleIdentitySession.NimbleIdentitySessionState;
import com.ea.nimble.identity.dataobject.NimbleIdentityError;
import com.ea.nimble.identity.dataobject.NimbleIdentityError.NimbleIdentityErrorCode;
import com.ea.nimble.identity.dataobject.NimbleIdentityPersona;
import com.ea.nimble.identity.dataobject.NimbleIdentityPidInfo;
import com.ea.nimble.identity.dataobject.NimbleIdentityUserInfo;
import com.google.gson.internal.StringMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AuthenticatorBase extends Component implements INimbleIdentityAuthenticator, LogSource
{

	/**
	 * Persistence key under which onExchangeCodeToTokenComplete stores the token dictionary;
	 * restoreAuthenticator reads it back and accepts only a HashMap.
	 */
	final public static String NIMBLE_IDENTITY_PERSISTENCE_TOKEN_SUFFIX = "nimble_identity_access_token";
	/**
	 * Persistence key for the session type string; restoreAuthenticator treats a missing or
	 * non-string value as no stored session.
	 */
	final public static String NIMBLE_IDENTITY_PERSISTENCE_SESSION_TYPE_SUFFIX = "nimble_identity_session_type";

	/**
	 * Session type handed to the session when getActiveSession first creates it, and written
	 * beside the token after a login; it stays null unless assigned before that first call.
	 */
	protected String SESSION_TYPE;
	/**
	 * Component id, persistence scope, and the "authenticator" value in PID and persona
	 * broadcasts; getPersistence returns null while it is null or empty.
	 */
	protected String AUTHENTICATOR_ID;
	protected String BACKUP_REDIRECT_URI = "nucleus:rest";

	protected NimbleIdentitySession session;
	protected NimbleIdentityToken nimbleIdentityToken;
	protected NimbleIdentityPidInfo pidInformation;

	/**
	 * Set from the token's own cTime on restore and to the current time after a login exchange or
	 * refresh; clearPersistence resets it to null.
	 */
	protected Date tokenCreateTime;
	/**
	 * True while one refresh request is in flight; requestRefreshToken claims it with
	 * compareAndSet(false, true) and clears it on every exit path after that claim.
	 */
	protected AtomicBoolean tokenRefreshing = new AtomicBoolean(false);

	/**
	 * Cached personas; element 0 acts as the default persona, and its expiry stands for the whole
	 * list in getPersonasInternal.
	 */
	protected ArrayList<NimbleIdentityPersona> pidPersonas = new ArrayList<NimbleIdentityPersona>();
	
	protected String TAG = "AuthenticatorBase";

	/**
	 * Public user info built from PID info (id, birth date, email) and from the default persona
	 * (display name, user name).
	 */
	protected NimbleIdentityUserInfo userInformation = new NimbleIdentityUserInfo();

	/**
	 * Each receiver field is null exactly when this instance has no registration for it; the
	 * receivers check their own field and ignore deliveries once suspend has cleared it.
	 */
	protected BroadcastReceiver networkChangeReceiver = null;
	protected BroadcastReceiver synergyEnvironmentUpdateReceiver = null;
	protected BroadcastReceiver autoRefreshChangeReceiver = null;

	/**
	 * Only closeLoginWithError reports to this callback in this class; the other login failures
	 * only change the session state.
	 */
	protected INimbleIdentityAuthenticatorCallback loginCallback = null;
	
	/**
	 * Created once by resetRefreshTimer and rescheduled afterwards; cancelTimer stops it but keeps
	 * the object for reuse.
	 */
	protected Timer refreshTimer = null;
	
	@Override
	public String getLogSourceTitle() {
		return TAG;
	}


	@Override
	public void restore() {
		// The null checks keep repeated restore or resume calls from registering the same
		// notification twice; restore and resume share this logic and differ only in their last
		// step.
		if (networkChangeReceiver == null) {
			networkChangeReceiver = createNetworkChangeReceiver();
			Utility.registerReceiver("nimble.notification.networkStatusChanged", networkChangeReceiver);
		}

		if (synergyEnvironmentUpdateReceiver == null) {
			synergyEnvironmentUpdateReceiver = createSynergyEnvironmentUpdateReceiver();
			Utility.registerReceiver("nimble.environment.notification.startup_environment_data_changed",
			                         synergyEnvironmentUpdateReceiver);
		}
		
		if (autoRefreshChangeReceiver == null)
		{
			autoRefreshChangeReceiver = createNimbleIdentityAutoRefreshChangeReceiver();
			Utility.registerReceiver("nimble.identity.notification.autorefresh_changed",
					autoRefreshChangeReceiver);		
		}
		
		// Runs after the receivers exist, so network or environment notifications that arrive
		// later trigger further restores.
		restoreAuthenticator();

	}


	@Override
	public void resume() {

		// Same guarded registration as restore; needed after suspend, which nulls every receiver
		// field.
		if (networkChangeReceiver == null) {
			networkChangeReceiver = createNetworkChangeReceiver();
			Utility.registerReceiver("nimble.notification.networkStatusChanged", networkChangeReceiver);
		}

		if (synergyEnvironmentUpdateReceiver == null) {
			synergyEnvironmentUpdateReceiver = createSynergyEnvironmentUpdateReceiver();
			Utility.registerReceiver("nimble.environment.notification.startup_environment_data_changed",
			                         synergyEnvironmentUpdateReceiver);
		}
		
		if (autoRefreshChangeReceiver == null)
		{
			autoRefreshChangeReceiver = createNimbleIdentityAutoRefreshChangeReceiver();
			Utility.registerReceiver("nimble.identity.notification.autorefresh_changed",
					autoRefreshChangeReceiver);		
		}

		// With a token in memory this only refreshes; without one it falls back to a full restore
		// from persistence.
		resumeAuthenticator();
	}


	@Override
	public void suspend() {
		// The receivers are unregistered in order and the timer is cancelled last, so an exception
		// from any unregister skips the remaining steps, cancelTimer included, and leaves those
		// fields set.
		try {
			Utility.unregisterReceiver(networkChangeReceiver);
			networkChangeReceiver = null;
			Utility.unregisterReceiver(synergyEnvironmentUpdateReceiver);
			synergyEnvironmentUpdateReceiver = null;
			Utility.unregisterReceiver(autoRefreshChangeReceiver);
			autoRefreshChangeReceiver = null;
			cancelTimer();
		} catch (Exception e) {
			LOGES(TAG, String.format("Error while unregistering network change receiver - %s", e.getMessage()));
		}
	}

	/**
	 * Rebuilds a session from persistence: first the session type, then the stored token, then a
	 * refresh whose outcome sets the final state. The network and environment receivers also call
	 * it, so it can run many times during the authenticator's life.
	 */
	protected void restoreAuthenticator() {
		LOGDS(TAG, "Restoring authenticator");

		Persistence persistence = getPersistence();

		if (persistence == null) {
			LOGDS(TAG, "Couldn't get a reference to persistence, so nothing to restore.");
			return;
		}

		Object dict = persistence.getValue(getPersistenceSessionTypeKey());

		// No stored session type means no earlier login was persisted; only the "anonymous"
		// authenticator then starts an auto-login, others keep their current state.
		if (dict == null || !(dict instanceof String)) {
			LOGDS(TAG, "No stored session found in persistence. Nothing to restore");
			
			if (isAutoLoginSupported())
			{
				LOGDS(TAG, "Perform auto-login");
				autoLogin();
			}
			
			return;
		}

		// A stored type that differs from SESSION_TYPE is not applied, yet the restore goes on and
		// still uses the stored token.
		if (((String) dict).equalsIgnoreCase(SESSION_TYPE)) {
			getActiveSession().setType((String) dict);
		}

		// An expired session stays expired here; only a new login, or autoLogin in the refresh
		// callback below, moves it on.
		if(getActiveSession().getState() == NimbleIdentitySession.NimbleIdentitySessionState.NimbleIdentitySessionStateClosedExpired) {
			LOGES(TAG, "Cannot restore because session is expired");
			getActiveSession().setState(NimbleIdentitySession.NimbleIdentitySessionState.NimbleIdentitySessionStateClosedExpired);
			return;
		}
		// LoggingIn is required before the refresh, because requestRefreshToken rejects any state
		// other than Open or LoggingIn with a not-authenticated error.
		getActiveSession().setState(NimbleIdentitySession.NimbleIdentitySessionState.NimbleIdentitySessionStateLoggingIn);

		// Get the stored token
		dict = persistence.getValue(getPersistenceTokenKey());

		// The token is stored as the dictionary from toDictionary(); any other type aborts the
		// restore and closes the session.
		if (dict == null || !(dict instanceof HashMap))
		{
			LOGES(TAG, "No stored token available - Aborting restore");
			getActiveSession().setState(NimbleIdentitySession.NimbleIdentitySessionState.NimbleIdentitySessionStateClosed);
			return;
		}
		
		NimbleIdentityToken niToken = new NimbleIdentityToken((HashMap<String, Object>)dict);
		setNimbleIdentityToken(niToken);
		// setNimbleIdentityToken keeps a held token whose cTime is newer, so the create time is
		// read back from whichever token was kept, not from niToken.
		setTokenCreateTime(getNimbleIdentityToken().getcTime());
		
		// Set up the timer based on the persisted token's "creation" time
		scheduleTimer();
		
		LOGDS(TAG, "Stored token available - Continue restore");

		getActiveSession().setState(NimbleIdentitySession.NimbleIdentitySessionState.NimbleIdentitySessionStateLoggingIn);

		LOGDS(TAG, "Things appear to have gone well, refreshing access tokens.");
		// If the restored access token is still valid, requestRefreshToken completes at once with
		// a null error and the session opens without a network call; otherwise the server reply
		// picks one of the branches below.
		requestRefreshToken(new INimbleIdentityInternalServiceRequestCallback() {
			@Override
			public void onServiceComplete(Error refreshError) {

				// Check error type
				if (refreshError == null) {
					// All good, we are logged in now
					LOGDS(TAG, "Successfuly refreshed tokens, setting session state to open");
					// Open must be set before fetchAuthenticatorInformation, because its fetches
					// go through requestRefreshToken and would be rejected in a closed state.
					getActiveSession().setState(NimbleIdentitySessionState.NimbleIdentitySessionStateOpen);
                    fetchAuthenticatorInformation();

				} else if (refreshError.isError(Error.Code.NETWORK_NO_CONNECTION)) {
					// Offline the session
					LOGES(TAG, "restoreAuthenticator - Unable to refresh tokens. Error: " + refreshError.getMessage());
					// With no connection the session is closed but the token and persisted data
					// stay, so a later network-online notification can run the restore again.
					getActiveSession().setState(NimbleIdentitySession.NimbleIdentitySessionState.NimbleIdentitySessionStateClosed, refreshError);
				} else if (refreshError.getCode() == NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_TOKEN_REFRESH_TOKEN_EXPIRED.intValue()) {
					LOGIS(TAG, "Stored tokens have expired. Perform autologin to re-get the tokens");
					// A refresh token reported as expired marks the session expired; for the
					// anonymous authenticator autoLogin then begins a new login.
					getActiveSession().setState(NimbleIdentitySession.NimbleIdentitySessionState.NimbleIdentitySessionStateClosedExpired);
					if (isAutoLoginSupported()) {
						LOGDS(TAG, "Perform auto-login as the tokens have expired");
						autoLogin();
					}
				} else {
					// Some issue with Nucleus / server
					LOGES(TAG, "restoreAuthenticator - Unable to refresh tokens. Error: " + refreshError.getMessage());
					getActiveSession().setState(NimbleIdentitySession.NimbleIdentitySessionState.NimbleIdentitySessionStateClosedExpired,
						                            refreshError);
				}

			}

		});

	}

	protected void resumeAuthenticator() {

		LOGDS(TAG, "Resume authenticator");

		if(getNimbleIdentityToken() == null) {
			LOGDS(TAG, "Access token does not exist for authenticator - restore");
			restoreAuthenticator();
		} else {
			LOGDS(TAG, "Access tokens exist - refresh tokens");
			requestRefreshToken(null);
		}
	}

	/**
	 * Only a status of Network.Status.OK triggers a restore; going offline is handled by
	 * environmentCheck, which closes an Open or LoggingIn session.
	 */
	private BroadcastReceiver createNetworkChangeReceiver() {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (networkChangeReceiver != null) {
					Network.Status nStatus = Network.getComponent().getStatus();
					if (nStatus == Network.Status.OK) {
						LOGDS(TAG, "Network status has changed to online - restore the authenticator");
						restoreAuthenticator();
					}
				} else {
					LOGDS(TAG, "Network change notification fired, but notification receiver is not available. Skipping action on Authenticator.");
				}
			}
		};
	}

	/**
	 * Any environment data change re-runs restoreAuthenticator, whatever the current session
	 * state.
	 */
	private BroadcastReceiver createSynergyEnvironmentUpdateReceiver() {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				if (synergyEnvironmentUpdateReceiver != null) {

					LOGDS(TAG, "Synergy environment has been updated - restore the authenticator");
					restoreAuthenticator();
				} else {
					LOGDS(TAG, "Synergy update notification fired, but notification receiver is not available. Skipping action on Authenticator.");
				}
			}
		};
	}
	
	private BroadcastReceiver createNimbleIdentityAutoRefreshChangeReceiver() {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				if (autoRefreshChangeReceiver != null) {

					LOGDS(TAG, "Nimble Identity Auto Refresh flag change notification received");
					boolean bAutoRefreshOn = false;
					
					// The intent extra takes priority over the stored flag: "true", "yes" or "on"
					// in any letter case turn refresh on and any other string turns it off;
					// without the extra the NimbleIdentity flag is read.
					if (intent.hasExtra("nimble.identity.extra.autorefresh.value"))
					{
						String refreshValue = intent.getStringExtra("nimble.identity.extra.autorefresh.value");
						if (refreshValue.equalsIgnoreCase("true") ||
							refreshValue.equalsIgnoreCase("yes") ||
							refreshValue.equalsIgnoreCase("on"))
							bAutoRefreshOn = true;
						else
							bAutoRefreshOn = false;
					}
					else
					{
						bAutoRefreshOn = NimbleIdentity.getComponent().getAutoRefreshFlag();
					}
					
					// Turning refresh on only arms a timer if scheduleTimer also finds the global
					// flag on and a token with an expires-in value; turning it off cancels the
					// timer but keeps the object.
					if (bAutoRefreshOn == true)
					{
						LOGDS(TAG, "Nimble Identity Auto Refresh flag is true, schedule the timer");
						scheduleTimer();						
					}
					else
					{
						LOGDS(TAG, "Nimble Identity Auto Refresh flag is false, cancel the timer");
						cancelTimer();
					}
				} else {
					LOGDS(TAG, "NimbleIdentity Auto Refresh change notification fired, but notification receiver is not available. Skipping action on Authenticator.");
				}
			}
		};
	}
	

	/**
	 * Created lazily on first use with the SESSION_TYPE current at that moment; later calls return
	 * the same session.
	 */
	protected NimbleIdentitySession getActiveSession() {

		if (session == null) {
			session = new NimbleIdentitySession(this, SESSION_TYPE);
		}

		return session;
	}

	@Override
	public String getComponentId() {
		return AUTHENTICATOR_ID;
	}
	
	@Override
	public abstract String getAuthenticatorId();

	/**
	 * Returns DOCUMENT storage scoped to AUTHENTICATOR_ID, or null when the id is missing or
	 * empty; restore and token exchange check for null before use.
	 */
	Persistence getPersistence() {

		Persistence persistence = null;

		if (AUTHENTICATOR_ID != null && AUTHENTICATOR_ID.length() > 0) {
			persistence = PersistenceService.getPersistenceForNimbleComponent(AUTHENTICATOR_ID, Persistence.Storage.DOCUMENT);
		}

		return persistence;

	}

	/**
	 * The key is the same for every authenticator; separation comes from the per-id persistence
	 * that getPersistence returns.
	 */
	String getPersistenceTokenKey() {
		return NIMBLE_IDENTITY_PERSISTENCE_TOKEN_SUFFIX;
	}

	@Override
	public NimbleIdentityPidInfo getPidInfo() {

		// Non-blocking read: returns the cached PID info and starts fetchPidInfo when the cache is
		// missing or has no id, or when the token or the PID info has expired. With nothing usable
		// cached it returns null; otherwise it can return a stale value while the fetch runs, and
		// new data arrives through the PID info broadcast.
		NimbleIdentityPidInfo pidInfo = getNimbleIdentityPidInfo();
		if (pidInfo == null || pidInfo.getPidId() == null || pidInfo.getPidId().length() == 0) {
			fetchPidInfo(null);
			pidInfo = null;
		}
		else
		{
			if(hasAccessTokenExpired())
				fetchPidInfo(null);
			else
			{
				if(pidInfo != null && pidInfo.hasPidInfoExpired())
					fetchPidInfo(null);
			}
		}			
		return pidInfo;
	}

	protected List<NimbleIdentityPersona> getPersonasInternal()
	{
		// Same non-blocking pattern as getPidInfo, with the first persona's expiry standing for
		// the list; an empty cache returns null and starts a fetch.
		ArrayList<NimbleIdentityPersona> personas = getNimbleIdentityPersonas();
		if(personas == null || personas.size() == 0)
		{
			fetchPersonas(null);
			personas = null;
		}
		else
		{
			if(hasAccessTokenExpired())
				fetchPersonas(null);
			else
			{
				if(personas != null && personas.size() > 0 && (personas.get(0).hasPersonaInfoExpired()))
					fetchPersonas(null);
			}
			// Re-reads the cache so a list that setNimbleIdentityPersonas has already replaced is
			// returned; the result is the cached list itself, which clearPersonaArray empties in
			// place.
			personas = getNimbleIdentityPersonas();
		}
		return personas;
	}
	
	@Override
	public NimbleIdentityUserInfo getUserInfo() {
		return getNimbleIdentityUserInfo();
	}

	String getPersistenceSessionTypeKey() {
		return NIMBLE_IDENTITY_PERSISTENCE_SESSION_TYPE_SUFFIX;
	}

	/**
	 * A missing token counts as expired, which makes getPidInfo and getPersonasInternal refetch.
	 */
	public boolean hasAccessTokenExpired() {

		NimbleIdentityToken niToken = getNimbleIdentityToken();
		if (niToken != null) {
			return niToken.isAccessTokenExpired();
		} else {
			return true;
		}
	}

	/**
	 * As with the access token, no token means the refresh token counts as expired.
	 */
	public boolean hasRefreshTokenExpired() {


		NimbleIdentityToken niToken = getNimbleIdentityToken();
		if (niToken != null) {
			return niToken.isRefreshTokenExpired();
		} else {
			return true;
		}
	}

	/**
	 * Builds a GET to "<connect url>/connect/logout?client_id=<id>&access_token=<token>"; returns
	 * null when there is no access token, when the connect URL is null or empty, or when the URL
	 * cannot be built, and logout then clears only local state.
	 */
	protected HttpRequest makeLogoutRequest()
	{
		HttpRequest request = null;
		
		NimbleIdentityToken niToken = getNimbleIdentityToken();
		
		//Check if there is an access token. 
		if (niToken != null && niToken.getAccessToken() != null && niToken.getAccessToken().length() != 0)
		{
			String synergyIdentityServerConnectUrl = NimbleIdentityRequestFactory.getIdentityConnectUrlFromSynergy();

			if (synergyIdentityServerConnectUrl != null && synergyIdentityServerConnectUrl.length() > 0)
			{

				String clientId = NimbleIdentityConfig.getClientId();
				StringBuilder data = new StringBuilder();
				data.append(synergyIdentityServerConnectUrl);
				data.append("/connect/logout?");
				data.append("client_id=");
				data.append(clientId);
				data.append("&access_token=");
				data.append(getNimbleIdentityToken().getAccessToken());
				
				try {
					URL url = new URL(data.toString());
                    request = new HttpRequest(url);
					request.method = IHttpRequest.Method.GET;
				}
				catch (Exception e)
				{
					LOGES(TAG, "Exception while creating a logout request" + e.getMessage());
				}
			}
		}
		
		return request;
	}

	/**
	 * Returns null here, so exchangeToken with an empty code fails with a null-request error
	 * unless a subclass supplies this request.
	 */
	protected HttpRequest makeDirectTokenRequest() {
		//need to override when implementing
		return null;
	}
	
	protected HttpRequest makeExchangeTokenRequest(String code) {
		// Uses the configured redirect URI; the two-argument form lets a caller pass a different
		// one, or none.
		return makeExchangeTokenRequest(code, NimbleIdentityConfig.getRedirectUri());
	}
	
	/**
	 * Builds the authorization-code POST to "<connect url>/connect/token" with a form body such as
	 * "grant_type=authorization_code&code=C&client_id=I&client_secret=S&redirect_uri=R". The
	 * redirect part is left off when redirectUri is null or empty, and null is returned when the
	 * connect URL is unavailable or malformed.
	 */
	protected HttpRequest makeExchangeTokenRequest(String code, String redirectUri)
	{
		HttpRequest request = null;

		String synergyIdentityServerConnectUrl = NimbleIdentityRequestFactory.getIdentityConnectUrlFromSynergy();

		if (synergyIdentityServerConnectUrl != null && synergyIdentityServerConnectUrl.length() > 0) {

			String clientId = NimbleIdentityConfig.getClientId();
			String clientSecret = NimbleIdentityConfig.getClientSecret();
			String redirectParam = "";
			if (redirectUri != null && redirectUri.length() > 0)
			{
				redirectParam = "&redirect_uri=" + redirectUri;
			}

			String uri = synergyIdentityServerConnectUrl + "/connect/token";
			StringBuilder data = new StringBuilder();
			data.append("grant_type=authorization_code&code=");
			data.append(code);
			data.append("&client_id=");
			data.append(clientId);
			data.append("&client_secret=");
			data.append(clientSecret);
			data.append(redirectParam);

			// An exception after the HttpRequest exists, while encoding or writing the body, is
			// only printed, so the request is returned without its body or headers.
			try {
				URL url = new URL(uri);
                request = new HttpRequest(url);
				request.method = IHttpRequest.Method.POST;

				byte[] buffer = data.toString().getBytes("UTF-8");
				ByteArrayOutputStream os = new ByteArrayOutputStream(buffer.length);
				os.write(buffer);
				request.data = os;

				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Content-type", "application/x-www-form-urlencoded");
				headers.put("X-Include-RT-Time", "true");
				request.headers = headers;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return request;
	}
	
	protected void setTokenCreateTime(Date createTime) {
		tokenCreateTime = createTime;
	}

	protected boolean isTokenRefreshing() {
		return tokenRefreshing.get();
	}


	/**
	 * Perform OAuth Login
	 */
	protected void loginOAuth() {

		// A null request ends the login through closeLoginWithError, the one failure path here
		// that also reports to loginCallback.
		LOGDS(TAG, "Sending server request for OAuth Code");
		HttpRequest request = makeOAuthCodeRequest();

		if (request == null) {
			String errorMessage = "Unable to get server URL for OAuthLogin";
			LOGES(TAG, errorMessage);
			closeLoginWithError(NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_LOGIN_FAILED_NULL_REQUEST.intValue(), errorMessage);
		} else {
			LOGDS(TAG, "Successfully constructed OAuthRequest");
			loginOAuth(request);
		}
	}

	/**
	 * Sends the OAuth code request and turns the JSON reply into the next step: a non-empty "code"
	 * goes to exchangeToken, anything else closes the session as ClosedLoginFailed. request.url
	 * and request.headers are dereferenced for logging, so both must be set.
	 */
	protected void loginOAuth(HttpRequest request) {

		LOGDS(TAG, "loginOAuth -->");

		LOGVS(TAG, String.format("Login URI is: %s", request.url.toString()));
		LOGVS(TAG, String.format("Login Headers are: %s", request.headers.toString()));

		Network.getComponent().sendRequest(request, new NetworkConnectionCallback() {
			@Override
			public void callback(NetworkConnectionHandle networkConnection) {

				LOGDS(TAG, "Response received for login request");

				HashMap<String, Object> response;
				Error error;
				try {
					response = NimbleIdentityUtility.parseBodyJSONData(networkConnection);
				} catch (Error err) {

					error = err;

					LOGES(TAG, "OAuthCode request failed (parsing error), closing this session");
					
					getActiveSession().setState(
						NimbleIdentitySessionState.NimbleIdentitySessionStateClosedLoginFailed, error);

					return;
				}

				// An empty reply is treated as a failure, because this step must yield a code.
				if (response == null || response.isEmpty()) {

					String message = "Login response is null or empty - there is no OAuthCode";
					LOGES(TAG, message);

					//We will consider this as an error, because ideally we should have gotten a code from the previous step.
					LOGES(TAG, "Closing this session");
					error = NimbleIdentityErrorFactory.makeOAuthCodeEmptyError(message);
					
					getActiveSession().setState(
						NimbleIdentitySessionState.NimbleIdentitySessionStateClosedLoginFailed, error);

					return;
				}

				LOGES(TAG, "OAuth code response is not null, check for errors");

				String code = (String) response.get("code");

				if (code != null && code.length() > 0) {
					LOGDS(TAG, "OAuthCode Successfully retrieved. Proceed with Token exchange");
					exchangeToken(code);
				} else {
					// Check for an error from the server
					String errorMsg = "";

					// A server error becomes "<error>, <error_description>", for example
					// "access_denied, unknown_error_while_retrieving_oauth_code" when no
					// description is sent.
					if (response.containsKey("error")) {

						String errorDesc = (String) response.get("error_description");

						if (errorDesc == null || errorDesc.length() <= 0) {
							errorDesc = "unknown_error_while_retrieving_oauth_code";
						}

						errorMsg = String.format("%s, %s", (String) response.get("error"), errorDesc);
					} else {
						LOGES(TAG, "OAuthCode response received but Code is empty. Closing this session");

						errorMsg = "Unable to retrieve auth code";
					}

					LOGES(TAG, errorMsg);
					error = NimbleIdentityErrorFactory.makeOAuthCodeEmptyError(errorMsg);
					getActiveSession().setState(
						NimbleIdentitySessionState.NimbleIdentitySessionStateClosedLoginFailed, error);
				}


			}
		});
	}

	/**
	 * Completion hook for requestRefreshToken; a null error means the caller may go on with the
	 * current token.
	 */
	interface INimbleIdentityInternalServiceRequestCallback {
		void onServiceComplete(Error error);
	}

	/**
	 * Non-forced refresh: no server call is made while the access token has not expired.
	 */
	protected void requestRefreshToken(final INimbleIdentityInternalServiceRequestCallback requestCall) {
		requestRefreshToken(requestCall, false);
	}
	
	/**
	 * Gate before each authenticated request: it checks the session state, the environment, the
	 * token's expiry and the in-flight flag in that order, and only then sends the refresh. A
	 * non-null callback receives exactly one result. A missing token passes as success, so callers
	 * that need a token check for one themselves.
	 */
	protected void requestRefreshToken(
		final INimbleIdentityInternalServiceRequestCallback requestCall, final boolean forceRefresh) {


		LOGDS(TAG, "Setting up refresh token");
		// 1. If the authenticator is offline, return an error



		if (getActiveSession().getState() != NimbleIdentitySessionState.NimbleIdentitySessionStateOpen &&
				getActiveSession().getState() != NimbleIdentitySessionState.NimbleIdentitySessionStateLoggingIn) {

			LOGES(TAG, "Cannot refresh token as the session is closed");

			Error error = NimbleIdentityErrorFactory.makeNotAuthenticatedError();

			if (requestCall != null)
				requestCall.onServiceComplete(error);
			return;
		}

		// 2. If environment isn't valid, return an error
		LOGDS(TAG, "Check for environment before issuing a token refresh");
		// A failed environment check also sets ClosedLoginFailed, overriding the Closed state that
		// environmentCheck sets itself when the network is down.
		Error error = environmentCheck();
		if (error != null) {

			LOGES(TAG, "Environment Check failed - Failed to refresh tokens");
			getActiveSession().setState(
				NimbleIdentitySessionState.NimbleIdentitySessionStateClosedLoginFailed, error);

			if (requestCall != null) {
				requestCall.onServiceComplete(error);
			}

			return;
		}

		NimbleIdentityToken niToken = getNimbleIdentityToken();

		// 3. If there is no token, or it isn't expired and no refresh is forced
		if (niToken == null || (!niToken.isAccessTokenExpired() && !forceRefresh)) {
			// Success without a network call: no token, or a valid token with forceRefresh false;
			// with a null callback the method just returns.
			if (requestCall != null) {	
				LOGDS(TAG, "Tokens are not expired - No need to refresh token");
				requestCall.onServiceComplete(null);
			}
			return;
		}


		LOGDS(TAG, "Token is expired or this is forced refresh - need to refresh");


		// 4. Is another refresh request already running?
		if (tokenRefreshing.compareAndSet(false, true))
		{
			// A caller that arrives while a refresh is running gets a token-refreshing error at
			// once instead of waiting for the first result.
			LOGDS(TAG, "Token is not already refreshing, changed the state of token refreshing to true.");
		}
		else
		{
			LOGES(TAG, "Tokens are currently being refreshed from an earlier request.");
			// Yes, there is a refresh already running. Don't do anything
			error = NimbleIdentityErrorFactory.makeTokenRefreshingError();
			if (requestCall != null)
				requestCall.onServiceComplete(error);
			return;
		}

		// 5. Try to create an NK request to refresh the token

		HttpRequest request = NimbleIdentityRequestFactory.makeRefreshTokenRequest(niToken.getRefreshToken());
		// Every return from here on clears the flag first, so a failed attempt never blocks later
		// refreshes.
		if (request == null) {
			LOGES(TAG, "Refresh token HTTP request is null");

			tokenRefreshing.compareAndSet(true, false);
			
			Error invalidRequestError = NimbleIdentityErrorFactory.makeRefreshRequestNullError();
			
			if (requestCall != null)
				requestCall.onServiceComplete(invalidRequestError);
			return;
		}

		// 6. NK Request successfully constructed. Send it and wait for response.
		LOGDS(TAG, "Sending request for refreshing tokens");
		
		Network.getComponent().sendRequest(request, new NetworkConnectionCallback() {
			@Override
			public void callback(NetworkConnectionHandle networkConnection) {

				LOGDS(TAG, "Token refresh response received");

				HashMap<String, Object> response;
				try {
					LOGDS(TAG, "Parsing token refresh response");
					response = NimbleIdentityUtility.parseBodyJSONData(networkConnection);
				} catch (Error err) {
					LOGES(TAG, "Error in parsing refresh token response");

					tokenRefreshing.compareAndSet(true, false);
					
					if (requestCall != null) { 
						LOGES(TAG, "Send token parsing error notification");
						requestCall.onServiceComplete(err);
					}

					return;
				}

				// An empty or null parsed body becomes an invalid-response error; the session
				// state is left unchanged.
				if (response == null || response.size() == 0) {

					LOGES(TAG, "Token refresh response is either empty or null");

					tokenRefreshing.compareAndSet(true, false);

					if (requestCall != null) {
						LOGES(TAG, "Send token response error notification");
						Error invalidResponseError = NimbleIdentityErrorFactory.makeInvalidTokenRefreshResponseError(null);
						requestCall.onServiceComplete(invalidResponseError);
					}
					return;
				}

				LOGDS(TAG, "Token refresh response is NOT NULL");
				LOGVS(TAG, String.format("Token Refresh Response is: %s", response.toString()));

				// The flag is cleared before the reply is examined, so a callback that starts
				// another refresh is not rejected as concurrent.
				tokenRefreshing.compareAndSet(true, false); // unset the flag

				if (response.containsKey("error")) {

					LOGES(TAG, "Refresh token response indicates that an error");
					
					String errorDesc = (String) response.get("error_description");

					if (errorDesc == null || errorDesc.length() <= 0) {
						errorDesc = "unknown_error_when_refreshing_tokens";
					}

					String error = (String) response.get("error");
					Error tokenRefreshingError = NimbleIdentityErrorFactory.makeRefreshTokenError(String.format("%s, %s", error, errorDesc));
					// "invalid_grant" means the refresh token was rejected: the generic refresh
					// error is replaced by the expired error, and all stored token, PID and
					// persona data are cleared with the session set to ClosedExpired.
					if (error.equalsIgnoreCase("invalid_grant")) {
						tokenRefreshingError = NimbleIdentityErrorFactory.makeRefreshTokenExpiredError();
						
						// The refresh token is no longer valid: clear cached data and mark the session as expired
						clearPersistence(NimbleIdentitySessionState.NimbleIdentitySessionStateClosedExpired);
					}

					if (requestCall != null)
						requestCall.onServiceComplete(tokenRefreshingError);
				} else {

					// The new token is kept in memory and the timer is rearmed for it; this method
					// does not write it to persistence, so the stored copy stays the one saved at
					// login.
					NimbleIdentityToken niToken = new NimbleIdentityToken(response);
					setNimbleIdentityToken(niToken);
					setTokenCreateTime(new Date());
					
					scheduleTimer();

					if (requestCall != null) {
						LOGDS(TAG, "Send token response success notification");
						requestCall.onServiceComplete(null);
					}
				}


			}
		});

	}

	@Override
	public void logout() {

		LOGDS(TAG, "Logout called");
		
		HttpRequest request = makeLogoutRequest();
		if (request != null)
		{
			Network.getComponent().sendRequest(request, new NetworkConnectionCallback() {
				@Override
				public void callback(NetworkConnectionHandle networkConnection) {

					if ( networkConnection != null )
					{
						// The reply body is read and discarded; nothing in it changes state.
						InputStream responseData = networkConnection.getResponse().getDataStream();
						if ( responseData != null && responseData.toString().length() > 0 )
						{
							Scanner s = new Scanner(responseData).useDelimiter("\\A");
							s.hasNext();
							s.close();
						}
					}
				}
			});				
		}
		else
		{
			LOGES(TAG, "Unable to create Logout request. Logout locally.");
		}
		clearPersistence(NimbleIdentitySession.NimbleIdentitySessionState.NimbleIdentitySessionStateClosed);
	}

	/**
	 * Wipes everything tied to the login: both persisted keys, the in-memory token and create
	 * time, the PID info and the personas, and moves the session to newState. Logout passes Closed
	 * and a rejected refresh passes ClosedExpired.
	 */
	protected void clearPersistence (NimbleIdentitySessionState newState)
	{
		LOGDS(TAG, "Clearing cached data");

		String tokenKey = getPersistenceTokenKey();
		String sTypeKey = getPersistenceSessionTypeKey();
		Persistence persistence = getPersistence();

		persistence.setValue(tokenKey, null);
		persistence.setValue(sTypeKey, null);

		tokenCreateTime = null;
		
		nullNimbleIdentityToken();
		
		getActiveSession().setState(newState);

		setNimbleIdentityPidInfo(null);
		clearPersonaArray();
	}

	/**
	 * Both fetches start back to back and run independently, each with its own refresh check;
	 * without a token neither is started.
	 */
	protected void fetchAuthenticatorInformation() {
		// Fetch the PID and persona information when a token is available
		if (getNimbleIdentityToken() != null) {
			fetchPidInfo(null);
			fetchPersonas(null);
		}
	}

	/**
	 * Fetches PID info after an environment check and a token refresh, stores it, copies id, birth
	 * date and email into userInformation and broadcasts
	 * NIMBLE_NOTIFICATION_IDENTITY_PID_INFO_UPDATE. A null request and a parse error are broadcast
	 * with status "error"; an empty body or a server error only reaches the callback.
	 */
	protected void fetchPidInfo(final INimbleIdentityApiCallback callback) {

		LOGDS(TAG, "Fetching PID Info");

		// 1. If environment isn't valid, return an error
		LOGDS(TAG, "Check for environment before issuing a PID fetch");
		Error error = environmentCheck();
		if (error != null) {
			LOGES(TAG, "Environment Check failed - Failed to fetch PID Info");
			getActiveSession().setState(
				NimbleIdentitySessionState.NimbleIdentitySessionStateClosedLoginFailed, error);
			if (callback != null) {
				callback.onRequestComplete(error);
			}
			return;
		}

		// 2. Check if there is an access token, refresh it if necessary
		if (getNimbleIdentityToken() == null) {
			// Checked here because requestRefreshToken reports success when there is no token;
			// with a null callback this case returns silently.
			if (callback != null) {
				String errMsg = "Cannot get PID Info because there is no access token";
				LOGES(TAG, errMsg);
				error = NimbleIdentityErrorFactory.makeGenericServerError(
					NimbleIdentityErrorCode.NIMBLE_IDENTITY_PID_ERROR_NO_ACCESS_TOKEN.intValue(), errMsg);
				callback.onRequestComplete(error);
			}
			return;
		}



		// if we are here, we probably have an access token but we need to check if its expired
		// if so -> refresh the token and then get the PID information

		LOGDS(TAG, "Check refresh tokens before getting PID Info");
		requestRefreshToken(new INimbleIdentityInternalServiceRequestCallback() {
			@Override
			public void onServiceComplete(Error refreshError) {

				if (refreshError != null) {
					LOGES(TAG, "Error refreshing tokens, cannot get PID Info");
					if (callback != null) {
						callback.onRequestComplete(refreshError);
					}
					return;
				}

				// Construct URL and URLRequest for PID Information
				HttpRequest request = NimbleIdentityRequestFactory.makePidInfoRequest(getNimbleIdentityToken().getAccessToken());
				if (request == null) {
					String errMessage = "Unable to get server URL for PID Info Request";
					LOGES(TAG, errMessage);

					Error reqError = NimbleIdentityErrorFactory.makePidResponseError(errMessage);
					HashMap<String, Serializable> errorInfo = new HashMap<String, Serializable>();
					errorInfo.put("status", "error");
					errorInfo.put("authenticator", AUTHENTICATOR_ID);
					errorInfo.put("error_object", reqError);
					Utility.sendBroadcastSerializable(NIMBLE_NOTIFICATION_IDENTITY_PID_INFO_UPDATE, errorInfo);

					if (callback != null) {
						callback.onRequestComplete(reqError);
					}

					return;
				}

				LOGVS(TAG, String.format("PID Info Request API is: %s", request.url.toString()));
				LOGVS(TAG, String.format("PID Info Request Headers are: %s", request.headers.toString()));
				Network.getComponent().sendRequest(request, new NetworkConnectionCallback() {

					// One map per request, filled with "status", "authenticator" and, on failure,
					// "error_object" before it is broadcast.
					HashMap<String, Serializable> pidInfoResponse = new HashMap<String, Serializable>();

					@Override
					public void callback(NetworkConnectionHandle networkConnection) {

						LOGDS(TAG, "Response received for PID Info Request");

						HashMap<String, Object> response;
						try {
							response = NimbleIdentityUtility.parseBodyJSONData(networkConnection);
							LOGDS(TAG, "No error parsing PID Info Request");
						} catch (Error err) {

							LOGES(TAG, String.format("Exception parsing PID Info Response: %s", err.getMessage()));

							pidInfoResponse.put("status", "error");
							pidInfoResponse.put("authenticator", AUTHENTICATOR_ID);
							pidInfoResponse.put("error_object", err);
							Utility.sendBroadcastSerializable(NIMBLE_NOTIFICATION_IDENTITY_PID_INFO_UPDATE, pidInfoResponse);

							if (callback != null) {
								callback.onRequestComplete(err);
							}

							return;
						}

						if (response == null || response.isEmpty()) {
							String message = "Parsed response for PID Info is null or empty";
							LOGES(TAG, message);

							if (callback != null) {
								Error error = NimbleIdentityErrorFactory.makePidResponseError(message);
								callback.onRequestComplete(error);
							}
						} else {

							LOGDS(TAG, "Response is NOT empty");

							// Check for an error from the server
							if (response.containsKey("error")) {
								
								String errorMessage = (String) response.get("error");
								if (errorMessage == null || errorMessage.length() <= 0) {
									errorMessage = "Unknown error when in PID Info response";
								}
								
								LOGES(TAG, "PID Info Response Error" + errorMessage);

								if (callback != null) {
									Error error = NimbleIdentityErrorFactory.makePidResponseError(errorMessage);
									callback.onRequestComplete(error);
								}
							} else {
								LOGDS(TAG, "Successfully retrieved PID Info");

								NimbleIdentityPidInfo pidInfo = new NimbleIdentityPidInfo(response);
								// The userInformation update below locks this instance, the same
								// monitor as the synchronized getters, but it is a separate step
								// from storing pidInfo.
								setNimbleIdentityPidInfo(pidInfo);

								// Update the stored user info that is made available to end developers
								synchronized (AuthenticatorBase.this)
								{
									userInformation.setNucleusId(pidInfo.getPidId());
									userInformation.setDateOfBirth(pidInfo.getDob());
									userInformation.setEmail(pidInfo.getEmail());
								}

								pidInfoResponse.put("status", "success");
								pidInfoResponse.put("authenticator", AUTHENTICATOR_ID);
								Utility.sendBroadcastSerializable(NIMBLE_NOTIFICATION_IDENTITY_PID_INFO_UPDATE, pidInfoResponse);

								if (callback != null) {
									callback.onRequestComplete(null);
								}
							}
						}

					}
				});
			}
		});
	}

	/**
	 * Same flow as fetchPidInfo, for personas, broadcasting
	 * NIMBLE_NOTIFICATION_IDENTITY_PERSONA_INFO_UPDATE on success or when no request can be built.
	 * Unlike the PID flow, a parse error reaches only the callback and is not broadcast.
	 */
	protected void fetchPersonas(final INimbleIdentityApiCallback callback) {

		LOGDS(TAG, "fetchPersonas() -->");

		// 1. If environment isn't valid, return an error
		Error error = environmentCheck();
		if (error != null) {
			LOGES(TAG, "Environment Check failed - Failed to refresh Personas Info");
			getActiveSession().setState(
				NimbleIdentitySessionState.NimbleIdentitySessionStateClosedLoginFailed, error);

			if (callback != null) {
				callback.onRequestComplete(error);
			}
			return;
		}

		// 2. Check if there is an access token, refresh it if necessary
		if (getNimbleIdentityToken() == null)
		{
			// As in fetchPidInfo, this check is needed because the refresh step passes a missing
			// token as success.
			if (callback != null) {
				String errMsg = "Cannot get Persona Info because there is no access token";
				LOGES(TAG, errMsg);
				error = NimbleIdentityErrorFactory.makeGenericServerError(
					NimbleIdentityErrorCode.NIMBLE_IDENTITY_PERSONA_ERROR_NO_ACCESS_TOKEN.intValue(), errMsg);
				callback.onRequestComplete(error);
			}
			return;
		}

		// if we are here, we probably have an access token but we need to check if its expired
		// if so -> refresh the token and then get the Persona information

		LOGDS(TAG, "fetchPersonas() - Request token refresh");
		requestRefreshToken(new INimbleIdentityInternalServiceRequestCallback() {
			@Override
			public void onServiceComplete(Error refreshError) {

				LOGDS(TAG, "fetchPersonas() - Token refresh response received");

				if (refreshError != null) {
					LOGES(TAG, "fetchPersonas() - Error during token refresh");
					LOGES(TAG, "fetchPersonas() - " + refreshError.toString());
					if (callback != null) {
						callback.onRequestComplete(refreshError);
					}
					return;
				}

				LOGDS(TAG, "fetchPersonas() - No error during token refresh, move ahead with Persona request");

				// Construct URL and URLRequest for Persona Information
				HttpRequest request = NimbleIdentityRequestFactory.makePersonasRequest(getNimbleIdentityToken().getAccessToken());
				if (request == null) {
					String errMessage = "Unable to get server URL for Persona Info Request";
					LOGES(TAG, errMessage);

					Error reqError = NimbleIdentityErrorFactory.makePersonaResponseError(errMessage);
					HashMap<String, Serializable> errorInfo = new HashMap<String, Serializable>();
					errorInfo.put("status", "error");
					errorInfo.put("authenticator", AUTHENTICATOR_ID);
					errorInfo.put("error_object", reqError);
					Utility.sendBroadcastSerializable(NIMBLE_NOTIFICATION_IDENTITY_PERSONA_INFO_UPDATE, errorInfo);

					if (callback != null) {
						callback.onRequestComplete(reqError);
					}

					return;
				}

				LOGDS(TAG, String.format("Personas URI is: %s", request.url.toString()));
				LOGDS(TAG, String.format("Personas Headers are: %s", request.headers.toString()));
				Network.getComponent().sendRequest(request, new NetworkConnectionCallback() {
					@Override
					public void callback(NetworkConnectionHandle networkConnection) {

						LOGDS(TAG, "fetchPersonas() - Response received for Persona request");

						HashMap<String, Object> response;
						try {
							response = NimbleIdentityUtility.parseBodyJSONData(networkConnection);
							LOGDS(TAG, "fetchPersonas() - Persona response parsed");
						}
						catch (Error err)
						{
							LOGES(TAG, "fetchPersonas() - Error parsing Persona response");

							if (callback != null)
								callback.onRequestComplete(err);

							return;
						}

						// An empty or null body yields a persona response error for the callback;
						// nothing is broadcast or cached.
						if (response == null || response.size() <= 0) {
							
							String message = "fetchPersonas() - Parsed response is invalid or empty";
							LOGES(TAG, message);

							if (callback != null) {
								Error error = NimbleIdentityErrorFactory.makePersonaResponseError(message);
								callback.onRequestComplete(error);
							}
						} else {

							LOGVS(TAG, String.format("Persona response is: %s", response.toString()));

							// Check for an error from the server
							if (response.containsKey("error")) {
								String errorMessage = (String) response.get("error");
								if (errorMessage == null || errorMessage.length() <= 0) {
									errorMessage = "Unknown error when in PID Info response";
								}
								LOGES(TAG, "Persona Response Error" + errorMessage);

								if (callback != null) {
									Error error = NimbleIdentityErrorFactory.makePersonaResponseError(errorMessage);
									callback.onRequestComplete(error);
								}
							} else {

								ArrayList<NimbleIdentityPersona> personaArray = new ArrayList<NimbleIdentityPersona>();

								// Expects the body shape {"personas": {"persona": [ {...}, ... ]}}
								// parsed into StringMap objects; each persona's entries are copied
								// into a plain HashMap for the NimbleIdentityPersona constructor,
								// skipping entries whose put throws.
								ArrayList<StringMap<Object>> personaList = (ArrayList<StringMap<Object>>) ((StringMap<Object>) response.get("personas")).get("persona");
									
								for (StringMap<Object> persona : personaList) {
									
									Iterator<Map.Entry<String, Object>> it = persona.entrySet().iterator();
									HashMap<String,Object> personaMap = new HashMap<String,Object>();
									
									while (it.hasNext()) {
									    Map.Entry pairs = it.next();
									    try
									    {
									    	personaMap.put((String)pairs.getKey(), pairs.getValue());	
									    }
									    catch (Exception e)
									    {
									    	LOGWS(TAG, "Error while parsing Persona JSON Map");
									    }
									}
									personaArray.add(new NimbleIdentityPersona(personaMap));
								}

								// An empty persona array leaves the previous cache in place, since
								// setNimbleIdentityPersonas ignores empty lists, yet success is
								// still broadcast.
								setNimbleIdentityPersonas(personaArray);

								HashMap<String, Serializable> personaInfoResponse = new HashMap<String, Serializable>();
								personaInfoResponse.put("authenticator", AUTHENTICATOR_ID);
								personaInfoResponse.put("status", "success");
								Utility.sendBroadcastSerializable(NIMBLE_NOTIFICATION_IDENTITY_PERSONA_INFO_UPDATE, personaInfoResponse);

								if (callback != null) {
									callback.onRequestComplete(null);
								}
							}
						}
					}
				});
			}
		});
	}
	
	@Override
	public void requestAuthCode(final String serverClientId, final String scope, final INimbleIdentityApiCallback callback)
	{
		// Obtains an authorization code for serverClientId and scope using the current access
		// token, after an environment check and a token refresh. Every failure reaches
		// onRequestCodeComplete with an empty code and an error; success passes the "code" value
		// with a null error.
		LOGDS(TAG, "requestAuthCode API -->");

		//1. Environment check	
		Error error = environmentCheck();
		if (error != null) {
			LOGES(TAG, "Environment Check failed - Failed to request an auth code");
			getActiveSession().setState(
				NimbleIdentitySessionState.NimbleIdentitySessionStateClosedLoginFailed, error);

			if (callback != null) {
				callback.onRequestCodeComplete("", error);
			}
			return;
		}


		//2. Token Refresh.
		requestRefreshToken(new INimbleIdentityInternalServiceRequestCallback() {
			@Override
			public void onServiceComplete(Error preConditionError) {

				LOGDS(TAG, "requestAuthCode - Token refresh response received");

				if (preConditionError == null)
				{
					// The token check follows the refresh because requestRefreshToken passes a
					// missing token as success.
					LOGDS(TAG, "requestAuthCode - No error during token refresh, do request for auth code");

					//3. Check if there is an access token
					if (getNimbleIdentityToken() == null)
					{
						LOGES(TAG, "requestAuthCode - Error - No token available. Cannot request authorization code.");

						if(callback != null)
						{
							Error error = NimbleIdentityErrorFactory.makeAuthCodeErrorNoAccessToken();
							callback.onRequestCodeComplete("", error);
						}
					}
					else //4. Create the request to get the auth code:	
					{
						HttpRequest request = NimbleIdentityRequestFactory.makeAuthCodeRequest(getNimbleIdentityToken().getAccessToken(), serverClientId, scope);
						if (request == null)
						{
							LOGES(TAG, "AuthCodeRequest HTTP Request is null");
							if(callback != null)
							{
								Error error = NimbleIdentityErrorFactory.makeAuthCodeErrorNullRequest();
								callback.onRequestCodeComplete("", error);
							}
						}
						else //5. Send the request
						{
							LOGVS(TAG, String.format("requestAuthCode - Request URI is: %s", request.url.toString()));

							Network.getComponent().sendRequest(request, new NetworkConnectionCallback() {
								@Override
								public void callback(NetworkConnectionHandle networkConnection) {

									LOGDS(TAG, "requestAuthCode - Response received");

									HashMap<String, Object> urlParams = null;

									// A parse error is only logged; urlParams stays null and the
									// caller receives the invalid-response error below.
									try
									{
										urlParams = NimbleIdentityUtility.parseBodyJSONData(networkConnection);
									}catch (Error e)
									{
										LOGES( TAG, "Error parsing response for requestAuthCode API");
										e.printStackTrace();
									}

									if(urlParams == null || urlParams.size() <= 0)
									{
										LOGES(TAG, "requestAuthCode - Error - Response is either null or empty");

										if (callback != null)
										{
											Error invalidResponseError = NimbleIdentityErrorFactory.makeAuthCodeErrorInvalidResponse();
											callback.onRequestCodeComplete("", invalidResponseError);
										}
									}
									else
									{
										// A reply without a "code" key is a failure even when
										// other fields are present.
										if (!urlParams.containsKey("code"))
										{
											LOGES(TAG, "requestAuthCode - Error - Code not found in the response");

											if (callback != null)
											{
												callback.onRequestCodeComplete("", NimbleIdentityErrorFactory.makeAuthCodeErrorNoCodeInResponse());
											}
										}
										else
										{
											LOGDS(TAG, "requestAuthCode - Success - Code found in the response");
											if (callback != null)
												callback.onRequestCodeComplete((String)urlParams.get("code"), null);
										}
									}
								}
							});
						}

					}

				}
				else //error in the token refresh
				{
					if (callback != null)
					{
						LOGES(TAG, "Error during token refresh, cannot request authentication code");
						callback.onRequestCodeComplete("", preConditionError);
					}
				}
			}
		});
	}

	/**
	 * True means the caller must not start a login.
	 * When the session is already Open, it is passed through LoggingIn back to Open so listeners
	 * see a fresh success. A login already in progress is ignored.
	 */
	protected boolean isAlreadyLoggedIn() {
		// Starts as true so both Open and LoggingIn block a new login; any other state,
		// ClosedExpired included, lets the login proceed.
		boolean alreadyLoggedIn = true;
		
		NimbleIdentitySessionState currentState = getActiveSession().getState();
		
		if (currentState == NimbleIdentitySessionState.NimbleIdentitySessionStateOpen) {
			LOGDS(TAG, "Already logged in with this authenticator - send success notification and return");
			// Move the session through logging in back to open so that a success notification is sent
			getActiveSession().setState(NimbleIdentitySessionState.NimbleIdentitySessionStateLoggingIn);
			getActiveSession().setState(NimbleIdentitySessionState.NimbleIdentitySessionStateOpen);
		} else if (currentState == NimbleIdentitySessionState.NimbleIdentitySessionStateLoggingIn) {
			LOGDS(TAG, "Another login with this authenticator is already in progress. Ignore the request.");
		} else {
			alreadyLoggedIn = false;
		}
		return alreadyLoggedIn;
	}
	
	/**
	 * Chooses the token call: with a code, the authorization-code exchange; with a null or empty
	 * code, the direct token request. The JSON reply goes to onExchangeCodeToTokenComplete unless
	 * it is null or carries "error", and both of those cases close the session as
	 * ClosedLoginFailed.
	 */
	protected void exchangeToken(String code)
	{
		 HttpRequest request;
		
		if (code != null && code.length() > 0) {

			LOGDS(TAG, "We have an OAuthCode - exchange code for tokens");
			request = makeExchangeTokenRequest(code);
		}
		else
		{
			LOGDS(TAG, "Use direct API to get tokens");
			request = makeDirectTokenRequest();
		}

		if ( request == null )
		{
			String errorMessage = "Unable to get server URL for token exchange";
			closeLoginWithError(NimbleIdentityErrorCode.NIMBLE_IDENTITY_LOGIN_FAILED_NULL_REQUEST.intValue(), 
					errorMessage);
		}
		else
		{
			LOGVS(TAG, String.format("Token Exchange URI: %s", request.url.toString()));
			LOGVS(TAG, String.format("Token Exchange Headers: %s", request.headers.toString()));

			Network.getComponent().sendRequest(request, new NetworkConnectionCallback() {
				@Override
				public void callback(NetworkConnectionHandle networkConnection) {

					HashMap<String, Object> response;

					try
					{
						response = NimbleIdentityUtility.parseBodyJSONData(networkConnection);
					} catch (Error err)
					{
						LOGES(TAG, "Error during token exchange while login");
						getActiveSession().setState(NimbleIdentitySessionState.NimbleIdentitySessionStateClosedLoginFailed, err);
						return;
					}                        

					if (response != null)
					{
						if (response.containsKey("error"))
						{
							String errorDesc = (String) response.get("error_description");
							if (errorDesc == null || errorDesc.length() <= 0)
							{
								errorDesc = "unknown_error_while_exchanging_tokens";
							}

							// Example message: "invalid_grant,
							// unknown_error_while_exchanging_tokens" when no description is sent.
							String errorMsg = String.format("%s, %s", (String) response.get("error"), errorDesc);
							Error responseError = NimbleIdentityErrorFactory.makeGenericServerError(
							                      NimbleIdentityErrorCode.NIMBLE_IDENTITY_LOGIN_FAILED_EXCHANGE_TOKEN_UNKWNON_ERROR.intValue(), 
							                      errorMsg);
							
							getActiveSession().setState(NimbleIdentitySessionState.NimbleIdentitySessionStateClosedLoginFailed, responseError);

						}
						else
						{
							LOGDS(TAG, "Token exchange was successful. Process retrieved tokens.");
							// An empty map also arrives here; onExchangeCodeToTokenComplete treats
							// it as a login failure.
							onExchangeCodeToTokenComplete(response);
						}
					}
					else
					{
						String message = "No response for exchange token request";
						Error nullResponseError = NimbleIdentityErrorFactory.makeGenericServerError(
						                     NimbleIdentityErrorCode.NIMBLE_IDENTITY_LOGIN_FAILED_NO_EXCHANGE_TOKEN_RESPONSE.intValue(),
						                     message); 
						LOGES(TAG, message);
						getActiveSession().setState(NimbleIdentitySessionState.NimbleIdentitySessionStateClosedLoginFailed, nullResponseError);
					}
				}
			});
		}
	}
	
	/**
	 * Turns the token reply into an open session. On success it stores the token, rearms the
	 * timer, persists the token dictionary and SESSION_TYPE for restoreAuthenticator, sets Open
	 * and then fetches PID info and personas. A missing access token instead sets
	 * ClosedLoginFailed and drops any held token.
	 */
	protected void onExchangeCodeToTokenComplete(HashMap<String, Object> response)
	{
		LOGDS(TAG, "Processing response from token exchange request");
		if (response != null && response.size() > 0)
		{
			NimbleIdentityToken niToken = new NimbleIdentityToken(response);
			if(niToken == null || niToken.getAccessToken() == null || niToken.getAccessToken().length() <= 0)
			{
				LOGES(TAG, "Access token is null after token exchange - Login failed");
				Error noTokensError = NimbleIdentityErrorFactory.makeLoginNoAccessTokenError();
				
				getActiveSession().setState(NimbleIdentitySessionState.NimbleIdentitySessionStateClosedLoginFailed, noTokensError);
				
				onTokenExchangeComplete(false);

				nullNimbleIdentityToken();
				
				return;
			}
			// If the held token has a newer cTime, setNimbleIdentityToken keeps it and niToken is
			// not used.
			setNimbleIdentityToken(niToken);
			setTokenCreateTime(new Date());
			
			//Set up a timer for a potential subsequent refresh
			scheduleTimer();

			Persistence persistence = getPersistence();
			if (persistence == null) {
				LOGES(TAG, "Couldn't save to persistence when refreshing token.");
			} else {
				persistence.setValue(getPersistenceTokenKey(), getNimbleIdentityToken().toDictionary());
				persistence.setValue(getPersistenceSessionTypeKey(), SESSION_TYPE);
			}

			// Open is set before onTokenExchangeComplete because its fetches go through
			// requestRefreshToken, which rejects sessions that are neither Open nor LoggingIn.
			getActiveSession().setState(NimbleIdentitySessionState.NimbleIdentitySessionStateOpen);
			
			onTokenExchangeComplete(true);
		}
		else
		{
			LOGES(TAG, "Exchange token response is null - Login failed");
			Error noTokensError = NimbleIdentityErrorFactory.makeLoginNoAccessTokenError();
			
			getActiveSession().setState(NimbleIdentitySessionState.NimbleIdentitySessionStateClosedLoginFailed, noTokensError );
			
			onTokenExchangeComplete(false);
			
			nullNimbleIdentityToken();
			
		}
	}
	
	/**
	 * Ends a login that could not build a request; unlike the other login failures it also reports
	 * to loginCallback.
	 */
	protected void closeLoginWithError(int code, String message)
	{
		LOGES(TAG, message);
		Error loginError = NimbleIdentityErrorFactory.makeGenericServerError(code, message);
		getActiveSession().setState(NimbleIdentitySessionState.NimbleIdentitySessionStateClosedLoginFailed, loginError);
		if (loginCallback != null)
			loginCallback.onComplete(this, loginError);
	}
	
	/**
	 * Hook run after each exchange attempt; here only a successful one fetches PID info and
	 * personas.
	 */
	protected void onTokenExchangeComplete(boolean success)
	{
		if (success)
			fetchAuthenticatorInformation();
	}
	
	@Override
	public NimbleIdentityAuthenticationState getState() {

		NimbleIdentitySessionState state = getActiveSession().getState();
		NimbleIdentityAuthenticationState currentState = null;

		// Closed and ClosedLoginFailed both report OFFLINE; any state not listed maps to NONE.
		switch (state) {

		case NimbleIdentitySessionStateOpen:
			currentState = NimbleIdentityAuthenticationState.NIMBLE_IDENTITY_AUTHENTICATION_SUCCESS;
			break;
		case NimbleIdentitySessionStateClosed:
		case NimbleIdentitySessionStateClosedLoginFailed:
			currentState = NimbleIdentityAuthenticationState.NIMBLE_IDENTITY_AUTHENTICATION_OFFLINE;
			break;
		case NimbleIdentitySessionStateClosedExpired:
			currentState = NimbleIdentityAuthenticationState.NIMBLE_IDENTITY_AUTHENTICATION_REFRESH_TOKEN_EXPIRED;
			break;
		case NimbleIdentitySessionStateLoggingIn:
			currentState = NimbleIdentityAuthenticationState.NIMBLE_IDENTITY_AUTHENTICATION_IN_PROGRESS;
			break;
		default:
			currentState = NimbleIdentityAuthenticationState.NIMBLE_IDENTITY_AUTHENTICATION_NONE;
			break;
			
		}

		return currentState;
	}

	/**
	 * Not a pure query: a failed environment check sets the session to ClosedLoginFailed and
	 * returns false, even if it was Open.
	 */
	boolean isLoggedIn() {

		boolean retVal = false;

		// Do environment check - if there is no network or synergy env, set the session state in offline
		Error error = environmentCheck();
		if (error != null) {
			LOGES(TAG, "Environment Check failed - No longer logged in");
			getActiveSession().setState(
				NimbleIdentitySessionState.NimbleIdentitySessionStateClosedLoginFailed, error);
		} else {
			// Only check if the authenticator is logged in, if the environment is okay
			NimbleIdentitySessionState currentState = getActiveSession().getState();
			if (currentState == NimbleIdentitySessionState.NimbleIdentitySessionStateOpen) {
				retVal = true;
			}
		}

		return retVal;
	}

	/**
	 * Returns null when the network is OK and environment data is available. The network is
	 * checked first, so the environment-data check runs only while online, and going offline also
	 * closes an Open or LoggingIn session.
	 */
	protected Error environmentCheck() {

		Error error = null;

		LOGVS(TAG, "Environment Check -->");

		// Check if network is available
		if (Network.getComponent().getStatus() != Network.Status.OK) {
			LOGDS(TAG, "Environment Check - Network unavailable");

			error = NimbleIdentityErrorFactory.makeNetworkReachabilityError();

			// Immediate close the session if the network is offline, and in the open or logging in state
			if (getActiveSession().getState() == NimbleIdentitySessionState.NimbleIdentitySessionStateOpen ||
					getActiveSession().getState() == NimbleIdentitySessionState.NimbleIdentitySessionStateLoggingIn) {
				LOGDS(TAG, "Environment Check - Change session state to closed because network is not available");
				getActiveSession().setState(NimbleIdentitySessionState.NimbleIdentitySessionStateClosed);
			}

		} else if (!SynergyEnvironment.getComponent().isDataAvailable()) {
			LOGDS(TAG, "Environment Check - Synergy Environment No Ready");
			error = NimbleIdentityErrorFactory.makeSynergyUnavailableError();
		}


		return error;
	}

	protected synchronized NimbleIdentityToken getNimbleIdentityToken() {
		return nimbleIdentityToken;
	}

	/**
	 * Nulls are ignored, and a new token replaces the held one only when its cTime is the same or
	 * later, so a token created one second before the held one is discarded;
	 * nullNimbleIdentityToken is the only way to clear the field.
	 */
	protected synchronized void setNimbleIdentityToken(NimbleIdentityToken newToken) {
		if(newToken != null)
		{		
			if(nimbleIdentityToken != null)
			{
				if(nimbleIdentityToken.getcTime().compareTo(newToken.getcTime()) <= 0)
				{
					nimbleIdentityToken = newToken;	
				}
			}
			else
				nimbleIdentityToken = newToken;
		}
	}

	protected synchronized void nullNimbleIdentityToken() {
		nimbleIdentityToken = null;
	}

	protected synchronized NimbleIdentityPidInfo getNimbleIdentityPidInfo() {
		return pidInformation;
	}

	protected synchronized void setNimbleIdentityPidInfo(NimbleIdentityPidInfo pidInfo) {
		pidInformation = pidInfo;
	}
	
	protected synchronized ArrayList<NimbleIdentityPersona> getNimbleIdentityPersonas() {
		return pidPersonas;
	}

	/**
	 * Null or empty arrays are ignored; otherwise the list is replaced and the first persona
	 * supplies the display name and user name in userInformation.
	 */
	protected synchronized void setNimbleIdentityPersonas(ArrayList<NimbleIdentityPersona> personaArray) {
		if (personaArray != null && personaArray.size() > 0) {
			pidPersonas = personaArray;
			NimbleIdentityPersona defaultPersona = personaArray.get(0);
			if (defaultPersona != null) {
				userInformation.setDisplayName(defaultPersona.getDisplayName());
				userInformation.setUserName(defaultPersona.getName());
			}
		}
	}

	/**
	 * Empties the current list in place instead of replacing it, so lists returned earlier become
	 * empty too.
	 */
	protected synchronized void clearPersonaArray() {
		if (pidPersonas != null)
			pidPersonas.clear();
	}
	
	protected synchronized NimbleIdentityUserInfo getNimbleIdentityUserInfo()
	{
		return userInformation;
	}

	@Override
    public List<NimbleIdentityPersona> getPersonas()
    {
		return getPersonasInternal();	
	}

	@Override
	public NimbleIdentityPersona getPersonaByNamespace(String nameSpace,String name) {

		NimbleIdentityPersona pidPersona = null;

		if (isLoggedIn()) {
            List<NimbleIdentityPersona> personaList = getPersonasInternal();
			if (personaList != null && personaList.size() > 0 && nameSpace != null && nameSpace.length() > 0 && name != null && name.length() > 0) {
				for (NimbleIdentityPersona persona : personaList) {
					if (persona != null && persona.getNamespaceName() != null && persona.getNamespaceName().equalsIgnoreCase(nameSpace) &&
                            persona.getName() != null && persona.getName().equalsIgnoreCase(name)) {
						pidPersona = persona;
						break;
					}
				}
			}
		}

		return pidPersona;
	}

	@Override
	public NimbleIdentityPersona getPersonaByNamespace(String nameSpace, long personaId)
	{
		NimbleIdentityPersona pidPersona = null;

		if (isLoggedIn()) {
			List<NimbleIdentityPersona> personaList = getPersonasInternal();
			if (personaList != null && personaList.size() > 0 && nameSpace != null && nameSpace.length() > 0 ) {
				for (NimbleIdentityPersona persona : personaList) {
					if (persona != null && persona.getNamespaceName() != null && persona.getNamespaceName().equalsIgnoreCase(nameSpace) &&
							persona.getPersonaId() == personaId) {
						pidPersona = persona;
						break;
					}
				}
			}
		}

		return pidPersona;		
	}
	
	@Override
	public void refreshPidInfo(final INimbleIdentityAuthenticatorCallback callback)
	{
		// With a null callback no fetch is started at all.
		if (callback != null)
		{
			final AuthenticatorBase base = this;
			fetchPidInfo(new INimbleIdentityApiCallback() {
				
				@Override
				public void onRequestComplete(Error error) {
					callback.onComplete(base, error);
					
				}
				
				@Override
				public void onRequestCodeComplete(String code, Error error) {
					//Not used here.
					
				}
			});
		}
	}
	
	@Override
	public void refreshPersonas(final INimbleIdentityAuthenticatorCallback callback)
	{
		// As with refreshPidInfo, a null callback means nothing is fetched.
		if (callback != null)
		{
			final AuthenticatorBase base = this;
			fetchPersonas(new INimbleIdentityApiCallback() {
				
				@Override
				public void onRequestComplete(Error error) {
					callback.onComplete(base, error);
					
				}
				
				@Override
				public void onRequestCodeComplete(String code, Error error) {
					//Not used here.
					
				}
			});
		}
	}
	
	@Override
	public void refreshUserInfo(final INimbleIdentityAuthenticatorCallback callback)
	{
		// Runs the PID fetch and then, only if it succeeded, the persona fetch; the callback runs
		// once, with the PID error or with the persona result.
		if (callback != null)
		{
			final AuthenticatorBase base = this;
			fetchPidInfo(new INimbleIdentityApiCallback() {
				
				@Override
				public void onRequestComplete(Error error) {
					if (error != null)
					{
						callback.onComplete(base, error);
					}
					else
					{
						fetchPersonas(new INimbleIdentityApiCallback() {
							
							@Override
							public void onRequestComplete(Error error) {
								callback.onComplete(base, error);
								
							}
							
							@Override
							public void onRequestCodeComplete(String code, Error error) {
								//Not used here.
								
							}
						});
					}
				}
				
				@Override
				public void onRequestCodeComplete(String code, Error error) {
					//Not used here.
					
				}
			});
		}
	}

	/**
     * This is an empty hook function, providers should override it if they have auto login to support
     */
    void	autoLogin() {
		//Do nothing for base class
    }
	
	/**
	 * Returns true only for the anonymous authenticator, which supports auto login after token expiry
	 */
	boolean isAutoLoginSupported()
	{
		// The comparison ignores case, so "Anonymous" also qualifies.
		String authId = getAuthenticatorId();
		return authId.equalsIgnoreCase("anonymous");
	}
	
	/**
	 * A single Timer wrapping TokenRefreshTask is created on first use and rescheduled on each
	 * call; scheduleTimer supplies the delay in seconds.
	 */
	void resetRefreshTimer(double period) {
		
		if(refreshTimer == null) {
			LOGDS(TAG, "Creating a timer for refreshing token");
			refreshTimer = new Timer(new TokenRefreshTask());
		}
		
		LOGDS(TAG, "Schedule token refresh timer");
		refreshTimer.schedule(period, false);
	}
	
	/**
	 * Arms the refresh timer for the moment the access token expires, measured from the token's
	 * cTime. It does nothing when auto refresh is off, when there is no token, or when expires-in
	 * is null or empty.
	 */
	synchronized void scheduleTimer() {
		
		String tokenExpiresIn;
		double expiresInSeconds;
				
		//First, check if the AutoRefresh is turned off. If so, do NOT schedule the timer at all.
		if(NimbleIdentity.getComponent().getAutoRefreshFlag() == false) {
			LOGDS(TAG, "AutoRefresh Flag in NimbleIdentity is turned off - Do not schedule the timer");
            return;
		}
		
		//Second, check if there is a token to refresh
		if(getNimbleIdentityToken() == null) {
			LOGDS(TAG, "AutoRefresh Flag will be ignored as there is no AccessToken to refresh - Do not schedule the timer");
            return;
		}
		
		//Third, verify if there is a valid value of "Expires In" to schedule the timer
	    tokenExpiresIn  = getNimbleIdentityToken().getExpiresIn();
		if (tokenExpiresIn == null || tokenExpiresIn.length() <= 0) return;

        // A non-numeric expires-in throws NumberFormatException, which is caught below, leaving
        // any earlier timer schedule as it was.
        try {
        	//Calculate the right interval of time the acces token is due, if it's not expired yet
            expiresInSeconds = Double.parseDouble(tokenExpiresIn);
            
            Date now;
            now = new Date();
            // Elapsed time uses integer division, so only whole seconds count: with expires-in
            // "3600" and a token created 600,500 ms ago, timeInterval is 600 and the refresh is
            // set 3000 seconds out. Once 3600 or more seconds have passed the delay is 0.01, which
            // fires almost at once.
            long millis = (now.getTime() - getNimbleIdentityToken().getcTime().getTime());
            double timeInterval = millis / 1000;
                        
			// The token is still valid: schedule the refresh for when it expires
            if(timeInterval < expiresInSeconds) {
				LOGDS(TAG, "Schedule a timer for refresh token");
                resetRefreshTimer(expiresInSeconds - timeInterval);
            }
			// The token has already expired: fire the refresh timer right away
			else {
				LOGDS(TAG, "Schedule an immediate refresh of the token");
                resetRefreshTimer(0.01);
            }
        } catch (Exception e) {
			LOGES(TAG, "Unable to start the timer for token refresh");
        }
    }
	
	/**
	 * Synchronized on this instance like scheduleTimer, so a cancel and a reschedule cannot
	 * interleave.
	 */
	synchronized void cancelTimer() {
		LOGDS(TAG, "Cancel the Auto Refresh timer");
		if(refreshTimer != null)
			refreshTimer.cancel();
	}
	
	
	/**
	 * Timer body: it checks the global auto-refresh flag again at fire time, since the flag may
	 * have been turned off after scheduling, then forces a refresh.
	 */
	private class TokenRefreshTask implements Runnable {

		@Override
		public void run() {
			LOGDS(TAG, "Timer executing a token refresh");
			
			if(NimbleIdentity.getComponent().getAutoRefreshFlag() == false) {
				LOGDS(TAG, "AutoRefresh Flag in NimbleIdentity is turned off - Do not refresh the token");
				return;
			}
			
			LOGDS(TAG, "AutoRefresh Flag in NimbleIdentity is turned on - Refresh the token");
			// forceRefresh is true so the refresh runs even if the token does not yet report
			// itself as expired; on success requestRefreshToken calls scheduleTimer, which rearms
			// the timer for the new token, and the result here is only logged.
			requestRefreshToken(new INimbleIdentityInternalServiceRequestCallback() {
				
				@Override
				public void onServiceComplete(Error error) {
					if(error == null)
					{
						LOGDS(TAG, "Timer executed token refresh successful");
					}
					else
					{
						LOGDS(TAG, String.format("Timer executed token refresh failed. Error Code: %d, Error Message: %s", error.getCode(), error.getMessage()) );
					}
				}
			}, true);
		}
	}
	
	//Protected methods
	protected abstract HttpRequest makeOAuthCodeRequest();

}
