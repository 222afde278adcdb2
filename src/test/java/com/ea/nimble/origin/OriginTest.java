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
import android.os.Looper;
import android.webkit.WebView;

import com.ea.nimble.ApplicationLifecycle;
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
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the online-account component as the Nimble start brings it up, and plays the start page's
 * part by calling the nativeBridge object the library puts on its WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OriginTest.RecordingWebView.class)
public class OriginTest extends NimbleTestBase {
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
}
