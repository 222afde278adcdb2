/*
 * Logs in with Facebook by getting a Facebook access token and sending it in an OAuth code request
 * to the connect server. The token is either passed in by the caller or obtained through the
 * Facebook component's own login. login checks the session state and hands the params to
 * loginFacebook, which picks a path by params type. Both paths meet in loginWithFbAccessToken,
 * which stores the token in the field read by makeOAuthCodeRequest. getUserInfo fills user info
 * from the Facebook graph user and caches it in persistence under "user_info", falling back to
 * that cache when the graph user is empty; logout clears the cache.
 */
package com.ea.nimble.identity.authenticator;

import com.ea.nimble.Base;
import com.ea.nimble.Facebook;
import com.ea.nimble.FacebookCallback;
import com.ea.nimble.HttpRequest;
import com.ea.nimble.IFacebook;
import com.ea.nimble.IHttpRequest;
import com.ea.nimble.Log;
import com.ea.nimble.Persistence;
import com.ea.nimble.identity.dataobject.NimbleIdentityError;
import com.ea.nimble.identity.dataobject.NimbleIdentityPidInfo;
import com.ea.nimble.identity.dataobject.NimbleIdentityUserInfo;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

class AuthenticatorFacebook extends AuthenticatorBase
{
    /**
     * First half of the code-request query; the client ID is appended between this and the second
     * half.
     */
    private static final String FB_LOGIN_CODEREQUEST_PARAM_STRING_CONNECT = "/connect/auth?mobile_login_type=mobile_game_facebook&client_id=";
    /**
     * Second half of the query; the Facebook token is appended directly after "fb_token=".
     */
    private static final String FB_LOGIN_CODEREQUEST_PARAM_STRING_LOGIN = "&response_type=code&display=mobilegame/login&fb_token=";
    /**
     * Token used by the next code request; set only through loginWithFbAccessToken and null before
     * any login.
     */
    private String facebookAccessToken = null;

    /**
     * Instances are created only by initialize, which registers the single instance under
     * AUTHENTICATOR_ID.
     */
    private AuthenticatorFacebook() {
    	TAG = AuthenticatorFacebook.class.getSimpleName();
    	Log.Helper.LOGVS(TAG, "Constructing...");
    	AUTHENTICATOR_ID = "com.ea.nimble.identity.authenticator.facebook";
    	SESSION_TYPE = "NimbleIdentitySessionTypeFacebook";
    	Log.Helper.LOGVS(TAG, String.format(" Constructed with Authenticator ID: %s, Session Type: %s", AUTHENTICATOR_ID, SESSION_TYPE));
    }
    
   
    private static void initialize()
    {
    	Log.Helper.LOGVS(AuthenticatorFacebook.class.getSimpleName(), "Initializing...");
        AuthenticatorFacebook authenticator = new AuthenticatorFacebook();
        Base.registerComponent(authenticator, authenticator.AUTHENTICATOR_ID);
    }
   
    /**
     * When not logged in, it stores the callback, marks the session as logging in and dispatches
     * on the params; when already logged in, the callback (if any) gets a session-already-open
     * error.
     */
    @Override
    public void login(NimbleIdentityLoginParams loginParams,
            INimbleIdentityAuthenticatorCallback callback) {
    	Log.Helper.LOGVS(TAG, "Login API called, check for conditions");
        // Check if we are already logged in
        if(isAlreadyLoggedIn() == false) {
        	// Set login callback
        	loginCallback = callback;
	        // Mark as logging in
	        getActiveSession().setState(NimbleIdentitySession.NimbleIdentitySessionState.NimbleIdentitySessionStateLoggingIn);
			loginFacebook(loginParams);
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
     * Base logout runs before the cached user info is cleared; facebookAccessToken is left as it
     * was.
     */
    @Override
    public void logout() {
    	Log.Helper.LOGVS(TAG, "Logout API called");
		super.logout();
		clearSavedUserInfo();
    }
    
    /**
     * Dispatches on the params type. Null params, an unknown type or an empty token end with
     * INVALID_LOGINPARAMS, and a failed Facebook client login ends with FACEBOOK_LOGIN_ERROR.
     */
    private void loginFacebook(NimbleIdentityLoginParams loginParams) {
		Log.Helper.LOGVS(TAG, "Internal login method - loginFacebook");
    	if(loginParams != null){
	    	if(loginParams instanceof NimbleIdentityLoginParams.FacebookAccessTokenLoginParams) {
	    		NimbleIdentityLoginParams.FacebookAccessTokenLoginParams fbLoginParams = (NimbleIdentityLoginParams.FacebookAccessTokenLoginParams) loginParams;
	    		String fbAccessToken = fbLoginParams.getFacebookAccessToken();
	    		// A null or empty token is rejected before any request is built.
	    		if((fbAccessToken == null) || (fbAccessToken.length() <=0)){
	    			String message = "Login Error: login parameters are empty";
	    			closeLoginWithError ( NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_INVALID_LOGINPARAMS.intValue(), message );
	    		} else {
	    			Log.Helper.LOGDS(TAG, "Facebook access token is provided - proceed with login");
		    		loginWithFbAccessToken(fbAccessToken);
	    		}
	    	} else if (loginParams instanceof NimbleIdentityLoginParams.FacebookClientLoginParams) {
	    		NimbleIdentityLoginParams.FacebookClientLoginParams fbLoginParams = (NimbleIdentityLoginParams.FacebookClientLoginParams) loginParams;
	    		List<String> fbPermissions = fbLoginParams.getFacebookPermissions();
	    		Log.Helper.LOGDS(TAG, "Facebook permissions are provided - use Nimble Facebook to get access token");
	    		IFacebook nimbleFacebook = Facebook.getComponent();
	            // Asynchronous: the login continues in this callback, and on success the
	            // component's current access token is used.
	            nimbleFacebook.login(fbPermissions, new FacebookCallback() {
	            	
	    			@Override
	    			public void callback(IFacebook facebook, boolean success, Exception exception) {
	    				Log.Helper.LOGDS(TAG, "Nimble Facebook login response received");
	    				if (success)
	    				{
	    					Log.Helper.LOGDS(TAG, "Nimble Facebook login was successful = proceed with authenticator login");
	    					loginWithFbAccessToken(facebook.getAccessToken());
	    				}
	    				else
	    				{
	    					String errMsg;
	    					// Without an exception a generic message is used. With one, the log
	    					// line carries a prefix, but the error passed on holds only the
	    					// exception's own message.
	    					if (exception == null)
	    					{
	    						errMsg = "Facebook client login failed with generic error";
	    						Log.Helper.LOGES(TAG, errMsg);
	    						closeLoginWithError(NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_FACEBOOK_LOGIN_ERROR.intValue(), errMsg);
	    					}
	    					else
	    					{
	    						errMsg = String.format("Facebook login failed. Error Message: %s", exception.getMessage());
	    						Log.Helper.LOGES(TAG, errMsg);
	    						closeLoginWithError(NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_FACEBOOK_LOGIN_ERROR.intValue(), exception.getMessage());
	    					}
	    				}
	    			}
				});
	    	} else {
	    		String message = "Login Error: login parameters is not of type FacebookLoginParams";
    			closeLoginWithError ( NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_INVALID_LOGINPARAMS.intValue(), message );
	    	}
    	} else {
    		closeLoginWithError ( NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_INVALID_LOGINPARAMS.intValue(), "Cannot login because login parameters object is null");
    	}
	}
 
    /**
     * Stores the token in the field read by makeOAuthCodeRequest, then starts the inherited OAuth
     * login.
     */
    private void loginWithFbAccessToken(String fbAccessToken) {
    	Log.Helper.LOGDS(TAG, "Attempting login with Facebook access token");
    	facebookAccessToken = fbAccessToken;
		loginOAuth();
    }
    
    /**
     * Builds
     * <connect>/connect/auth?mobile_login_type=mobile_game_facebook&client_id=<id>&response_type=code&display=mobilegame/login&fb_token=<token>&redirect_uri=<uri>,
     * falling back to BACKUP_REDIRECT_URI. It returns null when the connect URL is missing or the
     * URL is malformed.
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
    		StringBuilder facebookIdentityRequestDestination = new StringBuilder();
    		facebookIdentityRequestDestination.append(synergyIdentityServerConnectUrl); facebookIdentityRequestDestination.append(FB_LOGIN_CODEREQUEST_PARAM_STRING_CONNECT); 
    		facebookIdentityRequestDestination.append(clientId); facebookIdentityRequestDestination.append(FB_LOGIN_CODEREQUEST_PARAM_STRING_LOGIN); 
    		facebookIdentityRequestDestination.append(facebookAccessToken);
    		facebookIdentityRequestDestination.append("&redirect_uri="); facebookIdentityRequestDestination.append(redirectUri);
    		try {
				request = new HttpRequest(new URL(facebookIdentityRequestDestination.toString()));
				request.method = IHttpRequest.Method.GET;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
    	}
    	return request;
	}
     
     /**
      * Copies seven graph-user fields into userInformation while holding the lock on this, adds
      * the nucleus ID from the PID info, and saves the result to persistence. The returned object
      * comes from getNimbleIdentityUserInfo.
      */
     @Override
 	public NimbleIdentityUserInfo getUserInfo() {
 		//Get the User Info using FB graph 
    	IFacebook nimbleFacebook = Facebook.getComponent();
		Map<String,Object> user = nimbleFacebook.getGraphUser();
 		//Update the NimbleIdentityUserInfo data object 
 		if((user != null) && (user.size() > 0)) {
 			Log.Helper.LOGVS(TAG, String.format("UserGraph Map is: %s", user.toString()));
 			synchronized(this) {
 				userInformation.setfName(user.get("first_name").toString());
 	     		userInformation.setlName(user.get("last_name").toString());
 	     		userInformation.setDateOfBirth(user.get("birthday").toString());
 	     		userInformation.setDisplayName(user.get("name").toString());
 	     		userInformation.setUserName(user.get("username").toString());
 	     		userInformation.setEmail(user.get("email").toString());
 	     		userInformation.setAvatarUri(user.get("avatar").toString());
 	     		//Also Set the nucleus ID of the user in user info from the NimbleIdentityPidInfo object
 	     		NimbleIdentityPidInfo pidInfo = getNimbleIdentityPidInfo();
 	     		// The nucleus ID is copied only when non-empty; otherwise the previous value
 	     		// stays.
 	     		if((pidInfo != null) && (pidInfo.getPidId() != null) && (pidInfo.getPidId().length() > 0))
 	     		{
 	     			userInformation.setNucleusId(pidInfo.getPidId());
 	     		}
 	     		//Save the updated user info so that they can be used offline.
 	     		saveUserInfoInPersistence(userInformation);
 			}
 		} else {
 			Log.Helper.LOGES(TAG, "GraphUser from Facebook is null, retrieve cached userinfo");
 			synchronized(this) {
 				// Replaces the in-memory object with the cached one, or with an empty one if nothing
 				// is cached or the read fails, so it is never null.
 				NimbleIdentityUserInfo cachedUserInfo = retrieveUserInfoFromPersistence();
 				userInformation = (cachedUserInfo != null) ? cachedUserInfo : new NimbleIdentityUserInfo();
 			}
 		}
 		return getNimbleIdentityUserInfo();
 	}
    
    /**
     * Stores the whole object under "user_info", the same key that retrieve reads and clear
     * overwrites.
     */
    protected void saveUserInfoInPersistence(NimbleIdentityUserInfo userInfo) {
    	Log.Helper.LOGVS(TAG, "Save userinfo in Persistence");
    	getPersistence().setValue("user_info", userInfo);
    }
    
    
   /**
    * Writes null under "user_info"; logout calls this after the base logout.
    */
   protected void clearSavedUserInfo() {
    	Log.Helper.LOGVS(TAG, "Clear userinfo in Persistence");
    	getPersistence().setValue("user_info", null);
    }

    /**
     * Returns null when nothing can be read; an exception from the read or the cast (for example
     * another type stored under the key) is logged and also yields null.
     */
    protected NimbleIdentityUserInfo retrieveUserInfoFromPersistence() {
    	Persistence persistence = getPersistence();
    	NimbleIdentityUserInfo userInfo = null;
    	try {
    		Log.Helper.LOGDS(TAG, "Attempt to retrieve userinfo from persistence");
    		userInfo = (NimbleIdentityUserInfo) persistence.getValue("user_info");
    	} catch (Exception e) {
    		Log.Helper.LOGES(TAG, "Error reading userinfo from persistence");
    	} 
    	return userInfo;
    }
 
    @Override
	public String getAuthenticatorId() {
    	return "facebook";
    }
}
