/*
 * Builds a persona from one parsed JSON map, turning each field into text with
 * NimbleIdentityPidInfo.asText, and stamps the read time so freshness can be checked later.
 */
package com.ea.nimble.identity.dataobject;

import java.util.HashMap;

/**
 * One persona of the user's account, from the pids/me/personas answer. It is considered stale an
 * hour after it was read.
 */
public class NimbleIdentityPersona {
    private final String displayName;
    private final String name;
    private final String namespaceName;
    private final long personaId;
    private final long readAt = System.currentTimeMillis();

    public NimbleIdentityPersona(HashMap<String, Object> persona) {
        displayName = NimbleIdentityPidInfo.asText(persona.get("displayName"));
        name = NimbleIdentityPidInfo.asText(persona.get("name"));
        namespaceName = NimbleIdentityPidInfo.asText(persona.get("namespaceName"));
        String id = NimbleIdentityPidInfo.asText(persona.get("personaId"));
        // A missing id gives 0; a Gson Double such as 1234.0 becomes "1234" and then 1234L, while
        // non-numeric text throws NumberFormatException.
        personaId = id == null ? 0 : Long.parseLong(id);
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getName() {
        return name;
    }

    public String getNamespaceName() {
        return namespaceName;
    }

    public long getPersonaId() {
        return personaId;
    }

    public boolean hasPersonaInfoExpired() {
        // Strictly greater, so exactly one hour after reading still counts as fresh.
        return System.currentTimeMillis() - readAt > NimbleIdentityPidInfo.INFO_LIFETIME_MILLIS;
    }
}
