package com.ea.nimble.identity.dataobject;

import java.util.HashMap;
import java.util.Map;

/**
 * The account (PID) of a logged-in user, read from the {"pid": {...}} answer of pids/me. It is
 * considered stale an hour after it was read.
 */
public class NimbleIdentityPidInfo {
    /**
     * One hour: 60 × 60 × 1000 = 3,600,000 ms.
     */
    static final long INFO_LIFETIME_MILLIS = 60 * 60 * 1000L;

    private final String pidId;
    private final String dob;
    private final String email;
    private final long readAt = System.currentTimeMillis();

    @SuppressWarnings("unchecked")
    public NimbleIdentityPidInfo(HashMap<String, Object> response) {
        Object pid = response.get("pid");
        // Accepts either the wrapped {"pid": {...}} answer or the fields at its top level.
        Map<String, Object> fields = pid instanceof Map ? (Map<String, Object>) pid : response;
        pidId = asText(fields.get("pidId"));
        dob = asText(fields.get("dob"));
        email = asText(fields.get("email"));
    }

    /**
     * Gson reads every JSON number as a Double; ids are whole numbers.
     */
    static String asText(Object value) {
        if (value instanceof Double) {
            // For example, 1.2345678901E10 becomes "12345678901". Any fraction is dropped, and
            // above 2^53 the Double may already have lost digits.
            return Long.toString(((Double) value).longValue());
        }
        return value == null ? null : value.toString();
    }

    public String getPidId() {
        return pidId;
    }

    public String getDob() {
        return dob;
    }

    public String getEmail() {
        return email;
    }

    public boolean hasPidInfoExpired() {
        return System.currentTimeMillis() - readAt > INFO_LIFETIME_MILLIS;
    }
}
