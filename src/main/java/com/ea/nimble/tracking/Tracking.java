/*
 * Reads the tracking URL on every call, wraps the event with the device time, serializes it with
 * Gson and posts it through the Network component without waiting. Failures never reach the
 * caller; they are only logged.
 */
package com.ea.nimble.tracking;

import com.ea.nimble.Base;
import com.ea.nimble.Component;
import com.ea.nimble.HttpRequest;
import com.ea.nimble.IHttpRequest;
import com.ea.nimble.Log;
import com.ea.nimble.Network;
import com.ea.nimble.NetworkConnectionCallback;
import com.ea.nimble.NetworkConnectionHandle;
import com.ea.nimble.SynergyEnvironment;
import com.ea.nimble.Utility;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends each event (its type, parameters and time) as JSON to the tracking URL of the settings
 * ("tracking.url").
 */
public class Tracking extends Component implements ITracking {
    public static final String COMPONENT_ID = "com.ea.nimble.tracking";
    private static final String TAG = "Tracking";

    /**
     * Returns whatever Base holds under COMPONENT_ID; the cast fails if a different kind of
     * component is registered there.
     */
    public static ITracking getComponent() {
        return (ITracking) Base.getComponent(COMPONENT_ID);
    }

    @Override
    public String getComponentId() {
        return COMPONENT_ID;
    }

    @Override
    public void logEvent(final String eventType, Map<String, String> parameters) {
        // Not cached, so a settings change applies to the next event.
        String trackingUrl = SynergyEnvironment.getComponent().getServerUrlWithKey("tracking.url");
        if (!Utility.validString(trackingUrl)) {
            Log.Helper.LOGES(TAG, "No tracking URL - event " + eventType + " dropped");
            return;
        }
        HashMap<String, Object> event = new HashMap<String, Object>();
        event.put("eventType", eventType);
        event.put("parameters", parameters);
        // Milliseconds since the epoch, taken when the event is logged rather than when it is
        // sent.
        event.put("timestamp", System.currentTimeMillis());
        try {
            HttpRequest request = new HttpRequest(new URL(trackingUrl));
            request.method = IHttpRequest.Method.POST;
            request.headers.put("Content-Type", "application/json");
            request.data = new ByteArrayOutputStream();
            request.data.write(new Gson().toJson(event).getBytes("UTF-8"));
            Network.getComponent().sendRequest(request, new NetworkConnectionCallback() {
                @Override
                public void callback(NetworkConnectionHandle connectionHandle) {
                    // Runs once the request completes; a transport error or any status of 400 or
                    // above is logged, and everything else passes silently.
                    if (connectionHandle.getResponse().getError() != null || connectionHandle.getResponse().getStatusCode() >= 400) {
                        Log.Helper.LOGES(TAG, "Event " + eventType + " was not accepted");
                    }
                }
            });
        } catch (IOException e) {
            // Covers a malformed URL and write failures; the event is dropped.
            Log.Helper.LOGES(TAG, "Unable to send event " + eventType + ": " + e);
        }
    }
}
