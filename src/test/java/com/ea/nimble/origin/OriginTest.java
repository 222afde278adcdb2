/*
 * Tests the Origin component and the library beneath it under Robolectric, acting as the start
 * page by calling the JavaScript interface the library registers on its WebView as "nativeBridge".
 * start() launches through the base class, then uses reflection to reach the library object, its
 * WebView and that interface. The RecordingWebView shadow records each URL or javascript: script
 * passed to loadUrl, and lastLoaded and ran read that record after draining the main looper. A
 * receiver registered in listen collects Origin notifications into received, which persists across
 * restarts within a test. Tests then send page notifications and calls and assert on scripts,
 * views, notifications, storage and started intents.
 */
package com.ea.nimble.origin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ea.nimble.ApplicationLifecycle;
import com.ea.nimble.Base;
import com.ea.nimble.Component;
import com.ea.nimble.Facebook;
import com.ea.nimble.FacebookCallback;
import com.ea.nimble.IApplicationLifecycle;
import com.ea.nimble.IFacebook;
import com.ea.nimble.NimbleTestBase;
import com.ea.nimble.SynergyIdManager;
import com.lansarix.FacebookBridge;
import com.lansarix.JsonWrapper;
import com.lansarix.NativeBridge;
import com.lansarix.OriginLibrary;
import com.lansarix.Utils;
import com.lansarix.api.ViewMode;
import com.lansarix.api.notification.OriginLoginNotificationListener;
import com.lansarix.api.notification.OriginNotificationListenerEntry;
import com.lansarix.factory.LoggerFactory;
import com.lansarix.json.AuthenticateData;
import com.lansarix.json.LoginStateChangeData;
import com.lansarix.json.NetworkIdentity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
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
    /**
     * Login state JSON for the "origin" type in storageMode "store", with token tok-1, persona
     * p-1, display name Ann and synergy id syn-1; several tests assert these exact values after
     * storing and after a restart.
     */
    private static final String ORIGIN_LOGIN = "{\"origin\":{\"storageMode\":\"store\",\"accessToken\":\"tok-1\","
            + "\"expiryDate\":\"2030-01-01T00:00:00Z\",\"network\":\"origin\",\"networkId\":\"1001\",\"personaId\":\"p-1\",\"displayName\":\"Ann\","
            + "\"synergyId\":\"syn-1\"}}";

    /** Keeps every URL and script given to a WebView, in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static so tests can read it without the shadow instance. It is cleared in start and
         * after each ran check, so it holds only what was loaded since then.
         */
        static final List<String> loaded = new ArrayList<String>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            // Calling super keeps ShadowWebView's own last-loaded URL current, which lastLoaded
            // reads.
            super.loadUrl(url);
        }
    }

    private Origin origin;
    private com.lansarix.api.Origin api;
    private WebView webView;
    private NativeBridge page;
    /**
     * Kept apart from the base class's broadcasts and filled only by the receiver registered in
     * listen.
     */
    private final List<Intent> received = new ArrayList<Intent>();

    private void start() {
        // Cleared before launch so the record starts with the first load of this start.
        RecordingWebView.loaded.clear();
        launch();
        origin = Origin.getComponent();
        // The private field names m_origin and peer are read by reflection, so renaming either
        // field breaks every test that uses start.
        api = (com.lansarix.api.Origin) ReflectionHelpers.getField(origin, "m_origin");
        webView = ((OriginLibrary) ReflectionHelpers.getField(api, "peer")).getWebView();
        // This is the same object the page's JavaScript sees as nativeBridge, so calling its
        // methods plays the page's side.
        page = (NativeBridge) shadowOf(webView).getJavascriptInterface("nativeBridge");
    }

    @Before
    public void listen() {
        // The LoginStatusChanged action is a literal, while the other five actions come from
        // Origin's notification constants.
        IntentFilter filter = new IntentFilter("nimble.notification.LoginStatusChanged");
        for (String action : new String[] {Origin.NOTIFICATION_INITIALIZE, Origin.NOTIFICATION_LOGIN_STATE_UPDATE,
                Origin.NOTIFICATION_FRIEND_LIST_UPDATE, Origin.NOTIFICATION_LOGO_BADGE_COUNT_UPDATE, Origin.NOTIFICATION_MODE_CHANGE}) {
            filter.addAction(action);
        }
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** A Facebook sign-in whose user closes the dialog. */
    private static class CancellingFacebook extends Component implements IFacebook {
        /**
         * This component id is the one the tests use with Base.getComponent and
         * Base.registerComponent, so registering this class under it replaces the Facebook
         * component.
         */
        public String getComponentId() { return "com.ea.nimble.facebook"; }
        /**
         * Reports a failed login with no error, which the Facebook test expects the page to
         * receive as error code 1, "Cancelled by user".
         */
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
        // Reads SynergyIdManager's private map, in which a stored origin login is expected under
        // the key "originms".
        return (Map<String, String>) ReflectionHelpers.getField(SynergyIdManager.getComponent(), "synergyIds");
    }

    /** Starts and lets the page report that it is up. */
    private void startReady() {
        start();
        // Mirrors what the loaded page reports when it has come up, then drains the looper so the
        // library's reaction runs.
        page.notify("cb", "INITIALISATION_SUCCESS", "{}");
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last URL or script the library gave its WebView. */
    private String lastLoaded() {
        idle();
        // getLastLoadedUrl is null when nothing was loaded, which the offline test asserts.
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Whether the library has given its WebView a script holding this call since the last check. */
    private boolean ran(String call) {
        idle();
        // Scans every load since the last clear, not only the last one, because other scripts may
        // follow the one sought.
        boolean found = false;
        for (String url : RecordingWebView.loaded) {
            found |= url.startsWith("javascript:") && url.contains(call);
        }
        // Clearing means a later ran, including one asserted false, sees only scripts loaded after
        // this check.
        RecordingWebView.loaded.clear();
        return found;
    }

    private List<Intent> received(String action) {
        // Idling first delivers pending broadcasts to the receiver before filtering.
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
        // Checks that the bundled page calls getApplicationLoaderUrl with callback name "go",
        // which is the page's half of the handshake answered below.
        assertTrue(new String(activity.getAssets().open("bootstrap.html").readAllBytes(), "UTF-8")
                .contains("nativeBridge.getApplicationLoaderUrl(\"go\")"));
        String reply = page.getApplicationLoaderUrl("go");
        // The loader URL is served by the local test server under /origin/app.
        assertEquals("{\"status\":\"success\",\"data\":{\"applicationLoaderUrl\":\"http://127.0.0.1:47913/origin/app\"}}", reply);
        // The same reply is also passed to the page, as a javascript: call of the named callback
        // with the JSON as its argument.
        assertEquals("javascript:go(" + reply + ")", lastLoaded());

        assertFalse(origin.isOriginReady());
        // Before the page reports success, the requested mode is not applied and the current mode
        // stays UI_HIDDEN.
        origin.showView(Origin.UI_STRIP);
        assertEquals(Origin.UI_HIDDEN, origin.getCurrentMode());

        page.notify("cb", "INITIALISATION_SUCCESS", "{}");

        assertTrue(origin.isOriginReady());
        // The strip mode requested before readiness is applied once the page reports success, and
        // its Mode.set script is sent.
        assertEquals(Origin.UI_STRIP, origin.getCurrentMode());
        assertTrue(ran("O.Public.Mode.set(\"discoveryStrip\")"));
        List<Intent> initialised = received(Origin.NOTIFICATION_INITIALIZE);
        assertEquals(1, initialised.size());
        // The result extra is "1" for a successful start; storedLoginSetsTheStatusOfTheNextStart
        // shows "0" after a failure.
        assertEquals("1", initialised.get(0).getStringExtra(Origin.USER_INFO_RESULT));
    }

    @Test
    public void aSuccessAfterAFailedStartMakesTheLibraryReady() {
        start();
        // A failure report followed by a showView request does not stop a later success from
        // applying that request.
        page.notify("cb", "INITIALISATION_FAILURE", "{}");
        origin.showView(Origin.UI_STRIP);

        page.notify("cb", "INITIALISATION_SUCCESS", "{}");

        assertTrue(origin.isOriginReady());
        assertTrue(ran("O.Public.Mode.set(\"discoveryStrip\")"));
    }

    @Test
    public void viewsMoveBetweenFramesAndPagesAreRouted() {
        startReady();

        origin.showView(Origin.UI_EXPAND);
        // The expanded frame becomes the WebView's parent, so showView moves the one WebView
        // between frames.
        assertSame(origin.getView(Origin.UI_EXPAND), webView.getParent());
        assertEquals(Origin.UI_EXPAND, origin.getCurrentMode());
        assertTrue(ran("O.Public.Mode.set(\"expanded\")"));

        assertTrue(page.setOriginAppMode("cb", "discoveryStrip").contains("\"status\":\"success\""));
        assertSame(origin.getView(Origin.UI_STRIP), webView.getParent());
        // After a move made by the page, the previous frame has no children left.
        assertEquals(0, ((ViewGroup) origin.getView(Origin.UI_EXPAND)).getChildCount());
        assertTrue(page.getOriginAppMode("cb").contains("discoveryStrip"));
        // An unknown mode name gets an error reply, and the current mode stays as it was.
        assertTrue(page.setOriginAppMode("cb", "sideways").contains("\"status\":\"error\""));
        assertEquals(Origin.UI_STRIP, origin.getCurrentMode());
        page.setOriginAppMode("cb", "logo");
        assertSame(api.getViewElement(ViewMode.LOGO), webView.getParent());
        // The logo mode has no Origin UI constant: the WebView sits in the library's logo element
        // and getCurrentMode returns -1.
        assertEquals(-1, origin.getCurrentMode());

        page.notify("cb", "VIEW_CHANGE_FINISHED", "{\"mode\":\"discoveryStrip\"}");
        // VIEW_CHANGE_FINISHED is turned into a MODE_CHANGE notification whose MODE extra is the
        // decimal string of the matching UI constant.
        assertEquals(String.valueOf(Origin.UI_STRIP), received(Origin.NOTIFICATION_MODE_CHANGE).get(0).getStringExtra("MODE"));

        origin.showPageById(Origin.PAGE_FRIENDS);
        assertTrue(ran("O.Public.Route.set(\"friends\")"));
        origin.showPageById(Origin.PAGE_ORIGIN_DIRECT_LOGIN);
        assertTrue(ran("O.Public.Route.set(\"login/origin\")"));
        origin.showPageById(9);
        // A page id without a route mapping (9 here) sends no Route.set script at all.
        assertFalse(ran("O.Public.Route.set("));
    }

    @Test
    public void loginStoredByThePageIsReportedAndClearedByLogoutAndDelete() {
        startReady();
        // The library persists login states in this preferences file under keys of the form
        // origin_login_type_<type>.
        SharedPreferences store = activity.getSharedPreferences("origin_login_data_store", Context.MODE_PRIVATE);

        String reply = page.storeLoginState("cb", ORIGIN_LOGIN);

        // One store updates five things, all asserted below: the in-memory details, the login
        // status, the synergy id under "originms", the persisted entry, and one notification of
        // each kind.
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
        // logout only asks the page to log out. The state checks that follow come after the page
        // reports storageMode "logout".
        assertTrue(ran("O.Public.User.Authentication.logout()"));
        page.storeLoginState("cb", "{\"origin\":{\"storageMode\":\"logout\"}}");
        assertNull(origin.getAuthentications().get("origin"));
        assertEquals(Origin.LoginStatus.ANONYMOUS, origin.getLoginStatus());
        assertNull(synergyIds().get("originms"));
        assertFalse(store.contains("origin_login_type_origin"));

        page.storeLoginState("cb", ORIGIN_LOGIN);
        // Deleting login data directly, without the page, also clears the stored entry and returns
        // the status to ANONYMOUS.
        api.deleteLoginData(false);
        assertNull(origin.getAuthentications().get("origin"));
        assertEquals(Origin.LoginStatus.ANONYMOUS, origin.getLoginStatus());
        assertFalse(store.contains("origin_login_type_origin"));
    }

    @Test
    public void facebookLoginFromThePageSucceedsOrIsCancelled() {
        startReady();

        // The page's permission string is passed as one comma-separated argument, and the result
        // is returned to the fbDone callback as a javascript: call.
        page.authenticate("fbDone", "facebook", "email, user_friends");

        String token = Facebook.getComponent().getAccessToken();
        assertEquals(token, origin.getAuthentications().get("facebook").getAccessToken());
        assertTrue(lastLoaded().startsWith("javascript:fbDone({\"status\":\"success\",\"data\":{\"accessToken\":\"" + token + "\""));
        assertEquals(1, received(Origin.NOTIFICATION_LOGIN_STATE_UPDATE).size());
        // The library's private Facebook bridge is read by reflection to check that it also
        // records the session.
        assertTrue(((FacebookBridge) ReflectionHelpers.getField(ReflectionHelpers.getField(api, "peer"), "fbBridge")).isLoggedIn());

        finish();
        start();
        // The replacement is registered after start, and the cancelled result below still reaches
        // the page.
        Base.registerComponent(new CancellingFacebook(), "com.ea.nimble.facebook");

        page.authenticate("fbDone", "facebook", "email");

        assertEquals("javascript:fbDone({\"status\":\"error\",\"error\":{\"code\":1,\"message\":\"Cancelled by user\"}})", lastLoaded());
        // The count stays 1 because received spans both starts and the cancelled login adds no
        // state update.
        assertEquals(1, received(Origin.NOTIFICATION_LOGIN_STATE_UPDATE).size());
    }

    @Test
    public void facebookLoginIsKeptAndUpdatedWhileFacebookIsAbsent() {
        startReady();
        Component facebook = (Component) Base.getComponent("com.ea.nimble.facebook");
        // With no Facebook component registered, the stored and updated Facebook entries are not
        // exposed by getAuthentications.
        Base.registerComponent(null, "com.ea.nimble.facebook");

        page.storeLoginState("cb", "{\"facebook\":{\"storageMode\":\"store\",\"accessToken\":\"f-1\"}}");
        page.storeLoginState("cb", "{\"facebook\":{\"storageMode\":\"update\",\"displayName\":\"Fay\"}}");
        assertNull(origin.getAuthentications().get("facebook"));
        Base.registerComponent(facebook, "com.ea.nimble.facebook");
        finish();

        start();
        // After the component is back and the app restarts, the entry holds both the stored token
        // and the name from the later update.
        assertEquals("f-1", origin.getAuthentications().get("facebook").getAccessToken());
        assertEquals("Fay", origin.getAuthentications().get("facebook").getDisplayName());
    }

    @Test
    public void friendsBadgeAndLanguageComeFromThePage() {
        startReady();

        assertNull(origin.getFriendList());
        String friendsCall = lastLoaded();
        // Once ready, the library asks the page for friends by a script carrying a generated
        // callId of the form _CB$<number>, which the page must answer through _callback.
        assertTrue(friendsCall.contains("var response = O.Public.User.Friends.get();"));
        Matcher call = Pattern.compile("var callId = \"(_CB\\$\\d+)\"").matcher(friendsCall);
        assertTrue(call.find());
        page._callback(call.group(1), "[{\"displayName\":\"Bo\",\"playedCurrentGame\":true}]");
        assertEquals("Bo", origin.getFriendList().get(0).getDisplayName());
        assertEquals(1, received(Origin.NOTIFICATION_FRIEND_LIST_UPDATE).size());
        // A pushed list replaces the friend list: it now has two entries, and a second update
        // notification is sent.
        page.notify("cb", "_INTERNAL_FRIEND_LIST_PUSH", "[{\"displayName\":\"Cy\"},{\"displayName\":\"Di\"}]");
        assertEquals("Di", origin.getFriendList().get(1).getDisplayName());
        assertEquals(2, received(Origin.NOTIFICATION_FRIEND_LIST_UPDATE).size());
        api.refreshFriendsList();
        call = Pattern.compile("var callId = \"(_CB\\$\\d+)\"").matcher(lastLoaded());
        assertTrue(call.find());
        // An object where a list is expected is rejected and logged under the OriginLibrary tag.
        page._callback(call.group(1), "{\"displayName\":\"Ed\"}");
        assertTrue(ShadowLog.getLogsForTag("OriginLibrary").stream().anyMatch(log -> log.msg.startsWith("Failed to load friends")));

        page.notify("cb", "LOGO_BADGE_UPDATED", "{\"badgeTotal\":\"3\"}");
        // The badge total arrives as the string "3" and is returned as the int 3.
        assertEquals(3, origin.getLogoBadgeCount());
        assertEquals(1, received(Origin.NOTIFICATION_LOGO_BADGE_COUNT_UPDATE).size());

        Locale.setDefault(new Locale("es", "MX"));
        ApplicationLifecycle.onActivityStop(activity);
        ApplicationLifecycle.onActivityStart(activity);
        // A locale change takes effect on the next activity start, and only the language part, es
        // of es-MX, is sent to the page.
        assertTrue(ran("O.Public.Language.set(\"es\")"));
    }

    @Test
    public void telemetryFromThePageReachesTracking() {
        startReady();

        // The first event has type 7 with one filled value pair and one empty pair. The second
        // event has type 0.
        String reply = page.sendTelemetry("cb", "[{\"type\":7,\"valueType01\":1,\"value01\":\"gems\",\"valueType02\":2,\"value02\":\"\"},"
                + "{\"type\":0,\"valueType01\":1,\"value01\":\"dropped\"}]");

        assertEquals("{\"status\":\"success\"}", reply);
        // Tracking is posted to the server asynchronously, so the test polls instead of asserting
        // at once.
        waitFor("tracking event", () -> !server.trackingEvents().isEmpty());
        Map<String, Object> event = server.trackingEvents().get(0);
        assertEquals("SYNERGYTRACKING::CUSTOM", event.get("eventType"));
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("eventType", "7");
        expected.put("keyType01", "1");
        expected.put("keyValue01", "gems");
        // Only the filled pair appears in the parameters: valueType01 1 becomes keyType01 "1" and
        // value01 becomes keyValue01 "gems", with nothing for the empty value02.
        assertEquals(expected, event.get("parameters"));
        // Exactly one event arrives, so the type 0 entry produced none.
        assertEquals(1, server.trackingEvents().size());
    }

    @Test
    public void messagesGoByEmailSmsAndFacebook() {
        startReady();

        page.sendMessage("mailDone", "email", "ann@example.com", "Hi", "Play with me");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Email goes through a chooser whose EXTRA_INTENT carries the address as the first
        // EXTRA_EMAIL entry, and success is reported at once.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("ann@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("javascript:mailDone({\"status\":\"success\"})", lastLoaded());
        page.sendMessage("mailDone", "email", "ann@example.com", null, "Play with me");
        assertTrue(lastLoaded().contains("A subject must be supplied"));

        page.sendMessage("smsDone", "sms", "5551234", null, "Play");
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("5551234", sms.getDestinationAddress());
        assertEquals("Play", sms.getText());
        // The SMS result is reported back through a PendingIntent, whose action must have a
        // receiver registered as not exported, as checked next.
        String sent = shadowOf(sms.getSentIntent()).getSavedIntent().getAction();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(r -> r.intentFilter.hasAction(sent) && (r.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
        reportSms(sms.getSentIntent(), Activity.RESULT_OK);
        assertEquals("javascript:smsDone({\"status\":\"success\"})", lastLoaded());
        page.sendMessage("smsDone", "sms", "5551234", null, "Again");
        // The result code chooses the reply: RESULT_OK gives success, and RESULT_ERROR_RADIO_OFF
        // gives an error message containing "is off".
        reportSms(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent(), SmsManager.RESULT_ERROR_RADIO_OFF);
        assertTrue(lastLoaded().contains("is off"));
        page.sendMessage("smsDone", "sms", "", null, "Again");
        // An empty destination number fails with the general send-failure message.
        assertTrue(lastLoaded().contains("SMS General Send Failure"));

        page.sendMessage("fbDone", "fb.install", "fb-uid", "Join", "Play");
        assertTrue(lastLoaded().contains("Failure: No open Facebook session"));
        page.authenticate("cb", "facebook", "");
        // The same Facebook invite succeeds only after authenticate has opened a session.
        page.sendMessage("fbDone", "fb.install", "fb-uid", "Join", "Play");
        assertEquals("javascript:fbDone({\"status\":\"success\"})", lastLoaded());
    }

    private void reportSms(PendingIntent sent, int resultCode) {
        // initialCode carries resultCode, so the receiver reads it as the send result in the way
        // SmsManager's own report is delivered.
        activity.sendOrderedBroadcast(shadowOf(sent).getSavedIntent(), null, null, null, resultCode, null, null);
        idle();
    }

    /** The device's address book: Ann with an address and a number, Bo with neither. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor;
            // The contacts URI lists two people, with ids 1 for Ann and 2 for Bo.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                cursor = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
                cursor.addRow(new Object[] {"1", "Ann"});
                cursor.addRow(new Object[] {"2", "Bo"});
            } else {
                boolean email = uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI);
                cursor = new MatrixCursor(new String[] {email ? ContactsContract.CommonDataKinds.Email.DATA : ContactsContract.CommonDataKinds.Phone.NUMBER});
                // Email and phone queries return a row only when the first selection argument is
                // "1", so Ann gets one of each and Bo none.
                if ("1".equals(args[0])) {
                    cursor.addRow(new Object[] {email ? "ann@example.com" : "5551234"});
                }
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void pageQueriesAreAnsweredAndLaunchesStartIntents() throws Exception {
        startReady();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);

        assertEquals("{\"status\":\"success\",\"data\":{\"contacts\":[{\"name\":\"Ann\",\"emails\":[\"ann@example.com\"],\"phones\":[\"5551234\"]}]}}",
                page.getContacts("cb"));
        String device = page.getDeviceInfo("cb");
        assertTrue(device.contains("\"device.os.type\":\"android\""));
        // The device info carries the anonymous synergy id and the same application id that
        // getGameId returns.
        assertTrue(device.contains("\"synergy.id\":\"" + SynergyIdManager.getComponent().getAnonymousSynergyId() + "\""));
        assertTrue(device.contains("\"origin.application.id\":\"game-latam\""));
        assertEquals("{\"status\":\"success\",\"data\":{\"gameID\":\"game-latam\"}}", page.getGameId("cb"));
        assertTrue(page.getAuthorisedProviders("cb").contains("\"facebook\":{\"type\":\"facebook\"}"));
        assertEquals("{\"status\":\"success\",\"data\":{\"serverEndpointUrl\":\"http://127.0.0.1:47913/origin/server\"}}",
                page.getServerEndpointUrl("cb"));

        assertEquals("{\"status\":\"success\"}", page.launchBrowser("cb", "https://example.com/news"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/news", browser.getDataString());
        // The market URL gets an error reply and starts no activity.
        assertTrue(page.launchAppStore("cb", "market://details?id=com.other.game").contains("\"status\":\"error\""));
        assertNull(shadowOf(activity).getNextStartedActivity());

        ComponentName main = new ComponentName("com.other.game", "com.other.game.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
        // Package names are tried in order. The absent one is skipped and the installed one with a
        // launcher activity is started.
        page.launchGame("cb", new String[] {"com.absent.game", "com.other.game"}, "https://store.example/game");
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
        // A "package/.Class" entry resolves to that same component even with no store URL.
        page.launchGame("cb", new String[] {"com.other.game/.Main"}, null);
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
        page.launchGame("cb", new String[] {"com.absent.game"}, "https://store.example/game");
        assertEquals("https://store.example/game", shadowOf(activity).getNextStartedActivity().getDataString());
        // With no installed package and no store URL, an error naming the missing fallback is
        // returned.
        assertTrue(page.launchGame("cb", new String[] {"com.absent.game"}, null).contains("no app store fallback url"));
    }

    @Test
    public void backPressAndFocusReachThePageAndTheNetworkComingUpLoadsIt() {
        NetworkInfo online = ((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Saves the shadow's default network, then starts offline, and nothing is loaded until
        // connectivity returns.
        setConnected(null);
        start();
        assertNull(lastLoaded());

        setConnected(online);
        // The connectivity broadcast sent by setConnected loads the start page.
        assertEquals("file:///android_asset/bootstrap.html", lastLoaded());
        page.notify("cb", "INITIALISATION_SUCCESS", "{}");

        // The library's activity event callbacks are reached through the private field
        // m_switchboard.
        IApplicationLifecycle.ActivityEventCallbacks events = (IApplicationLifecycle.ActivityEventCallbacks) ReflectionHelpers.getField(origin, "m_switchboard");
        // Before a view is shown, back returns true and sends nothing to the page. In expanded
        // mode it returns false and forwards Back.pressed().
        assertTrue(events.onBackPressed());
        assertFalse(ran("O.Public.UI.Back.pressed"));
        origin.showView(Origin.UI_EXPAND);
        assertFalse(events.onBackPressed());
        assertTrue(ran("O.Public.UI.Back.pressed()"));
        ApplicationLifecycle.onActivityWindowFocusChanged(false, activity);
        assertTrue(ran("O.Public.UI.Focus.changed(false)"));

        api.refresh();
        // refresh reloads the page with reload( true ).
        assertEquals("javascript:window.location.reload( true )", lastLoaded());

        // A library destroyed on its own no longer hears the network change.
        new com.lansarix.api.Origin().destroy();
        // Taking the network down after that destroy must not disturb this test's library, whose
        // teardown below still behaves as expected.
        setConnected(null);

        finish();
        // After finish, a late page call gets an empty reply, and the nativeBridge interface is
        // gone from the WebView.
        assertEquals("", page.notify("cb", "INITIALISATION_SUCCESS", "{}"));
        assertNull(shadowOf(webView).getJavascriptInterface("nativeBridge"));
    }

    @Test
    public void loginChangesFromThePageAreCheckedPerType() {
        startReady();
        page.storeLoginState("cb", ORIGIN_LOGIN);

        page.storeLoginState("cb", "{\"origin\":{\"storageMode\":\"update\",\"displayName\":\"Anna\"}}");
        LoginDetails login = origin.getAuthentications().get("origin");
        assertEquals("Anna", login.getDisplayName());
        // An update replaces only the fields it names, so the token stored earlier is kept.
        assertEquals("tok-1", login.getAccessToken());

        // The three types are judged one by one. "origin" has no storageMode and an empty token,
        // "game" is a valid store, and "other" uses the mode "replace".
        String reply = page.storeLoginState("cb", "{\"origin\":{\"accessToken\":\"\"},\"game\":{\"storageMode\":\"store\",\"accessToken\":\"g-1\"},"
                + "\"other\":{\"storageMode\":\"replace\",\"accessToken\":\"o-1\"}}");
        assertTrue(reply.startsWith("{\"status\":\"error\""));
        // A partial failure answers with error status and lists successful and failed types
        // separately; the origin token stays as stored, game is saved, and other is absent.
        assertTrue(reply.contains("\"successful_types\":[\"game\"],\"failed_types\":[\"origin\",\"other\"]"));
        assertEquals("tok-1", origin.getAuthentications().get("origin").getAccessToken());
        assertEquals("g-1", origin.getAuthentications().get("game").getAccessToken());
        assertFalse(origin.getAuthentications().containsKey("other"));
    }

    @Test
    public void storedLoginSetsTheStatusOfTheNextStart() {
        startReady();
        page.storeLoginState("cb", ORIGIN_LOGIN);
        finish();

        start();
        // A login stored in an earlier run gives AUTO_LOGGING_IN, with its token and persona
        // loaded, before the page reports anything.
        assertEquals(Origin.LoginStatus.AUTO_LOGGING_IN, origin.getLoginStatus());
        assertEquals("tok-1", origin.getAuthentications().get("origin").getAccessToken());
        assertEquals("p-1", origin.getAuthentications().get("origin").getPersonaId());
        page.notify("cb", "INITIALISATION_FAILURE", "{}");
        assertFalse(origin.isOriginReady());
        assertEquals(Origin.LoginStatus.OFFLINE_USER, origin.getLoginStatus());
        List<Intent> initialised = received(Origin.NOTIFICATION_INITIALIZE);
        assertEquals(2, initialised.size());
        // The second INITIALIZE is this run's failure with result "0"; the first came from
        // startReady's success, since received spans both starts.
        assertEquals("0", initialised.get(1).getStringExtra(Origin.USER_INFO_RESULT));
        finish();

        setConnected(null);
        start();
        // Starting offline with a stored login goes straight to OFFLINE_USER.
        assertEquals(Origin.LoginStatus.OFFLINE_USER, origin.getLoginStatus());
    }

    @Test
    public void identitiesAndLoginChangesKeepTheirPersonaIdInJson() {
        JsonWrapper json = new JsonWrapper(new LoggerFactory());

        // Null fields are left out of the JSON, while the network, networkId and personaId set
        // here are kept.
        assertEquals("{\"network\":\"origin\",\"networkId\":\"1001\",\"personaId\":\"p-1\"}",
                json.toJson(new NetworkIdentity("origin", "1001", "p-1", null, null, null, null, null, null, null)));
        assertEquals("{\"storageMode\":\"store\",\"personaId\":\"p-1\"}",
                json.toJson(new LoginStateChangeData("store", json.fromJson("{\"personaId\":\"p-1\"}", AuthenticateData.class))));
    }

    @Test
    public void onlyWholeRealDatesAreValid() {
        // 2024-02-29 is a real leap-day date and is valid. Month 13 and trailing text after a date
        // are both rejected.
        assertTrue(Utils.isValidISO8601Date("2024-02-29"));
        assertFalse(Utils.isValidISO8601Date("2024-13-01"));
        assertFalse(Utils.isValidISO8601Date("2024-01-01 and more"));
    }

    /** Hears login status and login state changes under a name. */
    private static class LoginListener implements OriginLoginNotificationListener {
        /**
         * Each heard event is recorded as "name value", so one shared list shows the order of
         * delivery across listeners.
         */
        private final String name;
        private final List<String> heard;

        LoginListener(String name, List<String> heard) {
            this.name = name;
            this.heard = heard;
        }

        public boolean originLoginFailed(String errorCode, String errorMessage) { return false; }
        public boolean originLoginCancelled(String currentLoginState) { return false; }

        public boolean originLoginStateChanged(List<String> changes) {
            heard.add(name + " " + changes);
            return false;
        }

        public boolean originLoginStatusChanged(Origin.LoginStatus loginStatus) {
            heard.add(name + " " + loginStatus);
            return false;
        }
    }

    @Test
    public void listenersHearTheLoginStatusOnceOrUntilRemoved() {
        startReady();
        List<String> heard = new ArrayList<String>();
        // executeOnce makes this listener hear only its first event, the live status, and nothing
        // after.
        api.addNotificationListener(new LoginListener("once", heard)).executeOnce();
        OriginNotificationListenerEntry always = api.addNotificationListener(OriginLoginNotificationListener.class, new LoginListener("always", heard));

        page.storeLoginState("cb", ORIGIN_LOGIN);
        idle();
        // For one store, the status change reaches both listeners before the state change, and the
        // state change lists the changed type.
        assertEquals(Arrays.asList("once live", "always live", "always [origin]"), heard);

        heard.clear();
        // Once removed, the listener hears nothing from the logout that follows.
        always.remove();
        page.storeLoginState("cb", "{\"origin\":{\"storageMode\":\"logout\"}}");
        idle();
        assertTrue(heard.isEmpty());

        api.addNotificationListener(OriginLoginNotificationListener.class, new LoginListener("adds", heard) {
            @Override
            public boolean originLoginStatusChanged(Origin.LoginStatus loginStatus) {
                // A listener added while a status is being delivered does not hear that status,
                // but it does hear the state change that follows from the same store.
                api.addNotificationListener(OriginLoginNotificationListener.class, new LoginListener("added", heard));
                return super.originLoginStatusChanged(loginStatus);
            }
        });
        page.storeLoginState("cb", ORIGIN_LOGIN);
        idle();
        assertEquals(Arrays.asList("adds live", "adds [origin]", "added [origin]"), heard);
    }
}
