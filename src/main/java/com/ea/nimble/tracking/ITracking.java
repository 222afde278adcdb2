/*
 * Contract for sending a named event with string parameters.
 */
package com.ea.nimble.tracking;

import java.util.Map;

public interface ITracking {
    void logEvent(String eventType, Map<String, String> parameters);
}
