/*
 * Lets code register listeners for activity events: activity results, window focus changes and
 * back presses.
 */
package com.ea.nimble;

import android.app.Activity;
import android.content.Intent;

public interface IApplicationLifecycle {
    void registerActivityEventCallbacks(ActivityEventCallbacks callbacks);

    void unregisterActivityEventCallbacks(ActivityEventCallbacks callbacks);

    interface ActivityEventCallbacks {
        void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

        void onWindowFocusChanged(boolean hasFocus);

        boolean onBackPressed();
    }
}
