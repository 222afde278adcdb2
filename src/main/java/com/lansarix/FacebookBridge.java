/*
 * Connects a Facebook component to the shared login state. loadSettings reads the cached
 * "facebook" AuthenticateData and either restores the component's session or logs it out. login
 * runs on the UI thread and asks the component to log in with permissions parsed from a
 * comma-separated scope. It then saves the new token and expiry through the login state manager
 * before answering the JavaScript callback. The state field records whether the component reported
 * an open session at the last load or save, and logout resets it. Failures and cancellations each
 * fire an event notification and send an ErrorData to the callback.
 */
package com.lansarix;

import android.os.Looper;

import com.ea.nimble.Base;
import com.ea.nimble.FacebookCallback;
import com.ea.nimble.IFacebook;
import com.lansarix.json.AuthenticateData;
import com.lansarix.json.ErrorData;
import com.lansarix.json.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FacebookBridge {

    private static final String LOGGER_TAG = "Origin_FacebookBridge";

    /** Error code reported when the user cancels an operation. */
    public static final Integer ECODE_USER_CANCELLED_OPERATION = 1;

    /**
     * isLoggedIn treats only LOGGED_IN as logged in.
     */
    enum BridgeState {
        REQUIRES_LOGIN,
        LOG_IN_BEGUN,
        LOGGED_IN,
    }

    private final OriginLibrary originPeer;

    private final Logger logger;

    /**
     * Holds the last known token, expiry and user, or null when there is no session. loadSettings
     * fills it from the login state manager's "facebook" cache entry, and saveSettings writes it
     * back there.
     */
    private AuthenticateData authenticateData;
    /**
     * The state starts at REQUIRES_LOGIN. Loading and saving the settings set it from the Facebook
     * session, and logout sets it back.
     */
    private BridgeState state = BridgeState.REQUIRES_LOGIN;
    private IFacebook facebook;

    FacebookBridge(final OriginLibrary originPeer) {
        this.originPeer = originPeer;
        this.logger = originPeer.getLoggerFactory().createLogger(LOGGER_TAG);
        // The component is looked up once, and every method below calls it directly, so it must be
        // available when the bridge is constructed.
        facebook = (IFacebook) Base.getComponent("com.ea.nimble.facebook");
    }

    /**
     * With no cached data or no token, the component is logged out. Otherwise its session is
     * refreshed with the stored token and with the expiry parsed back from ISO 8601. In both cases
     * the state then follows what the component reports, not what the cache holds.
     */
    void loadSettings() {

        authenticateData = originPeer.getLoginStateManager().getCachedData("facebook");

        if (authenticateData == null || authenticateData.getAccessToken() == null) {
            facebook.logout();
            logger.trace("requires Facebook login");
        } else {
            Date expirationDate = Utils.parseISO8601DateTime((String) authenticateData.getExpiryDate());
            facebook.refreshSession(authenticateData.getAccessToken(), expirationDate);
        }
        state = facebook.hasOpenSession() ? BridgeState.LOGGED_IN : BridgeState.REQUIRES_LOGIN;
    }

    /**
     * Runs after a successful login. It captures the component's current token into
     * authenticateData, or clears it when no session is open. It then stores that value, null
     * included, in the shared cache and asks the manager to write it to storage.
     */
    private void saveSettings() {
        if (!facebook.hasOpenSession()) {
            authenticateData = null;
            state = BridgeState.REQUIRES_LOGIN;
        } else {
            buildAuthenticateData();
            state = BridgeState.LOGGED_IN;
        }
        originPeer.getLoginStateManager().setCachedData("facebook", authenticateData);
        originPeer.getLoginStateManager().writeToPersistantStorage("facebook");
    }

    /**
     * Fires LOGIN_FAILED with a JSON map holding type "facebook" and the reason, then answers with
     * the same "Failure: " message. App-request failures use it as well.
     */
    private void respondWithFailure(final JavascriptCallback callback, final Throwable t) {
        // Report this login with failure
        Map<String, String> map = new HashMap<String, String>();
        map.put("type", "facebook");
        map.put("reason", "Failure: " + t.getMessage());
        originPeer.eventNotification("LOGIN_FAILED", originPeer.getJsonWrapper().toJson(map));
        callback.callback(new ErrorData("Failure: " + t.getMessage()));
    }

    /**
     * The ErrorData carries ECODE_USER_CANCELLED_OPERATION (1), which sets it apart from failures,
     * since those carry only a message.
     */
    private void respondWithUserCancellation(final JavascriptCallback callback) {
        // Report this login with cancelled
        originPeer.eventNotification("LOGIN_CANCELLED", "{\"type\":\"facebook\"}");
        callback.callback(new ErrorData(ECODE_USER_CANCELLED_OPERATION, "Cancelled by user"));
    }

    /**
     * Returns the data that saveSettings just built, so it must run after saveSettings.
     */
    private void respondWithSuccess(final JavascriptCallback callback) {
        callback.callback(getAuthenticateData());
    }

    /**
     * Reflects the last loadSettings, saveSettings or logout; it does not query the component.
     */
    public boolean isLoggedIn() {
        return state == BridgeState.LOGGED_IN;
    }

    /**
     * Uses the configured legacy-login flag as the default for the overload below.
     */
    public void login(final JavascriptCallback callback, final String scope) {
        login(callback, originPeer.getConfig().getForceFacebookLegacyLogin(), scope);
    }

    public void login(final JavascriptCallback callback, boolean forceLegacySignIn, final String scope) {
        // The whole login runs inside runOnUiThread. The component's callback saves settings
        // before answering, so the caller receives the new token.
        originPeer.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                String s = scope;
                // A null scope is treated as empty, which gives an empty permission list.
                if (s == null) {
                    s = "";
                }
                logger.debug(" => permissions=" + String.valueOf(Arrays.asList(s.split(","))));

                List<String> permissions = buildPermissionSetFromScope(s);

                facebook.login(permissions, new FacebookCallback(){
                    @Override
                    public void callback(IFacebook facebook, boolean isLogin, Exception error) {
                        // There are three outcomes: isLogin means success, no login with an error
                        // means failure, and no login with no error is treated as user
                        // cancellation.
                        if (isLogin) {
                            logger.info("onLoginComplete");
                            saveSettings();
                            respondWithSuccess(callback);
                        } else if (error != null) {
                            logger.error("onError: " + error);
                            respondWithFailure(callback, error);
                        } else {
                            logger.info("onCancel");
                            respondWithUserCancellation(callback);
                        }

                    }});
            }
        });
    }

    /**
     * Splits on commas, trims each part and drops empty ones. For example, " email,
     * ,public_profile" gives [email, public_profile]. An empty scope splits to [""], which is
     * dropped, so the result is an empty list.
     */
    private List<String> buildPermissionSetFromScope(String scope) {
        String[] permStrings = scope.split(",");
        List<String> perms = new ArrayList<String>();
        for (String perm : permStrings) {
            perm = perm.trim();

            // Remove any 0-length permission strings.
            if (perm.length() != 0) {
                perms.add(perm);
            }
        }
        return perms;
    }

    public AuthenticateData getAuthenticateData() {
        return authenticateData;
    }

    /**
     * Rebuilds the data from the component's current expiry, formatted as ISO 8601, and its token.
     * It keeps the User from the previous data if there was any, so a first login has a null user.
     */
    private void buildAuthenticateData() {
        String expiryDate = Utils.formatAsISO8601Time(facebook.getExpirationDate());
        String accessToken = facebook.getAccessToken();
        User user = (authenticateData == null) ? null : authenticateData.getUser();
        authenticateData = new AuthenticateData(expiryDate, accessToken, user);
    }

    /**
     * Only logs the component out and resets the state. authenticateData and the stored copy are
     * left untouched until the next save.
     */
    public void logout() {
        facebook.logout();
        state = BridgeState.REQUIRES_LOGIN;
    }

    public boolean isExecutingOnUiThread() {
        return (Looper.getMainLooper().getThread()) == (Thread.currentThread());
    }

    /**
     * Unlike login, this does not switch to the UI thread. Success answers with null, and a
     * failure without an error counts as cancellation.
     */
    public void requestFriendInstall(final JavascriptCallback callback, final String title, final String msg, final String friendFbuid,
            final boolean useFrictionless) {
        facebook.sendAppRequest(friendFbuid, title, msg, new FacebookCallback(){
            @Override
            public void callback(IFacebook facebook, boolean isSuccess, Exception error) {
                if (isSuccess) {
                    callback.callback(null);
                } else if(error == null){
                    respondWithUserCancellation(callback);
                } else {
                    respondWithFailure(callback, error);
                }
            }

        });
    }

}
