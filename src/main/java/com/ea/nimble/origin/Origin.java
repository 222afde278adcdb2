package com.ea.nimble.origin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.ApplicationLifecycle;
import com.ea.nimble.Base;
import com.ea.nimble.Component;
import com.ea.nimble.Log;
import com.ea.nimble.LogSource;
import com.ea.nimble.Utility;
import com.ea.nimble.tracking.ITracking;
import com.ea.nimble.tracking.Tracking;
import com.lansarix.api.ViewMode;
import com.lansarix.api.telemetry.TelemetryEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Origin component allows developers to integrate Origin functionality into their titles
 */
public class Origin extends Component implements LogSource
{
    // Mode flags
    public static final int UI_HIDDEN       = 0;
    /**
     * Value 1 has no ViewMode mapping: modeToViewMode returns null for it and viewModeToMode never
     * produces it.
     */
    public static final int UI_LOGO_UNUSED  = 1;
    public static final int UI_STRIP        = 2;
    public static final int UI_EXPAND       = 3;

    // Pages – note these are more a logical idea than a precise path into this part of the SPA
    public static final int PAGE_LOGIN          = 0;
    public static final int PAGE_ORIGIN_DIRECT_LOGIN     = 1;
    public static final int PAGE_FRIENDS        = 2;
    public static final int PAGE_REDEMPTION     = 3;

    public static final String NOTIFICATION_LOGIN_STATE_UPDATE = "nimble.notification.origin.loginUpdate";
    public static final String NOTIFICATION_FRIEND_LIST_UPDATE = "nimble.notification.origin.friendUpdate";
    public static final String NOTIFICATION_LOGO_BADGE_COUNT_UPDATE = "nimble.notification.origin.badgeCountChange";
    public static final String NOTIFICATION_MODE_CHANGE = "nimble.notification.origin.modeChange";
    public static final String NOTIFICATION_INITIALIZE = "nimble.notification.origin.initialize";

    public static final String USER_INFO_MODE = "mode";
    public static final String USER_INFO_RESULT = "result";

    public static final String COMPONENT_ID = "com.ea.nimble.origin";

    // Logging
    @Override
    public String getLogSourceTitle() { return "Origin"; }

    // Enumerates the current known state of the library
    public enum LoginStatus
    {
        ANONYMOUS,
        AUTO_LOGGING_IN,
        LIVE_USER,
        OFFLINE_USER;
        
        public String toString()
        {
        	String str;
        	switch (this)
        	{
        	case OFFLINE_USER:
        		str = "offline";
        		break;
        	case LIVE_USER:
        		str = "live";
        		break;
        	case AUTO_LOGGING_IN:
        		str = "autoLogin";
        		break;
        	default:
        		str = "anonymous";
        		break;
        	}
        	return str;
        }
        
        public static LoginStatus fromString(String name)
        {
        	// Inverse of toString; any unrecognised or null name maps to ANONYMOUS, so "anonymous"
        	// round-trips and so does every unknown string.
        	return "offline".equals(name) ? 
        		OFFLINE_USER : "live".equals(name) ? 
        	    LIVE_USER : "autoLogin".equals(name) ? 
        	    AUTO_LOGGING_IN : ANONYMOUS;
        }
    }

    // Private members
    private com.lansarix.api.Origin m_origin;
    private com.lansarix.api.ActivityCallbacks m_originCallbacks;
    private OriginSwitchboard m_switchboard;
    private BroadcastReceiver m_receiver;

    /**
     * Registers the single instance under COMPONENT_ID; the private constructor keeps
     * getComponent's cast valid.
     */
    private static void initialize()
    {
        Base.registerComponent(new Origin(), COMPONENT_ID);
    }

    private Origin() {}

    // Component
    @Override
    public String getComponentId() { return COMPONENT_ID; }

    @Override
    public void setup() {
        // intentionally empty
    }

    /**
     * All Origin objects are created here rather than in setup, so every API method assumes
     * restore has already run; calling them before restore or after cleanup dereferences null
     * fields.
     */
    @Override
    public void restore() {
        m_origin = new com.lansarix.api.Origin();
        m_originCallbacks = m_origin.getActivityInterface();
        m_switchboard = new OriginSwitchboard(this, m_originCallbacks);

        // The switchboard receives library telemetry and notifications and activity events, so it
        // must exist before these registrations.
        m_origin.setTelemetryListener(m_switchboard);
        m_origin.addNotificationListener(m_switchboard);

        ApplicationLifecycle.getComponent().registerActivityEventCallbacks(m_switchboard);

        // On the language change broadcast the library language is refreshed from the current
        // application language code, not from the intent contents.
        m_receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent) {
                m_origin.setLanguage(ApplicationEnvironment.getComponent().getApplicationLanguageCode());
            }
        };

        Utility.registerReceiver("nimble.notification.LanguageChanged", m_receiver);
    }

    @Override
    public void suspend() {
        m_originCallbacks.onStop();
    }

    @Override
    public void resume() {
        m_originCallbacks.onRestart();
    }

    /**
     * Unregister the receiver and activity callbacks before destroying the library so no callback
     * reaches a destroyed or null m_origin.
     */
    @Override
    public void cleanup() {
        Utility.unregisterReceiver(m_receiver);
        m_receiver = null;
        ApplicationLifecycle.getComponent().unregisterActivityEventCallbacks(m_switchboard);
        m_switchboard = null;
        m_originCallbacks.onDestroy();
        m_origin.destroy();
        m_origin = null;
    }

    @Override
    public void teardown() {
        // intentionally empty
    }

    // API methods
    /**
     * Determine if underlying library is ready to use.
     *
     * This status can be retrieved from the component directly, or observed using the NOTIFICATION_INITIALIZE notification.
     *
     * @return True iff initialisation has successfully completed.
     */
    public boolean isOriginReady() {
        return m_origin.isInitialised();
    }

    /**
     * Retrieve a view representing the specified mode.
     *
     * @param id    Mode (UI_*) to retrieve
     * @return      View instance for specified mode (may be null if not supported)
     */
    public View getView(int id) {
        // An unsupported mode id becomes a null ViewMode before reaching the library.
        return m_origin.getViewElement(modeToViewMode(id));
    }

    /**
     * Retrieve the current activation mode.
     *
     * @return  Current activation mode (UI_*) or 0 if not active
     */
    public int getCurrentMode() {
        // May return -1 when the library reports a ViewMode with no local mapping, not 0.
        return viewModeToMode(m_origin.getViewState());
    }

    /**
     * Trigger the interface to appear in the mode given.
     *
     * @param targetMode    Activation mode to request.
     */
    public void showView(int targetMode) {
        m_origin.showView(modeToViewMode(targetMode));
    }

    /**
     * Retrieve logged in profiles.
     *
     * This method returns the set of all logged in profiles.
     *
     * @return Currently logged in profiles.
     */
    public Map<java.lang.String,? extends LoginDetails> getAuthentications() {
        return m_origin.getLoginDetails();
    }

    /**
     * Retrieve an enumeration representing the current level of access available via Origin.
     *
     * @return Current login status
     */
    public Origin.LoginStatus getLoginStatus() {
        return m_origin.getLoginStatus();
    }

    /**
     * Retrieve the most recent friends list known.
     *
     * Note that this list is cached at runtime, meaning it may be an instance representing information from a previous
     * session. This is true even when the client is online, and should be considered for informing your game's logic
     * or display.
     *
     * @return All known Origin friends loaded previously.
     */
    public List<? extends Friend> getFriendList() {
        return m_origin.getCachedFriendsList();
    }

    /**
     * Retrieve the current badge count for the Origin logo.
     *
     * The returned value indicates the number of updates the system suggests the user should know about - for example,
     * this can be used to update UI elements or notifications within your game.
     *
     * @return Current badge count
     */
    public int getLogoBadgeCount() {
        return m_origin.getLogoBadgeCount();
    }

    //  Public API methods.
    /**
     * Navigate to an internal page of the Single-Page Application.
     *
     * @param id    Page to show (PAGE_*)
     */
    public void showPageById(int id)
    {
        String str;
        switch (id)
        {
        case PAGE_LOGIN:
            str = "login";
            break;
        case PAGE_ORIGIN_DIRECT_LOGIN:
            str = "login/origin";
            break;
        case PAGE_FRIENDS:
            str = "friends";
            break;
        case PAGE_REDEMPTION:
            str = "redemption";
            break;
        default:
            Log.Helper.LOGE(this, "Unknown page id %d", id);
            return;
        }
        m_origin.showExpandedPage(str);
    }

    /**
     * Trigger a logout from all services.
     */
    public void logout() {
        m_origin.directLogout();
    }

    /**
     * Export component for external usage.
     * @return NimbleComponent instance
     */
    public static Origin getComponent() {
        return (Origin)Base.getComponent(COMPONENT_ID);
    }

    // Utility methods
    /**
     * Translate an Origin view-mode value to our local mode enumeration.
     *
     * @param mode  ViewMode value to translate
     * @return      Local UI_* mode value or -1 if no value can be supplied
     */
    static int viewModeToMode(ViewMode mode)
    {
        int result = -1;
        // A null mode throws here because switching on a null enum throws NullPointerException.
        switch (mode)
        {
        case HIDDEN:
            result = UI_HIDDEN;
            break;
        case DISCOVERY_STRIP:
            result = UI_STRIP;
            break;
        case EXPANDED:
            result = UI_EXPAND;
            break;
        default:
            break;
        }
        return result;
    }

    /**
     * Translate a recognised mode value to the Origin API enumeration.
     *
     * @param value Mode value (UI_*) to translate
     * @return      Origin ViewMode value or null if no mapping possible
     */
    static ViewMode modeToViewMode(int value)
    {
        ViewMode result = null;
        switch (value)
        {
        case UI_HIDDEN:
            result = ViewMode.HIDDEN;
            break;
        case UI_STRIP:
            result = ViewMode.DISCOVERY_STRIP;
            break;
        case UI_EXPAND:
            result = ViewMode.EXPANDED;
            break;
        default:
            break;
        }
        return result;
    }

    // Syndicated telemetry reporting
    void sendTelemetry(List<TelemetryEvent> val)
    {
        ITracking tracking = Tracking.getComponent();
        // When no tracking component is registered, the whole batch is silently discarded.
        if (tracking != null)
        {
            for (TelemetryEvent e : val)
            {
                // Events of type 0 are dropped; each remaining event becomes one
                // SYNERGYTRACKING::CUSTOM log entry.
                if (e.getType() != 0)
                {
                    Map<String, String> parameters = new HashMap<String, String>();

                    parameters.put("eventType", String.valueOf(e.getType()));
                    // A key pair is sent only when its type is non-zero and its value is a valid
                    // string, so the keyType/keyValue entries for a slot are added or omitted
                    // together.
                    if ((e.getValueType01() != 0) && Utility.validString(e.getValue01()))
                    {
                        parameters.put("keyType01", String.valueOf(e.getValueType01()));
                        parameters.put("keyValue01", e.getValue01());
                    }
                    if ((e.getValueType02() != 0) && Utility.validString(e.getValue02()))
                    {
                        parameters.put("keyType02", String.valueOf(e.getValueType02()));
                        parameters.put("keyValue02", e.getValue02());
                    }
                    if ((e.getValueType03() != 0) && Utility.validString(e.getValue03()))
                    {
                        parameters.put("keyType03", String.valueOf(e.getValueType03()));
                        parameters.put("keyValue03", e.getValue03());
                    }

                    tracking.logEvent("SYNERGYTRACKING::CUSTOM", parameters);
                }
            }
        }
    }

}
