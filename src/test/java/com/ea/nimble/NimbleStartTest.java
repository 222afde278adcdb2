/*
 * Covers the start of the stack under Robolectric: registration of the identity component and its
 * three authenticators, the anonymous login run at launch and restored on relaunch, a tracking
 * event reaching the test server, behavior with no network, and lifecycle callbacks up to finish.
 * Each test begins with launch() and reads its results from broadcasts, authenticator state and
 * request counts by kind.
 */
package com.ea.nimble;

import static com.ea.nimble.identity.authenticator.INimbleIdentityAuthenticator.NIMBLE_NOTIFICATION_IDENTITY_AUTHENTICATION_UPDATE;
import static com.ea.nimble.identity.authenticator.INimbleIdentityAuthenticator.NIMBLE_NOTIFICATION_IDENTITY_PERSONA_INFO_UPDATE;
import static com.ea.nimble.identity.authenticator.INimbleIdentityAuthenticator.NIMBLE_NOTIFICATION_IDENTITY_PID_INFO_UPDATE;
import static com.ea.nimble.identity.authenticator.INimbleIdentityAuthenticator.NimbleIdentityAuthenticationState.NIMBLE_IDENTITY_AUTHENTICATION_OFFLINE;
import static com.ea.nimble.identity.authenticator.INimbleIdentityAuthenticator.NimbleIdentityAuthenticationState.NIMBLE_IDENTITY_AUTHENTICATION_SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.ea.nimble.identity.NimbleIdentity;
import com.ea.nimble.identity.NimbleIdentityState;
import com.ea.nimble.identity.authenticator.INimbleIdentityAuthenticator;
import com.ea.nimble.tracking.SynergyConstants;
import com.ea.nimble.tracking.Tracking;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NimbleStartTest extends NimbleTestBase {

    @Test
    public void startRegistersIdentityAndItsAuthenticators() {
        launch();

        assertEquals(NimbleIdentityState.NIMBLE_IDENTITY_READY, NimbleIdentity.getComponent().getState());
        List<String> ids = new ArrayList<String>();
        for (INimbleIdentityAuthenticator authenticator : NimbleIdentity.getComponent().getAuthenticators()) {
            ids.add(authenticator.getAuthenticatorId());
        }
        // Exactly three authenticators, and lookup by id ignores case.
        assertEquals(3, ids.size());
        assertTrue(ids.contains("anonymous") && ids.contains("facebook") && ids.contains("origin"));
        assertEquals("anonymous", NimbleIdentity.getComponent().getAuthenticatorById("ANONYMOUS").getAuthenticatorId());
        assertNotNull(Base.getComponent("com.ea.nimble.facebook"));
    }

    @Test
    public void anonymousLoginRunsAtStartAndIsRestoredOnRestart() {
        launch();
        final INimbleIdentityAuthenticator anonymous = NimbleIdentity.getComponent().getAuthenticatorById("anonymous");
        waitFor("anonymous login", () -> anonymous.getState() == NIMBLE_IDENTITY_AUTHENTICATION_SUCCESS);
        waitFor("account and personas", () -> !broadcasts(NIMBLE_NOTIFICATION_IDENTITY_PID_INFO_UPDATE, "success").isEmpty()
                && !broadcasts(NIMBLE_NOTIFICATION_IDENTITY_PERSONA_INFO_UPDATE, "success").isEmpty());
        List<Intent> updates = broadcasts(NIMBLE_NOTIFICATION_IDENTITY_AUTHENTICATION_UPDATE, null);
        // The start sends exactly one authentication update, a success from the anonymous
        // authenticator.
        assertEquals(1, updates.size());
        assertEquals("success", updates.get(0).getStringExtra("status"));
        assertEquals("anonymous", updates.get(0).getStringExtra("authenticator"));
        // One of each request: upidtoken, auth code, then the code exchange.
        assertEquals(1, requests("GET /connect/upidtoken"));
        assertEquals(1, requests("GET /connect/auth"));
        assertEquals(1, requests("POST /connect/token grant_type=authorization_code"));
        assertEquals(1, NimbleIdentity.getComponent().getLoggedInAuthenticators().size());
        String pidId = anonymous.getPidInfo().getPidId();
        assertEquals("player" + pidId, anonymous.getPersonas().get(0).getName());

        finish();
        launch();

        INimbleIdentityAuthenticator restored = NimbleIdentity.getComponent().getAuthenticatorById("anonymous");
        // The restored session is SUCCESS right after launch, with no wait.
        assertEquals(NIMBLE_IDENTITY_AUTHENTICATION_SUCCESS, restored.getState());
        // The account is fetched again for the restored session, giving a second broadcast with
        // the same pid.
        waitFor("account of the restored session", () -> broadcasts(NIMBLE_NOTIFICATION_IDENTITY_PID_INFO_UPDATE, "success").size() == 2);
        assertEquals(pidId, restored.getPidInfo().getPidId());
        // The counts stay at one across the relaunch, so restoring sends no new login requests.
        assertEquals(1, requests("GET /connect/upidtoken"));
        assertEquals(1, requests("POST /connect/token grant_type=authorization_code"));
    }

    @Test
    public void trackedEventReachesTheServerWithItsParameters() {
        launch();
        Map<String, String> params = new HashMap<String, String>();
        params.put("eventType", "7");
        params.put("keyType01", String.valueOf(SynergyConstants.EVT_KEYTYPE_GAME_PRODUCTID.value));
        params.put("keyValue01", "game");

        Tracking.getComponent().logEvent("SYNERGYTRACKING::CUSTOM", params);

        waitFor("tracking event", () -> !server.trackingEvents().isEmpty());
        Map<String, Object> event = server.trackingEvents().get(0);
        assertEquals("SYNERGYTRACKING::CUSTOM", event.get("eventType"));
        // The parameters reach the server unchanged, compared as a whole map.
        assertEquals(params, event.get("parameters"));
        assertNotNull(event.get("timestamp"));
    }

    @Test
    public void withoutNetworkRequestsAnswerNoConnection() {
        // The network is cut before launch, so the start login can only fail.
        setConnected(null);
        launch();
        final INimbleIdentityAuthenticator anonymous = NimbleIdentity.getComponent().getAuthenticatorById("anonymous");

        waitFor("failed anonymous login", () -> !broadcasts(NIMBLE_NOTIFICATION_IDENTITY_AUTHENTICATION_UPDATE, "error").isEmpty());
        assertEquals(NIMBLE_IDENTITY_AUTHENTICATION_OFFLINE, anonymous.getState());
        // The failed login sent no upidtoken request.
        assertEquals(0, requests("GET /connect/upidtoken"));

        CodeAnswer answer = new CodeAnswer();
        NimbleIdentity.getComponent().requestServerAuthCodeForLegacyOriginToken("token", "client", null, answer);
        // Checked without await: offline, the answer is already set when the call returns.
        assertTrue(answer.error.isError(Error.Code.NETWORK_NO_CONNECTION));
    }

    @Test
    public void lifecycleEventsReachTheComponentsUntilDestroy() {
        Locale locale = Locale.getDefault();
        try {
            launch();
            final List<String> events = new ArrayList<String>();
            ApplicationLifecycle.getComponent().registerActivityEventCallbacks(new IApplicationLifecycle.ActivityEventCallbacks() {
                @Override
                public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                    events.add("result " + requestCode + " " + resultCode);
                }

                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    events.add("focus " + hasFocus);
                }

                @Override
                public boolean onBackPressed() {
                    return false;
                }
            });
            ApplicationLifecycle.onActivityResult(64206, Activity.RESULT_OK, null, activity);
            ApplicationLifecycle.onActivityWindowFocusChanged(false, activity);
            // Callbacks run in call order, and RESULT_OK shows as -1.
            assertEquals("[result 64206 -1, focus false]", events.toString());

            ApplicationLifecycle.onActivityStop(activity);
            // The locale changes between stop and start, so the resume reports the new language.
            Locale.setDefault(new Locale("es"));
            ApplicationLifecycle.onActivityStart(activity);
            waitFor("language change", () -> !broadcasts("nimble.notification.LanguageChanged", null).isEmpty());
            assertEquals("es", ApplicationEnvironment.getComponent().getApplicationLanguageCode());

            finish();
            // After finish the components are no longer registered.
            assertNull(NimbleIdentity.getComponent());
            assertNull(ApplicationLifecycle.getComponent());
        } finally {
            // The default locale is put back so later tests see the one they started with.
            Locale.setDefault(locale);
        }
    }
}
