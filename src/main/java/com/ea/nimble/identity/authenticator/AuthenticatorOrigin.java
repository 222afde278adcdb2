/*
 * Logs a user in through Origin, either by exchanging an OAuth code or by sending a username and
 * password, and builds the HTTP requests that its AuthenticatorBase superclass asks for. login
 * checks that no session is open, marks the active session as logging in and passes the parameters
 * to loginOrigin, which picks a path by their runtime type. The code path hands the code to
 * exchangeToken. The credentials path first stores username and password in fields, because
 * makeDirectTokenRequest reads them from there when it builds the token POST. Every validation
 * failure ends the attempt through closeLoginWithError with the invalid-login-params code.
 */
package com.ea.nimble.identity.authenticator;

import static com.ea.nimble.Log.Helper.*;
import static com.ea.nimble.identity.dataobject.NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_INVALID_LOGINPARAMS;

import com.ea.nimble.Base;
import com.ea.nimble.HttpRequest;
import com.ea.nimble.IHttpRequest;
import com.ea.nimble.identity.dataobject.NimbleIdentityError;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

class AuthenticatorOrigin extends AuthenticatorBase {

    /**
     * Sent as the locale query parameter of the OAuth code request; nothing in this class changes
     * it from en.
     */
    private String originLocale = "en";
    /**
     * Set only by loginOriginWithCredentials once both values pass validation, and read by
     * makeDirectTokenRequest; they start empty and are only ever assigned non-empty strings, so
     * encodeParam never receives null from them.
     */
    private String username = "";
    private String password = "";

    //--Constants-----------------------------------------------------------

    private static final String ORIGIN_LOGIN_PARAM_STRING_CONNECT   = "/connect/auth?mobile_login_type=mobile_game_origin&client_id=";
    /**
     * Together with the connect prefix above, this surrounds the client id in the query of the GET
     * built by makeOAuthCodeRequest.
     */
    private static final String ORIGIN_LOGIN_PARAM_STRING_LOGIN     = "&response_type=code&display=mobilegame/login";

    /**
     * Path appended to the Synergy connect URL for the token POST; the next constant opens its
     * form body, with the client id appended right after it.
     */
    private static final String ORIGIN_LOGIN_DATA_API_STRING   = "/connect/token";
    private static final String ORIGIN_LOGIN_DATA_PARAM_STRING = "grant_type=password&client_id=";

    // --Initialization --------------------------------------------------
    private static void initialize() {
        LOGIS("AuthenticatorOrigin", "Initializing...");
        AuthenticatorOrigin thisComponent = new AuthenticatorOrigin();
        // Registration uses AUTHENTICATOR_ID, which the constructor sets, so the instance must
        // exist first; the component is registered under the full id, not the short name from
        // getAuthenticatorId.
        Base.registerComponent(thisComponent, thisComponent.AUTHENTICATOR_ID);
    }

    private AuthenticatorOrigin() {
        TAG = "AuthenticatorOrigin";
        LOGVS(TAG, "Constructing...");
        // Joins prefix and short name with a dot, giving
        // com.ea.nimble.identity.authenticator.origin.
        AUTHENTICATOR_ID = AUTHENTICATOR_COMPONENT_PREFIX + "." + NIMBLE_AUTHENTICATOR_ORIGIN;
        SESSION_TYPE = "NimbleIdentitySessionTypeOrigin";

        LOGVS(TAG, String.format(" Constructed with Authenticator ID: %s, Session Type: %s", AUTHENTICATOR_ID, SESSION_TYPE));
    }

    // --INimbleIdentityAuthenticator API --------------------------------

    public String getAuthenticatorId() {
        // Returns only the short name origin, unlike the prefixed AUTHENTICATOR_ID used for
        // registration.
        return NIMBLE_AUTHENTICATOR_ORIGIN;
    }

    public void login(NimbleIdentityLoginParams loginParams, INimbleIdentityAuthenticatorCallback callback) {
        LOGDS(TAG, "Login API called, check for conditions");

        // An already-open session is rejected with a session-already-open error; with a null
        // callback that case returns without any change.
        if (!isAlreadyLoggedIn()) {
            // Saved before dispatching so the outcome of this attempt can be delivered to this
            // caller, and the state is set first so the session already reads as logging in if
            // validation fails at once.
            loginCallback          = callback;
            getActiveSession().setState(NimbleIdentitySession.NimbleIdentitySessionState.NimbleIdentitySessionStateLoggingIn);

            // Login using Origin
            loginOrigin(loginParams);

        } else if (callback != null) {
            NimbleIdentityError alreadyLinkedError   = NimbleIdentityErrorFactory.makeSessionAlreadyOpenError();
            callback.onComplete(this, alreadyLinkedError);
        }

    }

    public void logout() {
        LOGDS(TAG, "Logout API called");

        super.logout();
    }

    // -- Private Methods -------------------------------------------------

    private void loginOrigin(NimbleIdentityLoginParams loginParams){
        // Checks run in order: null, then OAuth code type, then credentials type; any other
        // parameter type gets an invalid-params error.
        if (loginParams == null) {
            closeLoginWithError(NIMBLE_IDENTITY_INVALID_LOGINPARAMS.intValue(), "Login Error: Login parameters are null");
        } else if (loginParams instanceof NimbleIdentityLoginParams.OriginOAuthCodeLoginParams){
            LOGDS(TAG, "Origin login using OAuthCode");
            loginOriginWithOAuthCode((NimbleIdentityLoginParams.OriginOAuthCodeLoginParams) loginParams);
        } else if (loginParams instanceof NimbleIdentityLoginParams.OriginCredentialsLoginParams){
            LOGDS(TAG, "Origin login using username and password");
            loginOriginWithCredentials((NimbleIdentityLoginParams.OriginCredentialsLoginParams) loginParams);
        } else {
            closeLoginWithError(NIMBLE_IDENTITY_INVALID_LOGINPARAMS.intValue(), "Login Error: Login parameters is not of type OriginCredentialsLoginParams\\OriginOAuthCodeLoginParams");
        }
    }

    public void loginOriginWithOAuthCode(NimbleIdentityLoginParams.OriginOAuthCodeLoginParams loginParams) {
        // A null argument returns with no callback and no state change; loginOrigin never passes
        // null, so this only affects direct callers.
        if (loginParams != null) {
            try {
                String authCode = loginParams.getOauthCode();
                // Null and empty codes are both rejected before any token exchange starts.
                if (authCode == null || authCode.length() == 0) {
                    String errorMsg = "Login Error: Login parameters does not contain OAuthCode";
                    LOGES(TAG, errorMsg);
                    closeLoginWithError(NIMBLE_IDENTITY_INVALID_LOGINPARAMS.intValue(), errorMsg);
                } else {
                    exchangeToken(authCode);
                }
            } catch (Exception e) {
                // Any exception, from the getter or from exchangeToken itself, is reported as the
                // same invalid-params error.
                String errorMsg = "Login Error: Login parameters do not contain OAuthCode";
                LOGES(TAG, errorMsg);
                closeLoginWithError(NIMBLE_IDENTITY_INVALID_LOGINPARAMS.intValue(), errorMsg);
            }
        }
    }

    public void loginOriginWithCredentials(NimbleIdentityLoginParams.OriginCredentialsLoginParams loginParams) {
        if (loginParams != null) {
            try {
                String usernameParam = loginParams.getUsername();
                String passwordParam = loginParams.getPassword();

                // The username is checked before the password, so when both are empty only the
                // username error is reported.
                if (usernameParam == null || usernameParam.length() == 0) {
                    String errorMsg = "Login Error: Login parameters username is invalid";
                    LOGES(TAG, errorMsg);
                    closeLoginWithError(NIMBLE_IDENTITY_INVALID_LOGINPARAMS.intValue(), errorMsg);
                } else if (passwordParam == null || passwordParam.length() == 0) {
                    String errorMsg = "Login Error: Login parameters password is invalid";
                    LOGES(TAG, errorMsg);
                    closeLoginWithError(NIMBLE_IDENTITY_INVALID_LOGINPARAMS.intValue(), errorMsg);
                } else {
                    // Both fields are assigned only after both checks pass, so a rejected attempt
                    // leaves the earlier values in place.
                    username = usernameParam;
                    password = passwordParam;

                    LOGDS(TAG, "Exchange tokens using username and password");
                    // No OAuth code is passed on this path; the credentials reach the request
                    // through the fields set above.
                    exchangeToken(null);
                }
            } catch (Exception e) {
                // As with the code path, an exception anywhere in this block ends the login with
                // the invalid-params code.
                String errorMsg = "Login Error: Login parameters do not contain username and\\or password";
                LOGES(TAG, errorMsg);

                closeLoginWithError(NIMBLE_IDENTITY_INVALID_LOGINPARAMS.intValue(), errorMsg);
            }
        }

    }

    // Encodes a value for use as a query or form parameter
    private static String encodeParam(String value) {
        try {
            // Form-encodes the value: for example, a b&c becomes a+b%26c. UTF-8 is a charset every
            // Java platform must support, so the fallback to the raw value is not expected to run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    // -- AuthenticatorBase Override------------------------------

    @Override
    protected HttpRequest makeOAuthCodeRequest() {
        // Stays null, and null is returned, when Synergy has no connect URL or the assembled
        // string is not a valid URL.
        HttpRequest loginUri = null;

        String synergyIdentityServerConnectUrl = NimbleIdentityRequestFactory.getIdentityConnectUrlFromSynergy();
        if (synergyIdentityServerConnectUrl != null && synergyIdentityServerConnectUrl.length() > 0) {
            String clientId = NimbleIdentityConfig.getClientId();
            String redirectURL = NimbleIdentityConfig.getRedirectUri();
            String redirectURLString = "";
            // Because getRedirectUri falls back to nucleus:rest, the redirect parameter is
            // normally added.
            if (redirectURL != null && redirectURL.length() > 0) {
                redirectURLString = "&redirect_uri=" + redirectURL;
            }

            // Example: client id abc with the default redirect appends
            // /connect/auth?mobile_login_type=mobile_game_origin&client_id=abc&response_type=code&display=mobilegame/login&locale=en&redirect_uri=nucleus:rest
            // to the connect URL.
            StringBuilder uri = new StringBuilder();
            uri.append(synergyIdentityServerConnectUrl);
            uri.append(ORIGIN_LOGIN_PARAM_STRING_CONNECT);
            uri.append(clientId);
            uri.append(ORIGIN_LOGIN_PARAM_STRING_LOGIN);
            uri.append("&locale=");
            uri.append(originLocale);
            uri.append(redirectURLString);

            try {
                loginUri = new HttpRequest(new URL(uri.toString()));
                loginUri.method = IHttpRequest.Method.GET;
            } catch (MalformedURLException e) {
                LOGES(TAG, "Exception when creating Origin login URI");
                LOGES(TAG, e.getMessage());
            }
        }
        return loginUri;
    }

    @Override
    protected HttpRequest makeDirectTokenRequest() {
        // Returned as null when the connect URL is missing or when building the URL or encoding
        // the body throws.
        HttpRequest exchangeTokenRequest = null;

        String synergyIdentityServerConnectUrl = NimbleIdentityRequestFactory.getIdentityConnectUrlFromSynergy();
        if (synergyIdentityServerConnectUrl != null && synergyIdentityServerConnectUrl.length() > 0) {
            String clientId = NimbleIdentityConfig.getClientId();
            String clientSecret = NimbleIdentityConfig.getClientSecret();

            StringBuilder uri = new StringBuilder();
            uri.append(synergyIdentityServerConnectUrl);
            uri.append(ORIGIN_LOGIN_DATA_API_STRING);
            // The credentials go in the form-encoded POST body, never in the URL.
            StringBuilder data = new StringBuilder();
            data.append(ORIGIN_LOGIN_DATA_PARAM_STRING);
            data.append(clientId);
            data.append("&client_secret=");
            data.append(clientSecret);
            data.append("&username=");
            data.append(encodeParam(username));
            data.append("&password=");
            data.append(encodeParam(password));

            // Each getRedirectUri call repeats the manifest meta-data lookup.
            if (NimbleIdentityConfig.getRedirectUri() != null && NimbleIdentityConfig.getRedirectUri().length() > 0) {
                data.append("&redirect_uri=");
                data.append(NimbleIdentityConfig.getRedirectUri());
            }

            try {
                // The body is converted to UTF-8 bytes first, so buffer.length is the exact byte
                // count written to data, which can exceed the character count for non-ASCII
                // credentials.
                byte[] buffer = data.toString().getBytes("UTF-8");
                exchangeTokenRequest = new HttpRequest(new URL(uri.toString()));
                exchangeTokenRequest.data = new ByteArrayOutputStream(buffer.length);
                exchangeTokenRequest.data.write(buffer, 0, buffer.length);
                HashMap<String, String> headers = new HashMap<String, String>();
                // The form content type matches how the body was built above, as name=value pairs
                // joined by &.
                headers.put("Content-type", "application/x-www-form-urlencoded");
                headers.put("X-Include-RT-Time", "true");
                exchangeTokenRequest.headers = headers;
                exchangeTokenRequest.method = IHttpRequest.Method.POST;
            } catch (MalformedURLException e) {
                LOGES(TAG, "Exception when creating Origin login Data API URI");
                LOGES(TAG, e.getMessage());
            } catch (UnsupportedEncodingException e) {
                LOGES(TAG, e.getMessage());
            }
        }

        return exchangeTokenRequest;
    }

}
