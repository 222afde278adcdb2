/*
 * Static hooks, called from the game activity, drive every component registered in Base. The first
 * create builds the registry. Later hooks find the singleton through lifecycle() and do nothing
 * until it exists. startedActivities counts activities that have started but not stopped, and
 * suspended makes suspend and resume each run once per transition. Window focus changes and
 * activity results fan out to registered callbacks, copied first so they may unregister during the
 * call.
 */
package com.ea.nimble;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The start of Nimble and the way the game activity's lifecycle reaches the components. The first
 * onActivityCreate registers the core components and, through their private static initialize()
 * methods, the others; then it runs setup() on all and restore() on all. With no activity left
 * visible the components are suspended, and resumed when one comes back; onActivityDestroy ends
 * them all.
 */
public class ApplicationLifecycle extends Component implements IApplicationLifecycle {
    public static final String COMPONENT_ID = "com.ea.nimble.applicationlifecycle";
    private static final String TAG = "ApplicationLifecycle";

    /**
     * Registered through their initialize() in this order: the identity component comes before
     * the authenticators, whose restore reads it.
     */
    private static final String[] INITIALIZED_COMPONENTS = {
        "com.ea.nimble.Facebook",
        "com.ea.nimble.identity.NimbleIdentityImpl",
        "com.ea.nimble.identity.authenticator.AuthenticatorAnonymous",
        "com.ea.nimble.identity.authenticator.AuthenticatorFacebook",
        "com.ea.nimble.identity.authenticator.AuthenticatorOrigin",
        "com.ea.nimble.origin.Origin",
    };

    /**
     * Listeners for focus changes and activity results, guarded by the instance lock; register
     * refuses null and duplicates.
     */
    private final ArrayList<ActivityEventCallbacks> callbacks = new ArrayList<ActivityEventCallbacks>();
    /**
     * Number of activities between onActivityStart and onActivityStop; it is set back to zero if
     * stops outnumber starts.
     */
    private int startedActivities = 0;
    private boolean suspended = false;

    private ApplicationLifecycle() {
    }

    public static IApplicationLifecycle getComponent() {
        return (IApplicationLifecycle) Base.getComponent(COMPONENT_ID);
    }

    @Override
    public String getComponentId() {
        return COMPONENT_ID;
    }

    @Override
    public synchronized void registerActivityEventCallbacks(ActivityEventCallbacks eventCallbacks) {
        if (eventCallbacks != null && !callbacks.contains(eventCallbacks)) {
            callbacks.add(eventCallbacks);
        }
    }

    @Override
    public synchronized void unregisterActivityEventCallbacks(ActivityEventCallbacks eventCallbacks) {
        callbacks.remove(eventCallbacks);
    }

    /**
     * Dispatch loops over a snapshot array, so callbacks may register or unregister while it runs,
     * and the lock is not held while they execute.
     */
    private synchronized ActivityEventCallbacks[] currentCallbacks() {
        return callbacks.toArray(new ActivityEventCallbacks[callbacks.size()]);
    }

    private static ApplicationLifecycle lifecycle() {
        return (ApplicationLifecycle) Base.getComponent(COMPONENT_ID);
    }

    public static void onActivityCreate(Bundle savedInstanceState, Activity activity) {
        // A null lookup means Nimble has not started or was torn down by onActivityDestroy, so
        // this create starts it again.
        if (lifecycle() == null) {
            start(activity);
        } else {
            setCurrentActivity(activity);
        }
    }

    private static void start(Activity activity) {
        Log.Helper.LOGIS(TAG, "Starting Nimble");
        // ApplicationEnvironment is registered first because SynergyEnvironment.setup and
        // persistence both reach the application context through it.
        Base.registerComponent(new ApplicationEnvironment(activity), ApplicationEnvironment.COMPONENT_ID);
        Base.registerComponent(new ApplicationLifecycle(), COMPONENT_ID);
        Base.registerComponent(new SynergyEnvironment(), SynergyEnvironment.COMPONENT_ID);
        // Registration order is also setup order. SynergyEnvironment is set up before Log, so
        // Log.setup finds the log.threshold setting already loaded.
        Base.registerComponent(new Log(), Log.COMPONENT_ID);
        Base.registerComponent(new Network(), Network.COMPONENT_ID);
        Base.registerComponent(new SynergyIdManager(), SynergyIdManager.COMPONENT_ID);
        Base.registerComponent(new com.ea.nimble.tracking.Tracking(), com.ea.nimble.tracking.Tracking.COMPONENT_ID);
        for (String className : INITIALIZED_COMPONENTS) {
            try {
                // Each listed class registers itself through a no-argument static initialize, and
                // setAccessible lets a private one be called. A missing class or a failing call is
                // logged and skipped, so the remaining classes still start.
                Method initialize = Class.forName(className).getDeclaredMethod("initialize");
                initialize.setAccessible(true);
                initialize.invoke(null);
            } catch (Exception e) {
                Log.Helper.LOGES(TAG, "Unable to initialize " + className + ": " + e);
            }
        }
        // Every setup finishes before any restore, so a restore can rely on all components being
        // set up, including ones registered after it.
        for (Component component : Base.getComponentList("")) {
            component.setup();
        }
        for (Component component : Base.getComponentList("")) {
            component.restore();
        }
    }

    private static void setCurrentActivity(Activity activity) {
        ApplicationEnvironment environment = ApplicationEnvironment.getComponent();
        if (environment != null) {
            environment.setCurrentActivity(activity);
        }
    }

    public static void onActivityRestart(Activity activity) {
        setCurrentActivity(activity);
    }

    public static void onActivityRestoreInstanceState(Bundle savedInstanceState, Activity activity) {
    }

    public static void onActivitySaveInstanceState(Bundle outState, Activity activity) {
    }

    public static void onActivityStart(Activity activity) {
        ApplicationLifecycle lifecycle = lifecycle();
        if (lifecycle == null) {
            return;
        }
        setCurrentActivity(activity);
        lifecycle.startedActivities++;
        // Components resume only after a suspend, so the first start after create does not resume
        // them.
        if (lifecycle.suspended) {
            lifecycle.suspended = false;
            for (Component component : Base.getComponentList("")) {
                component.resume();
            }
        }
    }

    public static void onActivityRetainNonConfigurationInstance() {
    }

    public static void onActivityStop(Activity activity) {
        ApplicationLifecycle lifecycle = lifecycle();
        if (lifecycle == null) {
            return;
        }
        lifecycle.startedActivities--;
        // Example: two started activities give a count of 2. One stop leaves 1; the second drops
        // it to 0 and suspends all components. The next start resumes them.
        if (lifecycle.startedActivities <= 0 && !lifecycle.suspended) {
            // The clamp stops an extra stop from leaving the count negative, which would delay a
            // later suspend.
            lifecycle.startedActivities = 0;
            lifecycle.suspended = true;
            for (Component component : Base.getComponentList("")) {
                component.suspend();
            }
        }
    }

    public static void onActivityPause(Activity activity) {
    }

    public static void onActivityResume(Activity activity) {
        setCurrentActivity(activity);
    }

    /**
     * The game ends its process right after this, so every component is ended at once.
     */
    public static void onActivityDestroy(Activity activity) {
        // A destroy before the start or after teardown does nothing.
        if (lifecycle() != null) {
            Log.Helper.LOGIS(TAG, "Ending Nimble");
            Base.teardown();
        }
    }

    public static void onActivityWindowFocusChanged(boolean hasFocus, Activity activity) {
        ApplicationLifecycle lifecycle = lifecycle();
        if (lifecycle != null) {
            for (ActivityEventCallbacks eventCallbacks : lifecycle.currentCallbacks()) {
                eventCallbacks.onWindowFocusChanged(hasFocus);
            }
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        ApplicationLifecycle lifecycle = lifecycle();
        if (lifecycle != null) {
            for (ActivityEventCallbacks eventCallbacks : lifecycle.currentCallbacks()) {
                eventCallbacks.onActivityResult(activity, requestCode, resultCode, data);
            }
        }
    }
}
