/*
 * Logs in without user credentials. It gets an anonymous UPID token from the identity connect
 * server and then sends that token in an OAuth authorization-code request. login reuses a token
 * found in persistence; when none is stored, getUpidToken fetches one over the network, and its
 * response parser puts the token in the uPidToken field before loginOAuth runs.
 * makeOAuthCodeRequest reads that field, so the token must be set before that request is built.
 * The token is persisted only after a successful token exchange, emptied after a failed one and
 * set to null on logout, and resume and restore reload whatever was last persisted.
 */
package com.ea.nimble.identity.authenticator;

import com.ea.nimble.Base;
import com.ea.nimble.HttpRequest;
import com.ea.nimble.IHttpRequest;
import com.ea.nimble.Log;
import com.ea.nimble.Network;
import com.ea.nimble.NetworkConnectionCallback;
import com.ea.nimble.NetworkConnectionHandle;
import com.ea.nimble.identity.dataobject.NimbleIdentityError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Scanner;

class AuthenticatorAnonymous extends AuthenticatorBase
{
    /**
     * Query path appended to the connect URL for the token request; its trailing "?" makes the
     * next appended text the first query parameter.
     */
    private static final String ANONYMOUS_UPIDTOKEN_REQUEST_PARAM_STRING = "/connect/upidtoken?";
    /**
     * Path and fixed query for the code request; the token is appended straight after the final
     * "=", so the raw token string goes into the URL as is.
     */
    private static final String ANONYMOUS_CODEREQUEST_PARAM_STRING_CONNECT = "/connect/auth?mobile_login_type=mobile_game_UPID&mobile_UPIDToken=";
    /**
     * Persistence key under which the token is stored, read and cleared.
     */
    public static final String ANONYMOUS_UPID_TOKEN = "upid_token";
    /**
     * In-memory token sent in the code request; an empty value means no token has been fetched or
     * loaded yet.
     */
    private String uPidToken = "";
    
    /**
     * Instances are created only by initialize, which registers the single instance as a component
     * under AUTHENTICATOR_ID.
     */
    private AuthenticatorAnonymous() {
    	TAG = AuthenticatorAnonymous.class.getSimpleName();
    	Log.Helper.LOGVS(TAG, "Constructing...");
    	AUTHENTICATOR_ID = "com.ea.nimble.identity.authenticator.anonymous";
    	SESSION_TYPE = "NimbleIdentitySessionTypeAnonymous";
    	Log.Helper.LOGVS(TAG, String.format(" Constructed with Authenticator ID: %s, Session Type: %s", AUTHENTICATOR_ID, SESSION_TYPE));
    }
    
    /**
     * Creates the authenticator and registers it with Base under its full ID so it can be looked
     * up as a component.
     */
    private static void initialize()
    {
    	Log.Helper.LOGVS(AuthenticatorAnonymous.class.getSimpleName(), "Initializing...");
        AuthenticatorAnonymous authenticator = new AuthenticatorAnonymous();
        Base.registerComponent(authenticator, authenticator.AUTHENTICATOR_ID);
    }
    
    /**
     * Reloads the token from persistence before the base resume, so the field matches what the
     * last token exchange or logout stored.
     */
    @Override
	public void resume()
	{
		Log.Helper.LOGES(TAG, "onResume - Read UPID token from Persistence");
		uPidToken = getUpidTokenFromPersistence();
		super.resume();
	}

    /**
     * Same reload as resume, done before the base restore runs.
     */
    @Override
	public void restore()
	{
		Log.Helper.LOGDS(TAG, "onRestore - Read UPID token from Persistence");
		uPidToken = getUpidTokenFromPersistence();
		super.restore();
	}
    
	/**
	 * When not logged in, it stores the callback, marks the active session as logging in, and then
	 * uses a persisted token or fetches a new one. When already logged in, the callback (if any)
	 * gets a session-already-open error and the session state is left alone; loginParams is never
	 * read.
	 */
	@Override
    public void login(NimbleIdentityLoginParams loginParams, INimbleIdentityAuthenticatorCallback callback) {
		Log.Helper.LOGVS(TAG, "Login API called, check for conditions");
        // Check if we are already logged in
        if(isAlreadyLoggedIn() == false) {
        	loginCallback = callback;
        	getActiveSession().setState(NimbleIdentitySession.NimbleIdentitySessionState.NimbleIdentitySessionStateLoggingIn);
        	// Check if we already have a PERSISTENT uPidToken, (i.e. if upidToken is empty, we have to request for a new one!)
        	String savedUpidToken = getUpidTokenFromPersistence();
			// Null and empty both count as no token: after logout the stored value is null, and
			// after a failed exchange it is "", so either case leads to a network request.
			if((savedUpidToken == null) || (savedUpidToken.length() == 0)) {
				Log.Helper.LOGDS(TAG, "UPID Token is empty - request a new UPID token");
				getUpidToken(new INimbleIdentityInternalServiceRequestCallback() {
					@Override
					public void onServiceComplete(com.ea.nimble.Error upidTokenError) {
						// A null error means the parser has already put the token in uPidToken, so
						// the OAuth flow can run; otherwise the login ends with the NO_UPID_TOKEN
						// code and the error's message.
						if(upidTokenError == null) {
							Log.Helper.LOGDS(TAG, "Successfully retrieved UPID token, we can attempt a login now");
							loginOAuth();
						} else {
							Log.Helper.LOGES(TAG, upidTokenError.getMessage());
							String message = upidTokenError.getMessage();
							closeLoginWithError ( NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_LOGIN_FAILED_NO_UPID_TOKEN.intValue(), message );
						}
					}
				});
	        }
	        else
	        {
	        	Log.Helper.LOGDS(TAG, "We already have a UPID token, use it for login");
	        	uPidToken = savedUpidToken;
	        	loginOAuth();
	        }
		}
		else
		{
			// Already logged in: report the open session to the caller, if any
	        if (callback != null)
	        {
	        	// Construct error and call back
	        	NimbleIdentityError alreadyLoggedInError = NimbleIdentityErrorFactory.makeSessionAlreadyOpenError();
	        	callback.onComplete(this, alreadyLoggedInError);
	        }
		}
    }
    
    /**
     * Sends a GET for a new token and reports through the callback, with null on success. The
     * field is cleared first, so a failed fetch leaves no earlier token in memory for the code
     * request.
     */
    private void getUpidToken(final INimbleIdentityInternalServiceRequestCallback callback)
    {
    	Log.Helper.LOGVS(TAG, "getUpidToken -->");
    	uPidToken = "";
    	// Now send the web request to get a UPID Token
        final HttpRequest upidTokenRequest = makeUpidTokenRequest();
        
        // makeUpidTokenRequest returns null when the connect URL is missing or the built URL is
        // malformed.
        if(upidTokenRequest == null)
        {
        	String errMsg = "Unable to get server URL for UPID Token request";
        	Log.Helper.LOGES(TAG, errMsg);
        	NimbleIdentityError upidRequestError = NimbleIdentityErrorFactory.makeUpidTokenError(errMsg);
	        if (callback != null)
	        {
	        	callback.onServiceComplete(upidRequestError);
	        }
            closeLoginWithError(NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_LOGIN_FAILED_NULL_REQUEST.intValue(), errMsg);
        }
        else
        {
        	Log.Helper.LOGVS(TAG, "getUpidToken - Got the UPID token request");
	        // The response is handled asynchronously; any exception thrown while reading it
	        // becomes a token error passed to the callback instead of propagating.
	        Network.getComponent().sendRequest(upidTokenRequest, new NetworkConnectionCallback() {
				@Override
				public void callback(NetworkConnectionHandle handle) {
		    		Log.Helper.LOGDS(TAG, "Response received for UPID token request");
		    		try
		    		{
		    			com.ea.nimble.Error upidTokenError = getUpidTokenFromResponse(handle);
		    			// Success needs both no error and a non-empty field, because the parser
		    			// sets the field only on its success path.
		    			if((upidTokenError != null) || (uPidToken == null) || (uPidToken.length() <= 0))
		    			{
		    				callback.onServiceComplete(upidTokenError);
		    			}
		    			else
		    			{
		    				Log.Helper.LOGDS(TAG, "Success - Got UPID Token from server");
		            		callback.onServiceComplete(null);
		    			}
		    		}catch (Exception e) {
		    			String msg = e.getMessage();
		        		Log.Helper.LOGES(TAG, msg);
		        		String errMsg = "Exception in getting UPID Token: " + msg;
			        	com.ea.nimble.Error tokenExceptionError = NimbleIdentityErrorFactory.makeUpidTokenError(errMsg);
		        		callback.onServiceComplete(tokenExceptionError);
		        	}
				}
	        });
        }
    }
    
    /**
     * Returns null and sets uPidToken only when the body is non-empty and contains no "error"
     * substring. Otherwise it returns a token error and leaves the field unchanged. The whole body
     * is taken as the token, with no trimming or parsing.
     */
    protected com.ea.nimble.Error getUpidTokenFromResponse(NetworkConnectionHandle handle)
    {
    	com.ea.nimble.Error upidTokenError = null;
    	String message = "";
    	if(handle != null) {
			InputStream in = handle.getResponse().getDataStream();
			if((in == null) || (in.toString().length() <= 0)) {
				message = "Response for getUpidToken is empty or null";
				Log.Helper.LOGES(TAG, message);
				upidTokenError = NimbleIdentityErrorFactory.makeUpidTokenError(message);
			} else {
				// The "\\A" delimiter matches only at the start of input, so next() returns the
				// entire stream as one string; an empty stream yields "".
				Scanner s = new Scanner(in).useDelimiter("\\A");
				String upidTokenResponse = s.hasNext() ? s.next() : ""; // upidTokenResponse will entail the entire response string
				s.close();
				if((upidTokenResponse == null) || (upidTokenResponse.length() <= 0)) {
					message = "Response for getUpidToken is empty or null";
					Log.Helper.LOGES(TAG, message);
					upidTokenError = NimbleIdentityErrorFactory.makeUpidTokenError(message);
				} else if(upidTokenResponse.contains("error")){
					// Response is a JSON error message - print it and "return"
					try {
						// Any body containing "error" is parsed as a JSON object, and the message
						// joins its "error" and "error_description" values. For example,
						// {"error":"invalid_client","error_description":"bad id"} gives
						// "invalid_client ,bad id". A parse failure or a non-string value
						// (ClassCastException on the cast) lands in the catch below.
						Gson gsonObject = new GsonBuilder().serializeNulls().create();
						Type typeOfHashMap = new TypeToken<HashMap<String, Object>>(){}.getType();
			        	HashMap<String,Object> upidTokenErrorMap = gsonObject.fromJson(upidTokenResponse, typeOfHashMap);
			        	message = (String) upidTokenErrorMap.get("error") + " ," + (String) upidTokenErrorMap.get("error_description");
			        	Log.Helper.LOGES(TAG, String.format("Error retrieving UPID token: %s", message));
			        	upidTokenError = NimbleIdentityErrorFactory.makeUpidTokenError(message);
			        } catch (Exception parseException) {
			        	message = "Exception when parsing getUpidToken response";
			            Log.Helper.LOGES(TAG, message);
			            upidTokenError = NimbleIdentityErrorFactory.makeUpidTokenError(message);
			        }
				} else {
					// JACKPOT ! We got the UPID token!
					Log.Helper.LOGDS(TAG, "Successfully retrieved UPID token");
					uPidToken = upidTokenResponse;
				}
			}
		} else {
			message = "No response from getUpidToken API";
			Log.Helper.LOGES(TAG, message);
			upidTokenError = NimbleIdentityErrorFactory.makeUpidTokenError(message);
		}
    	return upidTokenError;
    }
    
    /**
     * Builds a GET URL of the form <connect>/connect/upidtoken?client_id=<id>. It returns null
     * when the connect URL is null or empty, or when the URL is malformed.
     */
    private HttpRequest makeUpidTokenRequest()
    {
    	String synergyIdentityServerConnectUrl = NimbleIdentityRequestFactory.getIdentityConnectUrlFromSynergy();
		HttpRequest request = null;
		if((synergyIdentityServerConnectUrl != null) && (synergyIdentityServerConnectUrl.length() > 0))
    	{
    	String clientId = NimbleIdentityConfig.getClientId();
    	// Create the Request Parameters
		StringBuilder upidTokenRequestUrlBuilder = new StringBuilder();
		upidTokenRequestUrlBuilder.append(synergyIdentityServerConnectUrl);
		upidTokenRequestUrlBuilder.append(ANONYMOUS_UPIDTOKEN_REQUEST_PARAM_STRING);
		upidTokenRequestUrlBuilder.append("client_id="); upidTokenRequestUrlBuilder.append(clientId);
		try {
			request = new HttpRequest(new URL(upidTokenRequestUrlBuilder.toString()));
			request.method = IHttpRequest.Method.GET;
			Log.Helper.LOGDS(TAG, "Created UPID Token Reqeust");
			Log.Helper.LOGDS(TAG, "Request is: "+ upidTokenRequestUrlBuilder.toString());
		} catch (MalformedURLException e) {
			Log.Helper.LOGES(TAG, "Error creating UPID Token Reqeust");
			e.printStackTrace();
		}
    }
    return request;
    }
    
    /**
     * Stores a null token before the base logout, so the next login requests a fresh one.
     */
    @Override
    public void logout() {
    	Log.Helper.LOGVS(TAG, "Logout API called");
    	setUpidTokenInPersistence(null);
    	super.logout();
    }
    
    /**
     * The token is persisted only after the exchange succeeds; on failure "" is stored, which
     * login treats like no token, so the next login fetches a new one.
     */
    @Override
    protected void onTokenExchangeComplete(boolean success) {
    	if(success == true) {
    		setUpidTokenInPersistence(uPidToken);
    	} else {
    		setUpidTokenInPersistence("");
    	}
    	super.onTokenExchangeComplete(success);
    }
    
    /**
     * Builds
     * <connect>/connect/auth?mobile_login_type=mobile_game_UPID&mobile_UPIDToken=<token>&client_id=<id>&response_type=code&redirect_uri=<uri>,
     * with BACKUP_REDIRECT_URI when the configured redirect is null or empty. It returns null when
     * the connect URL is missing or the URL is malformed.
     */
    @Override
	protected HttpRequest makeOAuthCodeRequest()
	{
		String synergyIdentityServerConnectUrl = NimbleIdentityRequestFactory.getIdentityConnectUrlFromSynergy();
		HttpRequest request = null;
		if((synergyIdentityServerConnectUrl != null) && (synergyIdentityServerConnectUrl.length() > 0))
		{
			String clientId = NimbleIdentityConfig.getClientId();
			String redirectUri = NimbleIdentityConfig.getRedirectUri();
			if((redirectUri == null) || (redirectUri.length() <= 0)) {
				redirectUri = BACKUP_REDIRECT_URI;
			}
			StringBuilder anonymousIdentityRequestDestination = new StringBuilder();
			anonymousIdentityRequestDestination.append(synergyIdentityServerConnectUrl); anonymousIdentityRequestDestination.append(ANONYMOUS_CODEREQUEST_PARAM_STRING_CONNECT);
			anonymousIdentityRequestDestination.append(uPidToken); 
			anonymousIdentityRequestDestination.append("&client_id="); anonymousIdentityRequestDestination.append(clientId);
			anonymousIdentityRequestDestination.append("&response_type="); anonymousIdentityRequestDestination.append("code");
			anonymousIdentityRequestDestination.append("&redirect_uri="); anonymousIdentityRequestDestination.append(redirectUri);
			// Only the connect URL is logged, not the full URL carrying the token.
			Log.Helper.LOGDS(TAG, String.format("Anonymous Code Request: %s", synergyIdentityServerConnectUrl));
			
			try {
				request = new HttpRequest(new URL(anonymousIdentityRequestDestination.toString()));
				request.method = IHttpRequest.Method.GET;
			} catch (MalformedURLException e) {
				Log.Helper.LOGES(TAG, "Error creating Anonymous Code Reqeust");
				e.printStackTrace();
			}
		}
		return request;
	}
    
    private String getUpidTokenFromPersistence()
    {
	    Log.Helper.LOGDS(TAG, "Reading UPID token from Persistence");
	    // May return null; every caller treats null and empty alike.
	    return getPersistence().getStringValue(ANONYMOUS_UPID_TOKEN);
    }
    
    private void setUpidTokenInPersistence(String newUpidToken)
    {
		Log.Helper.LOGDS(TAG, "Saving UPID token in Persistence");
		getPersistence().setValue(ANONYMOUS_UPID_TOKEN, newUpidToken);
    }
    
     @Override
	public String getAuthenticatorId() {
    	// Short ID, distinct from the full AUTHENTICATOR_ID used for registration.
    	return "anonymous";
    }
     
    /**
     * Runs login with default anonymous params; the result is only logged, with no caller to
     * notify.
     */
    @Override
    void autoLogin()
    {
    	login(new NimbleIdentityLoginParams.AnonymousLoginParams(), new INimbleIdentityAuthenticatorCallback() {
    		@Override
    		public void onComplete(INimbleIdentityAuthenticator authenticator, com.ea.nimble.Error error)
    		{
    			if(error == null)
    			{
    				Log.Helper.LOGDS(TAG, "Auto-Login for Anonymous successful");
    			}
    			else
    			{
    				Log.Helper.LOGES(TAG, String.format("Auto-Login for Anonymous failed with error: %s", error.getMessage()));
    			}
    		}
    	});
    }
}
