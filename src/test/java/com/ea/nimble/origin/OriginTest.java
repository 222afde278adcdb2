package com.ea.nimble.origin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ea.nimble.ApplicationLifecycle;
import com.ea.nimble.Base;
import com.ea.nimble.Component;
import com.ea.nimble.FacebookCallback;
import com.ea.nimble.IFacebook;
import com.ea.nimble.SynergyIdManager;
import com.ea.nimble.NimbleTestBase;
import com.ea.nimble.Utility;
import com.lansarix.NativeBridge;
import com.lansarix.OriginLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the online-account component as the Nimble start brings it up, and plays the start page's
 * part by calling the nativeBridge object the library puts on its WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OriginTest.RecordingWebView.class)
public class OriginTest extends NimbleTestBase {
    private static final String ORIGIN_LOGIN = "{\"origin\":{\"storageMode\":\"store\",\"accessToken\":\"tok-1\","
            + "\"expiryDate\":\"2030-01-01T00:00:00Z\",\"network\":\"origin\",\"networkId\":\"1001\",\"displayName\":\"Ann\","
            + "\"synergyId\":\"syn-1\"}}";

    /** Keeps every URL and script given to a WebView, in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> loaded = new ArrayList<String>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    private Origin origin;
    private com.lansarix.api.Origin api;
    private OriginLibrary library;
    private WebView webView;
    private NativeBridge page;
    private final List<Intent> received = new ArrayList<Intent>();

    private void start() {
        RecordingWebView.loaded.clear();
        launch();
        origin = Origin.getComponent();
        api = (com.lansarix.api.Origin) field(origin, "m_origin");
        library = (OriginLibrary) field(api, "peer");
        webView = library.getWebView();
        page = (NativeBridge) shadowOf(webView).getJavascriptInterface("nativeBridge");
        for (String action : new String[] {Origin.NOTIFICATION_INITIALIZE, Origin.NOTIFICATION_LOGIN_STATE_UPDATE,
                Origin.NOTIFICATION_FRIEND_LIST_UPDATE, Origin.NOTIFICATION_LOGO_BADGE_COUNT_UPDATE, Origin.NOTIFICATION_MODE_CHANGE,
                "nimble.notification.LoginStatusChanged"}) {
            Utility.registerReceiver(action, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    received.add(intent);
                }
            });
        }
    }

    /** A Facebook sign-in whose user closes the dialog. */
    private static class CancellingFacebook extends Component implements IFacebook {
        public String getComponentId() { return "com.ea.nimble.facebook"; }
        public void login(List<String> permissions, FacebookCallback callback) { callback.callback(this, false, null); }
        public String getAccessToken() { return null; }
        public Date getExpirationDate() { return null; }
        public Map<String, Object> getGraphUser() { return null; }
        public void logout() { }
        public void refreshSession(String accessToken, Date expirationDate) { }
        public boolean hasOpenSession() { return false; }
        public void sendAppRequest(String uid, String title, String message, FacebookCallback callback) { }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> synergyIds() {
        return (Map<String, String>) field(SynergyIdManager.getComponent(), "synergyIds");
    }

    /** Starts and lets the page report that it is up. */
    private void startReady() {
        start();
        page.notify("cb", "INITIALISATION_SUCCESS", "{}");
        idle();
    }

    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last URL or script the library gave its WebView. */
    private String lastLoaded() {
        idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Whether the library has given its WebView a script holding this call since the last check. */
    private boolean ran(String call) {
        idle();
        boolean found = false;
        for (String url : RecordingWebView.loaded) {
            found |= url.startsWith("javascript:") && url.contains(call);
        }
        RecordingWebView.loaded.clear();
        return found;
    }

    private List<Intent> received(String action) {
        idle();
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) {
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void restoreLoadsTheStartPageAndThePageMakesTheLibraryReady() throws Exception {
        start();

        assertEquals("file:///android_asset/bootstrap.html", lastLoaded());
        assertTrue(new String(activity.getAssets().open("bootstrap.html").readAllBytes(), "UTF-8")
                .contains("nativeBridge.getApplicationLoaderUrl(\"go\")"));
        String reply = page.getApplicationLoaderUrl("go");
        assertEquals("{\"status\":\"success\",\"data\":{\"applicationLoaderUrl\":\"http://127.0.0.1:47913/origin/app\"}}", reply);
        assertEquals("javascript:go(" + reply + ")", lastLoaded());

        assertFalse(origin.isOriginReady());
        origin.showView(Origin.UI_STRIP);
        assertEquals(Origin.UI_HIDDEN, origin.getCurrentMode());

        page.notify("cb", "INITIALISATION_SUCCESS", "{}");

        assertTrue(origin.isOriginReady());
        assertEquals(Origin.UI_STRIP, origin.getCurrentMode());
        assertTrue(ran("O.Public.Mode.set(\"discoveryStrip\")"));
        List<Intent> initialised = received(Origin.NOTIFICATION_INITIALIZE);
        assertEquals(1, initialised.size());
        assertEquals("1", initialised.get(0).getStringExtra(Origin.USER_INFO_RESULT));
    }

    @Test
    public void viewsMoveBetweenFramesAndPagesAreRouted() {
        startReady();

        origin.showView(Origin.UI_EXPAND);
        assertSame(origin.getView(Origin.UI_EXPAND), webView.getParent());
        assertEquals(Origin.UI_EXPAND, origin.getCurrentMode());
        assertTrue(ran("O.Public.Mode.set(\"expanded\")"));

        assertTrue(page.setOriginAppMode("cb", "discoveryStrip").contains("\"status\":\"success\""));
        assertSame(origin.getView(Origin.UI_STRIP), webView.getParent());
        assertEquals(0, ((ViewGroup) origin.getView(Origin.UI_EXPAND)).getChildCount());
        assertTrue(page.getOriginAppMode("cb").contains("discoveryStrip"));
        assertTrue(page.setOriginAppMode("cb", "sideways").contains("\"status\":\"error\""));
        assertEquals(Origin.UI_STRIP, origin.getCurrentMode());

        page.notify("cb", "VIEW_CHANGE_FINISHED", "{\"mode\":\"discoveryStrip\"}");
        assertEquals(String.valueOf(Origin.UI_STRIP), received(Origin.NOTIFICATION_MODE_CHANGE).get(0).getStringExtra("MODE"));

        origin.showPageById(Origin.PAGE_FRIENDS);
        assertTrue(ran("O.Public.Route.set(\"friends\")"));
        origin.showPageById(Origin.PAGE_ORIGIN_DIRECT_LOGIN);
        assertTrue(ran("O.Public.Route.set(\"login/origin\")"));
        origin.showPageById(9);
        assertFalse(ran("O.Public.Route.set("));
    }

    @Test
    public void loginStoredByThePageIsReportedAndClearedByLogoutAndDelete() {
        startReady();
        SharedPreferences store = activity.getSharedPreferences("origin_login_data_store", Context.MODE_PRIVATE);

        String reply = page.storeLoginState("cb", ORIGIN_LOGIN);

        assertEquals("{\"status\":\"success\"}", reply);
        LoginDetails login = origin.getAuthentications().get("origin");
        assertEquals("tok-1", login.getAccessToken());
        assertEquals("Ann", login.getDisplayName());
        assertEquals(Origin.LoginStatus.LIVE_USER, origin.getLoginStatus());
        assertEquals("syn-1", synergyIds().get("originms"));
        assertTrue(store.getString("origin_login_type_origin", "").contains("tok-1"));
        assertEquals(1, received(Origin.NOTIFICATION_LOGIN_STATE_UPDATE).size());
        assertEquals("live", received("nimble.notification.LoginStatusChanged").get(0).getStringExtra("STATUS"));

        origin.logout();
        assertTrue(ran("O.Public.User.Authentication.logout()"));
        page.storeLoginState("cb", "{\"origin\":{\"storageMode\":\"logout\"}}");
        assertNull(origin.getAuthentications().get("origin"));
        assertEquals(Origin.LoginStatus.ANONYMOUS, origin.getLoginStatus());
        assertNull(synergyIds().get("originms"));
        assertFalse(store.contains("origin_login_type_origin"));

        page.storeLoginState("cb", ORIGIN_LOGIN);
        api.deleteLoginData(false);
        assertNull(origin.getAuthentications().get("origin"));
        assertEquals(Origin.LoginStatus.ANONYMOUS, origin.getLoginStatus());
        assertFalse(store.contains("origin_login_type_origin"));
    }

    @Test
    public void facebookLoginFromThePageSucceedsOrIsCancelled() {
        startReady();

        page.authenticate("fbDone", "facebook", "email, user_friends");

        LoginDetails facebook = origin.getAuthentications().get("facebook");
        assertTrue(facebook.getAccessToken().startsWith("fb-"));
        assertTrue(lastLoaded().startsWith("javascript:fbDone({\"status\":\"success\",\"data\":{\"accessToken\":\"fb-"));
        assertEquals(1, received(Origin.NOTIFICATION_LOGIN_STATE_UPDATE).size());

        finish();
        start();
        Base.registerComponent(new CancellingFacebook(), "com.ea.nimble.facebook");

        page.authenticate("fbDone", "facebook", "email");

        assertEquals("javascript:fbDone({\"status\":\"error\",\"error\":{\"code\":1,\"message\":\"Cancelled by user\"}})", lastLoaded());
        assertEquals(1, received(Origin.NOTIFICATION_LOGIN_STATE_UPDATE).size());
    }
}
