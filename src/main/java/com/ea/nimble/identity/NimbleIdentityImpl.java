/*
 * Acts as the identity component that Base registers under "com.ea.nimble.identity". It lists
 * authenticator components and trades a legacy access token for a server auth code. The auth-code
 * call first validates its inputs, then checks network status and SynergyEnvironment data, and
 * then builds a GET URL from the connect server URL. It sends that URL through Network and parses
 * the JSON body inside the network callback. Every outcome reaches the caller through
 * onRequestCodeComplete, with an empty code on failure. An auto-refresh flag lives in an
 * AtomicBoolean, and a broadcast goes out whenever the flag actually changes.
 */
package com.ea.nimble.identity;

import android.net.Uri;

import com.ea.nimble.Base;
import com.ea.nimble.Component;
import com.ea.nimble.HttpRequest;
import com.ea.nimble.IHttpRequest;
import com.ea.nimble.Log;
import com.ea.nimble.Network;
import com.ea.nimble.NetworkConnectionCallback;
import com.ea.nimble.NetworkConnectionHandle;
import com.ea.nimble.SynergyEnvironment;
import com.ea.nimble.Utility;
import com.ea.nimble.identity.authenticator.INimbleIdentityAuthenticator;
import com.ea.nimble.identity.dataobject.NimbleIdentityError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;

public class NimbleIdentityImpl extends Component implements INimbleIdentity{
    final static String TAG = "NimbleIdentity";



    /**
     * The constructor is private, so instances come only from initialize, and getComponent returns
     * whatever Base holds under the component id.
     */
    private NimbleIdentityImpl()
    {
        // The flag starts false, so the first setAutoRefreshFlag(true) counts as a change and
        // sends a broadcast.
        autoRefresh = new AtomicBoolean(false);
    }

    public static INimbleIdentity getComponent()
    {
        return (INimbleIdentity) Base.getComponent("com.ea.nimble.identity");
    }

    private static void initialize() {
        // Registers under the same id that getComponent looks up and getComponentId returns.
        Base.registerComponent(new NimbleIdentityImpl(), "com.ea.nimble.identity");
    }

    @Override
    public void restore() {

    }

    @Override
    public void resume() {

    }

    @Override
    public List<INimbleIdentityAuthenticator> getAuthenticators(){
        // A fresh list is built on every call, so a caller can add to or remove from it without
        // touching Base's registry.
        ArrayList<INimbleIdentityAuthenticator> arrayAuthenticators = new ArrayList<INimbleIdentityAuthenticator>();
        Component[] providerList = Base.getComponentList("com.ea.nimble.identity.authenticator");
        // Order follows the array Base returns, and each component is cast to the authenticator
        // interface.
        for(Component provider: providerList){
            arrayAuthenticators.add((INimbleIdentityAuthenticator)provider);
        }
        return arrayAuthenticators;
    }

    @Override
    public List<INimbleIdentityAuthenticator> getLoggedInAuthenticators() {
        ArrayList<INimbleIdentityAuthenticator> arrayAuthenticators = new ArrayList<INimbleIdentityAuthenticator>();
        List<INimbleIdentityAuthenticator> authenticators = this.getAuthenticators();
        if(authenticators != null && authenticators.size() > 0){
            for ( INimbleIdentityAuthenticator authenticator: authenticators) {
                // Only the SUCCESS state counts as logged in. Null entries and every other state
                // are left out, so the result may be empty.
                if(authenticator != null && authenticator.getState() == INimbleIdentityAuthenticator.NimbleIdentityAuthenticationState.NIMBLE_IDENTITY_AUTHENTICATION_SUCCESS){
                    arrayAuthenticators.add(authenticator);
                }
            }
        }
        return arrayAuthenticators;
    }

    @Override
    public String getComponentId() {
        return  "com.ea.nimble.identity";
    }


    /**
     * Matching ignores case and the first match in list order wins. A null or empty id, or no
     * match, returns null.
     */
    public INimbleIdentityAuthenticator getAuthenticatorById(String packageId)
    {
        if ( packageId != null && packageId.length() > 0 ) {
            List<INimbleIdentityAuthenticator> authenticators = getAuthenticators();
            if (authenticators != null && authenticators.size() > 0) {
                for (INimbleIdentityAuthenticator authenticator : authenticators) {
                    if (authenticator.getAuthenticatorId().equalsIgnoreCase(packageId)) {
                        return authenticator;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public NimbleIdentityState getState() {
        // Always reports ready, whatever the network or Synergy state is.
        return NimbleIdentityState.NIMBLE_IDENTITY_READY;
    }

    /**
     * Synchronized so the compare, the set and the broadcast happen as one step. For example, true
     * on a false flag sends "true" once, and a second true call does nothing.
     */
    synchronized public void setAutoRefreshFlag(boolean flag){
        if( autoRefresh.get() != flag){
            autoRefresh.set(flag);

            HashMap<String, String> bundle = new HashMap<String, String>();

            if(flag){
                bundle.put("nimble.identity.extra.autorefresh.value", "true");
            }else{
                bundle.put("nimble.identity.extra.autorefresh.value", "false");
            }
            // The new value travels as the string "true" or "false" under the extra key, not as a
            // boolean.
            Utility.sendBroadcast("nimble.identity.notification.autorefresh_changed", bundle);
        }
    }

    synchronized public boolean getAutoRefreshFlag(){
        return autoRefresh.get();
    }

    private AtomicBoolean autoRefresh;

    @Override
    public void requestServerAuthCodeForLegacyOriginToken(String legacyAccessToken, String serverClientID, String scopes, final INimbleIdentityApiCallback callback) {
        Log.Helper.LOGVS(TAG, "requestServerAuthCodeForLegacyOriginToken API -->");
        NimbleIdentityError error = null;
        com.ea.nimble.Error environmentError = null;
        String errorMessage = "";
        NimbleIdentityError requestHttpError = null;
        HttpRequest request = null;

        if( legacyAccessToken != null && legacyAccessToken.length() > 0 ) {
            if (serverClientID != null && serverClientID.length() > 0) {

                // Check if environment is ok. i,e if device network is available and synergy response available
                environmentError = this.environmentCheck();
                if(environmentError != null) {
                    Log.Helper.LOGES(TAG, "Environment Check failed - Cannot continue with requestServerAuthCodeForLegacyOriginToken API");
                    if (callback != null) {
                        callback.onRequestCodeComplete("", environmentError);
                    }
                }
                else{

                    // Make the request.
                    request = this.makeLegacyOriginTokenAuthCodeRequest(legacyAccessToken, serverClientID, scopes);
                    // The builder returns null when SynergyEnvironment has no connect URL or the
                    // assembled URL is malformed.
                    if( request == null ){
                        errorMessage = "Failed to create HTTP request for requestServerAuthCodeForLegacyOriginToken API";
                        requestHttpError = new NimbleIdentityError(NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_REQUEST_AUTHCODE_ERROR_HTTP_REQUEST_NULL,
                                errorMessage);
                        Log.Helper.LOGES(TAG, errorMessage);

                        if (callback != null) {
                            callback.onRequestCodeComplete("", requestHttpError);
                        }
                    }else
                    {

                        // Send the HTTP request
                        Network.getComponent().sendRequest(request, new NetworkConnectionCallback() {
                            @Override
                            public void callback(NetworkConnectionHandle connectionHandle) {
                                Log.Helper.LOGDS(TAG, "requestServerAuthCodeForLegacyOriginToken - Response received");
                                HashMap<String, Object> responseData = null;
                                try {
                                     // A request or parse error goes to the callback as it is,
                                     // with the HTTP status and message it carries.
                                     responseData = parseJSONResponse(connectionHandle);
                                } catch (com.ea.nimble.Error error1) {
                                    Log.Helper.LOGES(TAG, "Error parsing response for requestServerAuthCodeForLegacyOriginToken API");
                                    error1.printStackTrace();
                                    if (callback != null) {
                                        callback.onRequestCodeComplete("", error1);
                                    }
                                    return;
                                }

                                // Parse the response and return the authCode
                                if (responseData == null || responseData.size() <= 0) { // Invalid response
                                    Log.Helper.LOGES(TAG, "requestServerAuthCodeForLegacyOriginToken - Error - Response is either null or empty");
                                    String errorMessageString = "Invalid response for requestServerAuthCodeForLegacyOriginToken API";
                                    NimbleIdentityError error = new NimbleIdentityError(NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_REQUEST_AUTHCODE_ERROR_INVALID_RESPONSE,
                                            errorMessageString);
                                    if (callback != null) {
                                        callback.onRequestCodeComplete("", error);
                                    }
                                } else { // Valid response
                                    // Only the presence of the key is checked, and its value is
                                    // cast to String when it is passed on.
                                    if (responseData.containsKey("code")) { // Valid code field present
                                        Log.Helper.LOGDS(TAG, "requestServerAuthCodeForLegacyOriginToken - Success - Code found in the response");
                                        if (callback != null) {
                                            // A null error is the only signal of success, and the
                                            // code is passed as read from the map.
                                            callback.onRequestCodeComplete((String) responseData.get("code"), null);
                                        }
                                    } else {
                                        Log.Helper.LOGES(TAG, "requestServerAuthCodeForLegacyOriginToken - Error - Code not found in the response");
                                        // Valid response but no authcode found.
                                        String errorMessageString = "No AuthCode found in response for requestServerAuthCodeForLegacyOriginToken API";
                                        NimbleIdentityError error = new NimbleIdentityError(NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_REQUEST_AUTHCODE_ERROR_NO_AUTH_CODE,
                                                errorMessageString);
                                        if (callback != null) {
                                            callback.onRequestCodeComplete("", error);

                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }else{
                errorMessage = "Server ID is either null or empty";
                Log.Helper.LOGES(TAG, errorMessage);
                error = new NimbleIdentityError(NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_REQUEST_AUTHCODE_INVALID_SERVERID,
                        errorMessage);
                if(callback != null){
                    callback.onRequestCodeComplete("", error);
                }
            }
        }
        else{
            errorMessage = "Legacy AccessToken is either null or empty";
            Log.Helper.LOGES(TAG, errorMessage);
            error = new NimbleIdentityError(NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_REQUEST_AUTHCODE_ERROR_NO_ACCESS_TOKEN,
                    errorMessage);
            if(callback != null){
                callback.onRequestCodeComplete("", error);
            }
        }
    }


    /**
     * Returns null when both checks pass. Network status is checked first, so an offline device
     * reports NETWORK_NO_CONNECTION even when Synergy data is also missing.
     */
    private com.ea.nimble.Error environmentCheck(){
        com.ea.nimble.Error error = null;
        Log.Helper.LOGVS(TAG, "Environment Check -->");

        // Check if network connection is available
        if( Network.getComponent().getStatus() != Network.Status.OK) {  // no network connection
            Log.Helper.LOGDS(TAG, "Environment Check - Network unavailable");

            String errorMessage = "Idenitity cannot work without network";
            error = new com.ea.nimble.Error(com.ea.nimble.Error.Code.NETWORK_NO_CONNECTION,
                    errorMessage);

        }else if(  !SynergyEnvironment.getComponent().isDataAvailable())
        {
            Log.Helper.LOGDS(TAG, "Environment Check - Synergy Environment No Ready");
            String errorMessage = "Identity is stil in initialization and not ready for operation";
            error = new com.ea.nimble.Error(com.ea.nimble.Error.Code.SYNERGY_GET_DIRECTION_TIMEOUT,
                    errorMessage);
        }
        return error;
    }


    /**
     * Returns null when no connect URL is known or URL construction throws. For example, with base
     * B, client id abc, token t and no scopes, the result is
     * B/connect/auth?client_id=abc&response_type=code&access_token=t.
     */
    private HttpRequest makeLegacyOriginTokenAuthCodeRequest(String accessToken , String serverClientId, String scopes){
        HttpRequest request = null;

        String identityConnectUrlString = this.getIdentityConnectUrlFromSynergy();
        if(identityConnectUrlString != null && identityConnectUrlString.length() > 0) {
            String scope = "";
            if (scopes != null && scopes.length() > 0) {
                // Uri.encode percent-encodes reserved characters. For example, "openid basic"
                // becomes "openid%20basic", so the scope list stays one query value.
                scope = "&scope=" + Uri.encode(scopes);
            }

            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(identityConnectUrlString);
            // The base has had one trailing slash trimmed, so this join does not produce a double
            // slash.
            urlBuilder.append("/connect/auth?");
            urlBuilder.append("client_id=");
            urlBuilder.append(Uri.encode(serverClientId));
            urlBuilder.append("&response_type=code");
            urlBuilder.append("&access_token=");
            urlBuilder.append(Uri.encode(accessToken));
            if (scope.length() > 0) {
                urlBuilder.append(scope);
            }

            URL url = null;
            try {
                url = new URL(urlBuilder.toString());
                request = new HttpRequest(url);
                // With GET, the client id, access token and scope all travel in the query string.
                request.method = IHttpRequest.Method.GET;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return request;
    }

    private String getIdentityConnectUrlFromSynergy(){
        // The server URL is looked up by the "nexus.connect" key, and the result may be null or
        // empty.
        String connectUrlString = SynergyEnvironment.getComponent().getServerUrlWithKey("nexus.connect");
        if(connectUrlString != null && connectUrlString.length() > 0){
            // Only one trailing slash is removed, so "x//" becomes "x/".
            if(connectUrlString.charAt(connectUrlString.length() - 1) == '/'){
                connectUrlString = connectUrlString.substring(0, connectUrlString.length() - 1 );
            }
        }else{
            // An empty string is folded into null, so the caller sees a single "missing" value.
            connectUrlString = null;
        }
        return connectUrlString;
    }

    //--------------------------------------------------------------------------------------------//
    // Utility functions
    //--------------------------------------------------------------------------------------------//

    public static HashMap<String, Object> parseJSONResponse(NetworkConnectionHandle connectionHandle) throws com.ea.nimble.Error{
        // Reads the whole response body and parses it as a JSON object into a map. It throws a
        // NimbleIdentityError carrying the HTTP status when there is no stream or the body is not
        // JSON, and returns null for an empty body.
        InputStream inputStream = connectionHandle.getResponse().getDataStream();
        HashMap<String,Object> parsedResponse = null;
        if(inputStream == null || inputStream.toString().length() == 0) {
            // The error takes its status code and message from the response, so the caller's
            // callback sees the HTTP status.
            com.ea.nimble.Error requestError = new NimbleIdentityError(connectionHandle.getResponse().getStatusCode(), connectionHandle.getResponse().getError().getMessage());
            throw requestError;
        }else{

            // The "\\A" delimiter matches only at the start of input, so the whole stream comes
            // back as a single token.
            Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
            String content = "";
            while (scanner.hasNext()) {
                content = scanner.next();
                // The break keeps the loop to at most one read, which already holds the entire
                // body.
                break;
            }
            // Closing the Scanner also closes the response stream it wraps.
            scanner.close();

            // An empty body skips parsing and returns null, which the caller reports as an invalid
            // response.
            if(content != null && content.length() > 0){
                Gson gson = new GsonBuilder().serializeNulls().create();
                // The TypeToken keeps the generic map type for Gson. Nested objects come back as
                // maps, arrays as lists and numbers as Double.
                Type stringObjectMapType = new TypeToken<HashMap<String,Object>>() {}.getType();
                try {
                    // A body holding only the JSON literal null parses to a null map rather than
                    // throwing.
                    parsedResponse = gson.fromJson(content, stringObjectMapType);
                } catch (JsonParseException e) {
                    // A body that is not a JSON object, such as an HTML error page
                    throw new NimbleIdentityError(connectionHandle.getResponse().getStatusCode(), "Response is not JSON: " + e.getMessage(), e);
                }
            }
        }
        // Null here means an empty or null body. Any non-null map holds the top-level fields of a
        // JSON object.
        return parsedResponse;
    }
}
