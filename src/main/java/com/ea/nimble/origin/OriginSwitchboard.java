/*
 * Receives callbacks from the lansarix Origin library and either forwards them or turns them into
 * app-wide broadcasts. Telemetry goes back to the Origin component. Login, friend, badge, view and
 * initialisation events become Utility.sendBroadcast notifications. Android activity events go to
 * the library's ActivityCallbacks. Origin.restore builds this object with those callbacks and
 * registers it as the library's telemetry and notification listener and with ApplicationLifecycle.
 * Origin.cleanup unregisters it and drops it.
 */
package com.ea.nimble.origin;

import android.app.Activity;
import android.content.Intent;

import com.ea.nimble.IApplicationLifecycle;
import com.ea.nimble.Utility;
import com.lansarix.api.ViewMode;
import com.lansarix.api.notification.OriginInitialisationListener;
import com.lansarix.api.notification.OriginLoginNotificationListener;
import com.lansarix.api.notification.OriginStatusUpdateListener;
import com.lansarix.api.notification.OriginViewChangeListener;
import com.lansarix.api.telemetry.TelemetryEvent;
import com.lansarix.api.telemetry.TelemetryListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * OriginSwitchboard is a dedicated listener and delegate class.
 *
 *	It exists primarily to reduce the need to expose Origin's API calls in our main class (and thereby main-framework)
 *
 *	Broadcasting notifications is performed as part of the implementation to decouple the implementation.  Any direct callbacks
 *	should instead be forwarded to the main class so that processing can take place.
 */
class OriginSwitchboard implements TelemetryListener,
                                   OriginInitialisationListener,
                                   OriginViewChangeListener,
                                   OriginStatusUpdateListener,
                                   OriginLoginNotificationListener,
                                   IApplicationLifecycle.ActivityEventCallbacks {
    /**
     * Owning component, used to route telemetry, read the login status and map view modes.
     */
    private Origin m_origin;
    /**
     * Library activity callbacks, taken from the same library instance this object listens to.
     */
    private com.lansarix.api.ActivityCallbacks m_originActivityCallbacks;

    OriginSwitchboard(Origin origin, com.lansarix.api.ActivityCallbacks originActivityCallbacks) {
        m_origin = origin;
        m_originActivityCallbacks = originActivityCallbacks;
    }

    // TelemetryListener
    @Override
    public void sendTelemetry(List<TelemetryEvent> val) {
        // Telemetry is filtered and turned into Tracking events inside Origin rather than here.
        m_origin.sendTelemetry(val);
    }

    // OriginLoginNotificationListener
    @Override
    public boolean originLoginStateChanged(List<String> userChanged) {
        // The changed user ids are not passed on; receivers read the current details from
        // Origin.getAuthentications.
        Utility.sendBroadcast(Origin.NOTIFICATION_LOGIN_STATE_UPDATE, null);
        return false;
    }

    @Override
    public boolean originLoginCancelled(String userId) {
        return false;
    }

    @Override
    public boolean originLoginFailed(String userId, String code) {
        return false;
    }

    // OriginStatusUpdateListener
    @Override
    public boolean originLoginStatusChanged(final Origin.LoginStatus value) {
        // The passed value is ignored and the status is read again from the component; its
        // toString goes under "STATUS", so LIVE_USER is sent as "live".
        final Origin.LoginStatus status = m_origin.getLoginStatus();
        Map<String, String> userInfo = new HashMap<String, String>();
        userInfo.put("STATUS", status.toString());
        Utility.sendBroadcast("nimble.notification.LoginStatusChanged", userInfo);
        return false;
    }

    @Override
    public boolean originFriendListUpdate() {
        // Carries no data; the cached list comes from Origin.getFriendList.
        Utility.sendBroadcast(Origin.NOTIFICATION_FRIEND_LIST_UPDATE, null);
        return false;
    }

    @Override
    public boolean originBadgeCountUpdate(int newCount) {
        // The new count is not sent; Origin.getLogoBadgeCount returns the current value.
        Utility.sendBroadcast(Origin.NOTIFICATION_LOGO_BADGE_COUNT_UPDATE, null);
        return false;
    }

    @Override
    public boolean originLanguageChanged(String newCode, boolean initialSet) {
        return false;
    }

    @Override
    public boolean originLocalisationTextChanged(Map<String, String> textAssignments) {
        return false;
    }

    // OriginViewChangeListener
    @Override
    public boolean originViewChangeStarted(ViewMode targetMode, String userId) {
        return false;
    }

    @Override
    public boolean originViewChangeFinished(ViewMode newMode, String userId) {
        // A ViewMode with no UI_* mapping gives -1, so MODE may be "-1"; EXPANDED gives "3".
        int actualMode = Origin.viewModeToMode(newMode);

        Map<String, String> userInfo = new HashMap<String, String>();
        userInfo.put("MODE", String.valueOf(actualMode));
        Utility.sendBroadcast(Origin.NOTIFICATION_MODE_CHANGE, userInfo);
        return false;
    }

    // OriginInitialisationListener
    // This broadcasts the Origin initialisation notifications.
    @Override
    public boolean originInitialisationSuccessful() {
        Map<String, String> userInfo = new HashMap<String, String>();
        // Success and failure share NOTIFICATION_INITIALIZE and differ only in USER_INFO_RESULT,
        // which is "1" here and "0" below.
        userInfo.put(Origin.USER_INFO_RESULT, "1");
        Utility.sendBroadcast(Origin.NOTIFICATION_INITIALIZE, userInfo);
        return false;
    }

    @Override
    public boolean originInitialisationFailure() {
        Map<String, String> userInfo = new HashMap<String, String>();
        userInfo.put(Origin.USER_INFO_RESULT, "0");
        Utility.sendBroadcast(Origin.NOTIFICATION_INITIALIZE, userInfo);
        return false;
    }

    // Activity events
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // The Activity argument is dropped because the library callback takes only the codes and
        // the intent.
        m_originActivityCallbacks.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        m_originActivityCallbacks.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean onBackPressed() {
        // The library's answer is returned unchanged, so the library decides whether the back
        // press is handled.
        return m_originActivityCallbacks.onBackPressed();
    }

}
