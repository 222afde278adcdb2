/*
 * Exercises the identity component end to end under Robolectric: each test launches the stack,
 * waits for the anonymous login that the start runs, then drives the anonymous, facebook and
 * origin authenticators and checks their states, the update broadcasts they send and how many
 * requests of each kind reached the server. Logins follow one pattern: count one authenticator's
 * update broadcasts before acting, then wait until one more arrives. Several tests edit the stored
 * token in persistence, then finish and launch again so the restored session starts from the
 * edited values.
 */
package com.ea.nimble;

import static com.ea.nimble.identity.authenticator.INimbleIdentityAuthenticator.NIMBLE_NOTIFICATION_IDENTITY_AUTHENTICATION_UPDATE;
import static com.ea.nimble.identity.authenticator.INimbleIdentityAuthenticator.NIMBLE_NOTIFICATION_IDENTITY_PERSONA_INFO_UPDATE;
import static com.ea.nimble.identity.authenticator.INimbleIdentityAuthenticator.NIMBLE_NOTIFICATION_IDENTITY_PID_INFO_UPDATE;
import static com.ea.nimble.identity.authenticator.INimbleIdentityAuthenticator.NimbleIdentityAuthenticationState.NIMBLE_IDENTITY_AUTHENTICATION_OFFLINE;
import static com.ea.nimble.identity.authenticator.INimbleIdentityAuthenticator.NimbleIdentityAuthenticationState.NIMBLE_IDENTITY_AUTHENTICATION_REFRESH_TOKEN_EXPIRED;
import static com.ea.nimble.identity.authenticator.INimbleIdentityAuthenticator.NimbleIdentityAuthenticationState.NIMBLE_IDENTITY_AUTHENTICATION_SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ea.nimble.identity.NimbleIdentity;
import com.ea.nimble.identity.NimbleIdentityImpl;
import com.ea.nimble.identity.authenticator.AuthenticatorBase;
import com.ea.nimble.identity.authenticator.INimbleIdentityAuthenticator;
import com.ea.nimble.identity.authenticator.NimbleIdentityLoginParams;
import com.ea.nimble.identity.dataobject.NimbleIdentityError;
import com.ea.nimble.identity.dataobject.NimbleIdentityPersona;
import com.ea.nimble.identity.dataobject.NimbleIdentityUserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IdentityCallsTest extends NimbleTestBase {
    private static final String USER = "player@example.com";
    /**
     * Login with these succeeds below, while the refusal case swaps in another password and gets
     * an invalid_grant error back.
     */
    private static final String PASSWORD = "right-password";

    /**
     * The lookup ignores case, as the start test shows with "ANONYMOUS".
     */
    private INimbleIdentityAuthenticator authenticator(String id) {
        return NimbleIdentity.getComponent().getAuthenticatorById(id);
    }

    /** Starts and waits for the anonymous login of the start, with its account and personas. */
    private INimbleIdentityAuthenticator launchLoggedIn() {
        // The wait below needs all three conditions, so each test starts with the account and
        // personas known. Request counts asserted later include the start's own requests; for
        // example, two GET /connect/auth in the auth code test are the start's one plus the test's
        // one.
        launch();
        final INimbleIdentityAuthenticator anonymous = authenticator("anonymous");
        waitFor("anonymous login", () -> anonymous.getState() == NIMBLE_IDENTITY_AUTHENTICATION_SUCCESS
                && !broadcasts(NIMBLE_NOTIFICATION_IDENTITY_PID_INFO_UPDATE, "success").isEmpty()
                && !broadcasts(NIMBLE_NOTIFICATION_IDENTITY_PERSONA_INFO_UPDATE, "success").isEmpty());
        return anonymous;
    }

    /**
     * The store is keyed by the authenticator package prefix plus the id, in document storage; a
     * relaunch restores the session from this same store.
     */
    private static Persistence stored(String authenticatorId) {
        return PersistenceService.getPersistenceForNimbleComponent("com.ea.nimble.identity.authenticator." + authenticatorId, Persistence.Storage.DOCUMENT);
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> storedToken(String authenticatorId) {
        // Null once the session is gone, as after logout or a refused refresh.
        return (HashMap<String, Object>) stored(authenticatorId).getValue(AuthenticatorBase.NIMBLE_IDENTITY_PERSISTENCE_TOKEN_SUFFIX);
    }

    /** Stores the session as issued the given seconds ago, with another refresh token when one is given. */
    private static void storeTokenIssued(String authenticatorId, long secondsAgo, String refreshToken) {
        // The map is edited and then written back with setValue, so the store holds the changed
        // issue time before the next launch reads it.
        HashMap<String, Object> token = storedToken(authenticatorId);
        // Seconds are turned into milliseconds in long arithmetic; 3592 seconds puts the create
        // time 3,592,000 ms before now.
        token.put("token_create_time", new Date(System.currentTimeMillis() - secondsAgo * 1000));
        if (refreshToken != null) {
            token.put("refresh_token", refreshToken);
        }
        stored(authenticatorId).setValue(AuthenticatorBase.NIMBLE_IDENTITY_PERSISTENCE_TOKEN_SUFFIX, token);
    }

    /**
     * Keeps only the update broadcasts whose "authenticator" extra names this authenticator, in
     * the order broadcasts() returns them.
     */
    private List<Intent> loginUpdates(INimbleIdentityAuthenticator authenticator) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : broadcasts(NIMBLE_NOTIFICATION_IDENTITY_AUTHENTICATION_UPDATE, null)) {
            if (authenticator.getAuthenticatorId().equals(intent.getStringExtra("authenticator"))) {
                found.add(intent);
            }
        }
        return found;
    }

    /** Logs in and hands back the broadcast that ends the login. */
    private Intent login(final INimbleIdentityAuthenticator authenticator, NimbleIdentityLoginParams params) {
        // The count taken first lets the new broadcast be found at index "before", however many
        // earlier logins or the start login left behind.
        final int before = loginUpdates(authenticator).size();
        // No callback is passed, so the broadcast is the only sign that the login ended.
        authenticator.login(params, null);
        waitFor("end of login", () -> loginUpdates(authenticator).size() > before);
        // The first broadcast after the call is returned whether its status is success or error.
        return loginUpdates(authenticator).get(before);
    }

    @Test
    public void facebookLoginWithEitherKindOfParamsOpensASession() {
        launchLoggedIn();
        INimbleIdentityAuthenticator facebook = authenticator("facebook");

        // Client login asks for the email permission; its Facebook access token is kept below for
        // the second kind of login.
        Intent clientLogin = login(facebook, new NimbleIdentityLoginParams.FacebookClientLoginParams(Collections.singletonList("email")));
        assertEquals("success", clientLogin.getStringExtra("status"));
        assertEquals(NIMBLE_IDENTITY_AUTHENTICATION_SUCCESS, facebook.getState());
        String facebookToken = Facebook.getComponent().getAccessToken();

        facebook.logout();
        assertEquals(NIMBLE_IDENTITY_AUTHENTICATION_OFFLINE, facebook.getState());
        // The token from the first login is reused after logout, so this login runs without the
        // client step.
        Intent tokenLogin = login(facebook, new NimbleIdentityLoginParams.FacebookAccessTokenLoginParams(facebookToken));
        assertEquals("success", tokenLogin.getStringExtra("status"));
        assertEquals(NIMBLE_IDENTITY_AUTHENTICATION_SUCCESS, facebook.getState());
        // Three code exchanges: the anonymous login at start plus the two Facebook logins.
        assertEquals(3, requests("POST /connect/token grant_type=authorization_code"));
    }

    @Test
    public void facebookUserInfoHoldsTheGraphUserAndTheAccount() {
        launchLoggedIn();
        final INimbleIdentityAuthenticator facebook = authenticator("facebook");
        // Asked before any login, with nothing cached.
        facebook.getUserInfo();
        login(facebook, new NimbleIdentityLoginParams.FacebookClientLoginParams(Collections.singletonList("email")));
        // The account arrives after the login broadcast, so it is waited for separately.
        waitFor("account of the Facebook login", () -> facebook.getPidInfo() != null);

        NimbleIdentityUserInfo info = facebook.getUserInfo();
        // The user info takes its last name from the Graph user and its nucleus id from the
        // account of the login.
        assertEquals(Facebook.getComponent().getGraphUser().get("last_name"), ReflectionHelpers.getField(info, "lName"));
        assertEquals(facebook.getPidInfo().getPidId(), ReflectionHelpers.getField(info, "nucleusId"));
        final List<Error> answers = new ArrayList<Error>();
        // A null error in the callback means the account was fetched.
        facebook.refreshPidInfo((authenticator, error) -> answers.add(error));
        waitFor("account answer", () -> answers.size() == 1);
        assertNull(answers.get(0));
    }

    @Test
    public void onlineAccountLoginWithCredentialsOrCodeAndItsRefusals() {
        launchLoggedIn();
        INimbleIdentityAuthenticator origin = authenticator("origin");
        assertEquals("success", login(origin, new NimbleIdentityLoginParams.OriginCredentialsLoginParams(USER, PASSWORD)).getStringExtra("status"));
        // Every log line written during the credential login is checked for the password and the
        // client secret.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(PASSWORD) || item.msg.contains(SynergyEnvironment.getComponent().getNexusClientSecret()));
        }
        CodeAnswer legacy = new CodeAnswer();
        // The access token of the origin login is exchanged for a server code, which is kept for
        // the code login at the end.
        NimbleIdentity.getComponent().requestServerAuthCodeForLegacyOriginToken((String) storedToken("origin").get("access_token"),
                SynergyEnvironment.getComponent().getNexusClientId(), "basic", legacy);
        assertNull(await(legacy).error);
        origin.logout();

        Intent refused = login(origin, new NimbleIdentityLoginParams.OriginCredentialsLoginParams(USER, "wrong-password"));
        assertEquals("error", refused.getStringExtra("status"));
        // A refused password comes back as an exchange-token error whose message begins with the
        // server's invalid_grant, and the authenticator stays offline.
        NimbleIdentityError error = (NimbleIdentityError) refused.getSerializableExtra("error_object");
        assertEquals(NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_LOGIN_FAILED_EXCHANGE_TOKEN_UNKWNON_ERROR.intValue(), error.getCode());
        assertTrue(error.getMessage().startsWith("invalid_grant"));
        assertEquals(NIMBLE_IDENTITY_AUTHENTICATION_OFFLINE, origin.getState());

        // A made-up code is refused, while the code issued for the legacy token logs in.
        assertEquals("error", login(origin, new NimbleIdentityLoginParams.OriginOAuthCodeLoginParams("code-made-up")).getStringExtra("status"));
        assertEquals("success", login(origin, new NimbleIdentityLoginParams.OriginOAuthCodeLoginParams(legacy.code)).getStringExtra("status"));
        assertEquals(NIMBLE_IDENTITY_AUTHENTICATION_SUCCESS, origin.getState());
    }

    @Test
    public void tokensAreRefreshedOnResumeNetworkReturnAndExpiry() {
        launchLoggedIn();
        // Issued so long ago that the access token (an hour) runs out eight seconds from now.
        storeTokenIssued("anonymous", 3592, null);
        // Relaunch so the session is restored from the edited token; it is still SUCCESS until the
        // eight seconds pass.
        finish();
        launch();
        final AuthenticatorBase anonymous = (AuthenticatorBase) authenticator("anonymous");
        assertEquals(NIMBLE_IDENTITY_AUTHENTICATION_SUCCESS, anonymous.getState());
        waitFor("access token expiry", anonymous::hasAccessTokenExpired);
        // Expiry alone sends no refresh request.
        assertEquals(0, requests("POST /connect/token grant_type=refresh_token"));
        // Stop then start is a resume, which sends the first refresh.
        ApplicationLifecycle.onActivityStop(activity);
        ApplicationLifecycle.onActivityStart(activity);
        waitFor("refresh on resume", () -> requests("POST /connect/token grant_type=refresh_token") == 1 && !anonymous.hasAccessTokenExpired());

        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so it can be put back after the offline launch.
        NetworkInfo connected = manager.getActiveNetworkInfo();
        setConnected(null);
        finish();
        launch();
        final INimbleIdentityAuthenticator offline = authenticator("anonymous");
        // Launched with no network, the restored session is reported OFFLINE.
        assertEquals(NIMBLE_IDENTITY_AUTHENTICATION_OFFLINE, offline.getState());
        // Putting the network back sends the second refresh and returns the state to SUCCESS.
        setConnected(connected);
        waitFor("refresh when the network returns", () -> requests("POST /connect/token grant_type=refresh_token") == 2
                && offline.getState() == NIMBLE_IDENTITY_AUTHENTICATION_SUCCESS);

        NimbleIdentity.getComponent().setAutoRefreshFlag(true);
        // The main looper is idled first so work posted by the flag runs, then the clock moves
        // 3601 seconds, one past the hour of the access token, which sends the third refresh.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3601));
        waitFor("refresh when the token expires", () -> requests("POST /connect/token grant_type=refresh_token") == 3);
        // Only the start's code exchange: all three renewals used the refresh token, with no new
        // login.
        assertEquals(1, requests("POST /connect/token grant_type=authorization_code"));
    }

    @Test
    public void refusedRefreshLogsAnonymousInAgainAndClosesOtherSessions() {
        launchLoggedIn();
        final INimbleIdentityAuthenticator origin = authenticator("origin");
        assertEquals("success", login(origin, new NimbleIdentityLoginParams.OriginCredentialsLoginParams(USER, PASSWORD)).getStringExtra("status"));
        // Two account broadcasts: the anonymous one at start and the origin one.
        waitFor("account of the online login", () -> broadcasts(NIMBLE_NOTIFICATION_IDENTITY_PID_INFO_UPDATE, "success").size() == 2);
        // Two hours back puts both access tokens past their hour, and the made-up refresh token is
        // one the server refuses.
        storeTokenIssued("anonymous", 2 * 3600, "rt-made-up");
        storeTokenIssued("origin", 2 * 3600, "rt-made-up");

        finish();
        launch();

        final INimbleIdentityAuthenticator anonymous = authenticator("anonymous");
        final INimbleIdentityAuthenticator restoredOrigin = authenticator("origin");
        // After the refusal the anonymous authenticator logs in again, while origin is left in
        // REFRESH_TOKEN_EXPIRED.
        waitFor("anonymous login again", () -> anonymous.getState() == NIMBLE_IDENTITY_AUTHENTICATION_SUCCESS
                && restoredOrigin.getState() == NIMBLE_IDENTITY_AUTHENTICATION_REFRESH_TOKEN_EXPIRED);
        // Counts span both launches: two refused refreshes, one per authenticator; logging in
        // again exchanges a second code without a second upidtoken request.
        assertEquals(2, requests("POST /connect/token grant_type=refresh_token"));
        assertEquals(1, requests("GET /connect/upidtoken"));
        assertEquals(2, requests("POST /connect/token grant_type=authorization_code"));
        // The refused origin session is removed from the store.
        assertNull(storedToken("origin"));
    }

    @Test
    public void accountAndPersonasAreFetchedAndLookedUp() {
        INimbleIdentityAuthenticator anonymous = launchLoggedIn();
        final List<Error> answers = new ArrayList<Error>();
        anonymous.refreshPidInfo((authenticator, error) -> answers.add(error));
        anonymous.refreshPersonas((authenticator, error) -> answers.add(error));

        // Each kind of broadcast is counted at two: the start sent one and the refreshes another.
        waitFor("both answers", () -> answers.size() == 2 && broadcasts(NIMBLE_NOTIFICATION_IDENTITY_PID_INFO_UPDATE, "success").size() == 2
                && broadcasts(NIMBLE_NOTIFICATION_IDENTITY_PERSONA_INFO_UPDATE, "success").size() == 2);
        assertEquals("[null, null]", answers.toString());
        // The start fetch plus the refresh.
        assertEquals(2, requests("GET /proxy/identity/pids/me"));
        assertNotNull(anonymous.getPidInfo().getPidId());
        NimbleIdentityPersona persona = anonymous.getPersonas().get(0);
        assertEquals("player" + anonymous.getPidInfo().getPidId(), persona.getName());
        // Lookup by namespace ignores case and matches either the persona id or the name; an
        // unknown namespace gives null.
        assertSame(persona, anonymous.getPersonaByNamespace("cem_ea_id", persona.getPersonaId()));
        assertSame(persona, anonymous.getPersonaByNamespace("CEM_EA_ID", persona.getName()));
        assertNull(anonymous.getPersonaByNamespace("other_namespace", persona.getPersonaId()));
    }

    @Test
    public void authCodeComesFromTheServerAndNeedsTheNetwork() {
        INimbleIdentityAuthenticator anonymous = launchLoggedIn();

        CodeAnswer answer = new CodeAnswer();
        anonymous.requestAuthCode("other-client", "basic", answer);
        await(answer);
        assertNull(answer.error);
        assertTrue(answer.code.startsWith("code-"));
        // The start's request plus this one.
        assertEquals(2, requests("GET /connect/auth"));

        CodeAnswer refused = new CodeAnswer();
        NimbleIdentity.getComponent().requestServerAuthCodeForLegacyOriginToken("made-up-token", "other-client", "basic", refused);
        // A refused legacy token answers with an empty code and the NO_AUTH_CODE error.
        assertEquals("", await(refused).code);
        assertEquals(NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_REQUEST_AUTHCODE_ERROR_NO_AUTH_CODE.intValue(), refused.error.getCode());

        // With no network the answer carries an empty code and NETWORK_NO_CONNECTION.
        setConnected(null);
        CodeAnswer offline = new CodeAnswer();
        anonymous.requestAuthCode("other-client", "basic", offline);
        assertEquals("", await(offline).code);
        assertTrue(offline.error.isError(Error.Code.NETWORK_NO_CONNECTION));
    }

    @Test
    public void aBodyThatIsNotJsonIsAnErrorWithTheStatus() {
        HttpResponse page = new HttpResponse(502, new ByteArrayInputStream("<html>Bad Gateway</html>".getBytes()), null);
        // A 502 with an HTML body cannot be parsed, and the Error thrown carries the HTTP status
        // as its code.
        assertEquals(502, assertThrows(Error.class, () -> NimbleIdentityImpl.parseJSONResponse(new NetworkConnectionHandle(page))).getCode());
    }

    @Test
    public void theTokenOfALoginCanBeStored() throws Exception {
        INimbleIdentityAuthenticator anonymous = launchLoggedIn();
        // Passes only if Java serialization of the token field throws nothing.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(ReflectionHelpers.getField(anonymous, "nimbleIdentityToken"));
    }

    @Test
    public void logoutClearsTheStoredSessionAndTellsTheServer() {
        INimbleIdentityAuthenticator anonymous = launchLoggedIn();

        anonymous.logout();

        assertEquals(NIMBLE_IDENTITY_AUTHENTICATION_OFFLINE, anonymous.getState());
        // Logout clears the token and the session type from the store at once, while the logout
        // request to the server is waited for afterwards.
        assertNull(storedToken("anonymous"));
        assertNull(stored("anonymous").getValue(AuthenticatorBase.NIMBLE_IDENTITY_PERSISTENCE_SESSION_TYPE_SUFFIX));
        waitFor("logout at the server", () -> requests("GET /connect/logout") == 1);

        finish();
        launch();
        final INimbleIdentityAuthenticator restarted = authenticator("anonymous");
        waitFor("a new anonymous login", () -> restarted.getState() == NIMBLE_IDENTITY_AUTHENTICATION_SUCCESS);
        // With no stored session the relaunch makes a full anonymous login, so the upidtoken count
        // reaches two.
        assertEquals(2, requests("GET /connect/upidtoken"));
    }
}
