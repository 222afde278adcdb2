/*
 * Provides a shared JUnit fixture for Robolectric tests. Before each test it loads a client id and
 * secret from the settings asset, starts an IdentityServer with them, and registers a receiver
 * that records identity and language-change broadcasts. After each test it finishes any launched
 * activity and then stops the server. Subclasses call launch and finish to move the
 * ApplicationLifecycle through an activity's life. They use waitFor to poll while draining the
 * main looper, and read what the server and receiver recorded through requests and broadcasts.
 */
package com.ea.nimble;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ea.nimble.identity.INimbleIdentityApiCallback;
import com.ea.nimble.identity.authenticator.INimbleIdentityAuthenticator;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import stubs.server.IdentityServer;

/**
 * Runs the stand-in identity server on its loopback port and drives the Nimble start the way the
 * game activity does, with a plain activity.
 */
public abstract class NimbleTestBase {
    /**
     * Created anew in every startServer and stopped in stopServer, so no test sees requests or
     * tracking events from an earlier test.
     */
    protected IdentityServer server;
    protected Activity activity;
    /**
     * Appended to by the receiver registered in startServer and filtered by broadcasts(action,
     * status); it is never cleared, so it holds every matching intent of the test.
     */
    protected final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void startServer() throws Exception {
        Properties settings = new Properties();
        // The server gets the same client id and secret that this asset holds, so client
        // credentials read from it match what the server expects.
        settings.load(RuntimeEnvironment.getApplication().getAssets().open(SynergyEnvironment.SETTINGS_ASSET));
        server = new IdentityServer(settings.getProperty("nexus.client_id"), settings.getProperty("nexus.client_secret"));
        server.start();
        // One filter for the three identity update actions and the language change, so one
        // receiver records all of them into broadcasts.
        IntentFilter filter = new IntentFilter(INimbleIdentityAuthenticator.NIMBLE_NOTIFICATION_IDENTITY_AUTHENTICATION_UPDATE);
        filter.addAction(INimbleIdentityAuthenticator.NIMBLE_NOTIFICATION_IDENTITY_PID_INFO_UPDATE);
        filter.addAction(INimbleIdentityAuthenticator.NIMBLE_NOTIFICATION_IDENTITY_PERSONA_INFO_UPDATE);
        filter.addAction("nimble.notification.LanguageChanged");
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void stopServer() {
        // try/finally makes server.stop run even when one of the lifecycle calls in finish throws.
        try {
            if (activity != null) {
                finish();
            }
        } finally {
            server.stop();
        }
    }

    protected void launch() {
        // setup() takes the Robolectric activity through its own create, start and resume. The
        // same three events are then passed to ApplicationLifecycle by hand, in that order.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApplicationLifecycle.onActivityCreate(null, activity);
        ApplicationLifecycle.onActivityStart(activity);
        ApplicationLifecycle.onActivityResume(activity);
    }

    /** Pause, stop and destroy, after which the game ends its process. */
    protected void finish() {
        ApplicationLifecycle.onActivityPause(activity);
        ApplicationLifecycle.onActivityStop(activity);
        ApplicationLifecycle.onActivityDestroy(activity);
        // Clearing the field keeps stopServer from finishing twice after a test already called
        // finish, and lets a test call launch again for a second start.
        activity = null;
    }

    protected void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 15000 ms from now. Each pass sleeps 10 ms, so the condition is checked
        // at most about 1500 times before the test fails.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Idling first runs callbacks posted to the main looper, so a condition set by such a
            // callback can become true on this pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The answer of an identity call that hands back an error, or a code and an error. */
    protected static class CodeAnswer implements INimbleIdentityApiCallback {
        /**
         * These fields are volatile because the callback and the polling test may run on different
         * threads.
         */
        volatile String code;
        volatile Error error;
        /**
         * done is written last in both callbacks, so once await sees it true, code and error
         * already hold the callback's values.
         */
        volatile boolean done;

        @Override
        public void onRequestComplete(Error error) {
            this.error = error;
            done = true;
        }

        @Override
        public void onRequestCodeComplete(String authCode, Error error) {
            code = authCode;
            this.error = error;
            done = true;
        }
    }

    /**
     * Returns the same answer once either callback has fired, and fails the test after the waitFor
     * timeout.
     */
    protected CodeAnswer await(final CodeAnswer answer) {
        waitFor("answer", () -> answer.done);
        return answer;
    }

    /** Sets the active network (null: none) and tells the application that connectivity changed. */
    protected static void setConnected(NetworkInfo info) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Passing null leaves the shadow with no active network, which is how tests go offline.
        shadowOf(manager).setActiveNetworkInfo(info);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers the CONNECTIVITY_ACTION broadcast to registered receivers before this
        // method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many times the server served a request, e.g. "GET /connect/upidtoken" or "POST /connect/token grant_type=refresh_token". */
    protected int requests(String request) {
        // Counts exact string matches in the server's request log, so the argument must match that
        // log's formatting character for character.
        return Collections.frequency(server.requests(), request);
    }

    protected List<Intent> broadcasts(String action, String status) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : broadcasts) {
            // A null status matches any intent with the action. With a non-null status, an intent
            // without a "status" extra never matches.
            if (intent.getAction().equals(action) && (status == null || status.equals(intent.getStringExtra("status")))) {
                found.add(intent);
            }
        }
        return found;
    }
}
