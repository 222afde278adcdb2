/*
 * Component that maps each authenticator id to the Synergy id it logged in with, held in memory
 * only, and hands out a persisted anonymous id. Login and logout report bad input by returning an
 * error, and return null on success instead of throwing.
 */
package com.ea.nimble;

import java.util.HashMap;

/**
 * The Synergy ids that authenticators have logged in with, and the device's anonymous Synergy id
 * (made on first use and kept in persistence).
 */
public class SynergyIdManager extends Component {
    public static final String COMPONENT_ID = "com.ea.nimble.synergyidmanager";
    private static final String ANONYMOUS_SYNERGY_ID_KEY = "anonymous_synergy_id";

    private final HashMap<String, String> synergyIds = new HashMap<String, String>();

    SynergyIdManager() {
    }

    public static SynergyIdManager getComponent() {
        return (SynergyIdManager) Base.getComponent(COMPONENT_ID);
    }

    @Override
    public String getComponentId() {
        return COMPONENT_ID;
    }

    public synchronized SynergyIdManagerError login(String synergyId, String authenticatorId) {
        if (!Utility.validString(synergyId) || !Utility.validString(authenticatorId)) {
            return new SynergyIdManagerError(SynergyIdManagerError.INVALID_ARGUMENT,
                    "Login needs a Synergy id and an authenticator id");
        }
        // A second login from the same authenticator replaces its earlier Synergy id.
        synergyIds.put(authenticatorId, synergyId);
        return null;
    }

    public synchronized SynergyIdManagerError logout(String authenticatorId) {
        if (!Utility.validString(authenticatorId)) {
            return new SynergyIdManagerError(SynergyIdManagerError.INVALID_ARGUMENT, "Logout needs an authenticator id");
        }
        // Logging out an authenticator that has no entry still returns null.
        synergyIds.remove(authenticatorId);
        return null;
    }

    public String getAnonymousSynergyId() {
        // The same id comes back across starts, because it is made once and then read back from
        // this component's file.
        return PersistenceService.getPersistenceForNimbleComponent(COMPONENT_ID, Persistence.Storage.DOCUMENT).getOrMakeId(ANONYMOUS_SYNERGY_ID_KEY);
    }
}
