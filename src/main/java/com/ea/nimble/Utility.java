/*
 * Sends broadcasts and registers or unregisters receivers through the application context of the
 * ApplicationEnvironment component. Each call does nothing when that component or its context is
 * missing. String extras are widened to Serializable values, so both send methods share one path.
 */
package com.ea.nimble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Broadcasts within the application, through its context.
 */
public class Utility {
    public static void sendBroadcast(String action, Map<String, String> extras) {
        // A null map stays null, so the broadcast carries no extras; otherwise the copy lets a
        // String map be used where Serializable values are required.
        sendBroadcastSerializable(action, extras == null ? null : new HashMap<String, Serializable>(extras));
    }

    public static void sendBroadcastSerializable(String action, Map<String, Serializable> extras) {
        Intent intent = new Intent(action);
        if (extras != null) {
            for (Map.Entry<String, Serializable> extra : extras.entrySet()) {
                intent.putExtra(extra.getKey(), extra.getValue());
            }
        }
        Context context = applicationContext();
        if (context != null) {
            context.sendBroadcast(intent);
        }
    }

    public static void registerReceiver(String action, BroadcastReceiver receiver) {
        Context context = applicationContext();
        // A null receiver is ignored rather than handed to the platform.
        if (context != null && receiver != null) {
            context.registerReceiver(receiver, new IntentFilter(action));
        }
    }

    public static void unregisterReceiver(BroadcastReceiver receiver) {
        Context context = applicationContext();
        if (context != null && receiver != null) {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is logged and swallowed, so callers may unregister without tracking state.
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                Log.Helper.LOGDS("Utility", "Receiver was not registered");
            }
        }
    }

    public static boolean validString(String value) {
        // Null and empty are both invalid; a string of spaces is valid.
        return value != null && value.length() > 0;
    }

    private static Context applicationContext() {
        ApplicationEnvironment environment = ApplicationEnvironment.getComponent();
        return environment == null ? null : environment.getApplicationContext();
    }
}
