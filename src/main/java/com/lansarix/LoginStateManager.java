/*
 * Keeps per-identity-type login data (AuthenticateData keyed by strings such as "origin" or
 * "facebook") in an in-memory cache and applies batches of requested changes to it. Reads go
 * through getCachedData, which hides facebook data whenever the library has no Facebook bridge,
 * and getCachedTypes adds or removes that type to match. storeLoginState picks a mode for each
 * entry and routes it to delete, logout, store or update. Each successful change updates the cache
 * first and then persistent storage, through a subclass hook. Outcomes collect in a
 * StateChangeFailureRecord, whose local flag lets one entry's validation failures block only that
 * entry's write.
 */
package com.lansarix;

import com.lansarix.json.AuthenticateData;
import com.lansarix.json.LoginStateChangeData;
import com.lansarix.json.LoginStateChangeRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public abstract class LoginStateManager {

    protected final OriginLibrary originLibrary;
    /**
     * Keyed by identity type, where a missing key means no data; readers and storeLoginState share
     * it, and the default constructor makes it a ConcurrentHashMap.
     */
    protected final Map<String, AuthenticateData> internalCache;

    protected final Logger logger;

    public static final String ORIGIN_TYPE = "origin";
    public static final String FACEBOOK_TYPE = "facebook";

    /**
     * Package-private so callers in this package can supply their own cache map; the logger is
     * created from the library's factory under the given tag.
     */
    LoginStateManager(final OriginLibrary originLibrary, final String loggerTag, final Map<String, AuthenticateData> internalCache) {
        this.originLibrary = originLibrary;
        this.logger = originLibrary.getLoggerFactory().createLogger(loggerTag);
        this.internalCache = internalCache;
    }

    protected LoginStateManager(final OriginLibrary originLibrary, final String loggerTag) {
        this(originLibrary, loggerTag, new ConcurrentHashMap<String, AuthenticateData>());
    }

    /**
     * Get the identity types that have data cached.
     * The facebook type is added when Facebook is enabled and removed when it is disabled.
     */
    public Set<String> getCachedTypes() {
        // A copy of the keys, so adding or removing facebook below never touches the cache itself.
        Set<String> types = new HashSet<String>(internalCache.keySet());
        // facebook is reported whenever the bridge exists, even with no cached entry, and
        // getCachedData then returns null for it.
        if (originLibrary.getFacebookBridge() != null) {
            types.add(FACEBOOK_TYPE);
        } else {
            types.remove(FACEBOOK_TYPE);
        }

        return types;
    }

    /**
     * Retrieve the cached data for an identity type.
     * Will return null if Facebook is disabled and it requests the data for that
     * type.
     */
    public AuthenticateData getCachedData(final String type) {
        AuthenticateData data = internalCache.get(type);

        // Facebook data stays in the cache while the bridge is absent and is only masked here, so
        // it shows again once a bridge is present.
        if (FACEBOOK_TYPE.equals(type)) {
            if (originLibrary.getFacebookBridge() == null) {
                data = null;
                logger.debug("getCachedData: " + FACEBOOK_TYPE + " disabled - data not to be returned");
            } else if (data == null) {
                logger.debug("getCachedData: " + FACEBOOK_TYPE + " enabled - data not to be returned");
            }
        }

        logger.debug("getCachedData: loading '" + type + "' credentials - " + (data == null ? "none found" : "successfully retrieved"));

        return data;
    }

    /**
     * Builds a fresh map from getCachedTypes and getCachedData, so the facebook rules apply: with
     * a bridge present and no cached facebook entry, the map holds facebook mapped to null.
     */
    public Map<String, AuthenticateData> getCachedLoginDetails() {
        Map<String, AuthenticateData> allData = new HashMap<String, AuthenticateData>();

        for (final String type : getCachedTypes()) {
            allData.put(type, getCachedData(type));
        }

        return allData;
    }

    /**
     * Null means removal, so the cache never stores a null value for a key.
     */
    protected void setCachedData(final String type, final AuthenticateData data) {

        if (data == null) {
            logger.debug("setCachedData: removing '" + type + "' credentials");
            internalCache.remove(type);
        } else {
            logger.debug("setCachedData: storing '" + type + "' credentials");
            internalCache.put(type, data);
        }
    }

    protected abstract boolean readFromPersistantStorage(String type);

    protected abstract void readAllFromPersistantStorage();

    /**
     * Each call comes right after setCachedData for the same type, so the cache already holds the
     * new value, or no entry, when it runs.
     */
    protected abstract boolean writeToPersistantStorage(String type);

    /**
     * Applies each requested login state change and records which types succeeded or failed.
     *
     * @param request map of identity type to the requested change
     */

    StateChangeFailureRecord storeLoginState(LoginStateChangeRequest request) {
        // One record serves the whole batch, and types appear in it in the request's iteration
        // order.
        StateChangeFailureRecord failuresRecord = new StateChangeFailureRecord();

        for (Map.Entry<String, LoginStateChangeData> entry : request.entrySet()) {
            final String type = entry.getKey();
            final AuthenticateData changeData = entry.getValue();
            String mode = changeData == null ? null : entry.getValue().getStorageMode();

            // With no mode given it is inferred: a null entry, or one with no access token, expiry
            // date or user, becomes delete, while an entry holding only a token becomes update.
            if (mode == null || mode.length() == 0) {
                if (isEmpty(changeData)) {
                    mode = "delete";
                } else {
                    mode = "update";
                }
            } else {
                // Lower-casing lets "Store" or "STORE" match the names compared below.
                mode = mode.toLowerCase();
            }

            if ("delete".equals(mode)) {
                //delete will always work
                delete(failuresRecord, type);
            } else if ("logout".equals(mode)) {
                //logout will always work
                logout(failuresRecord, type);
            } else if ("store".equals(mode)) {
                //basic store
                store(failuresRecord, type, changeData);
            } else if ("update".equals(mode)) {
                //cautious update
                update(failuresRecord, type, changeData);
            } else {
                // An unknown mode marks only this type as failed, and later entries still run.
                failuresRecord.recordFailure(type, "unknown mode '" + mode + "'");
                logger.warn("unknown mode '" + mode + "' attempted to be applied to '" + type + "' - ignoring");
            }
        }

        return failuresRecord;
    }

    /**
     * A convenience method for detecting if a particular AuthenticationData object has no state data in it.
     *
     * @param authData object to test
     * @return true if the object is null or has no access token, expiry date or user
     */
    private boolean isEmpty(final AuthenticateData authData) {
        return authData == null || (authData.getAccessToken() == null && authData.getExpiryDate() == null && authData.getUser() == null);
    }

    /**
     * Always records success, even if nothing was cached for the type.
     */
    void delete(StateChangeFailureRecord failuresRecord, final String type) {
        setCachedData(type, null);
        writeToPersistantStorage(type);

        failuresRecord.recordSuccess(type, "delete");
    }

    /**
     * The cache key uses type as given, but the Facebook check ignores case, so "Facebook" clears
     * that exact key and still logs out of the bridge.
     */
    void logout(StateChangeFailureRecord failuresRecord, final String type) {
        setCachedData(type, null);
        writeToPersistantStorage(type);

        if (FACEBOOK_TYPE.equals(type.toLowerCase())) {
            final FacebookBridge fbBridge = originLibrary.getFacebookBridge();
            if (fbBridge != null) {
                fbBridge.logout();
            } else {
                logger.warn("Attempt to logout of Facebook failed as Facebook not enabled");
            }
        } else {
            //nothing else we can do
            logger.warn("Request to log out of '" + type + "' received, but do not know how to handle it");
        }

        // Success is recorded even when the bridge is missing or the type has no logout action;
        // only a warning is logged.
        failuresRecord.recordSuccess(type, "logout");
    }

    /**
     * store passes no existing data, so fields left null in updateData are dropped rather than
     * kept from the cache.
     */
    void store(StateChangeFailureRecord failuresRecord, final String type, final AuthenticateData updateData) {
        update(failuresRecord, type, updateData, null, "store");
    }

    void update(StateChangeFailureRecord failuresRecord, final String type, final AuthenticateData updateData) {
        // The cache itself, not getCachedData: facebook data hidden while the bridge is absent is
        // still kept by the update.
        update(failuresRecord, type, updateData, internalCache.get(type), "update");
    }

    /**
     * Validates updateData, merges it over existingData and writes the result only if this call
     * recorded no failure. Null fields in updateData keep the existing values, and empty strings
     * are rejected. If updateData is null, existingData is written back unchanged, which for store
     * removes the entry.
     */
    private void update(StateChangeFailureRecord failuresRecord, final String type, final AuthenticateData updateData, AuthenticateData existingData, String modeName) {
        AuthenticateData data = existingData;

        // The flag is per entry: without this reset, a failure from an earlier type in the batch
        // would block this write.
        failuresRecord.resetLocalFailure();

        if (updateData != null) {

            String accessToken = updateData.getAccessToken();
            // Each empty-string check records a failure and carries on, so all bad fields are
            // reported together.
            if (accessToken != null && accessToken.length() == 0) {
                failuresRecord.recordFailure(type, "access token : zero length invalid");
            }

            // The expiry date and the two maps get no emptiness check.
            Object expiryDate = updateData.getExpiryDate();

            String network = updateData.getNetwork();
            if (network != null && network.length() == 0) {
                failuresRecord.recordFailure(type, "network : zero length invalid");
            }


            String networkId = updateData.getNetworkId();
            if (networkId != null && networkId.length() == 0) {
                failuresRecord.recordFailure(type, "networkId : zero length invalid");
            }

            String personaId = updateData.getPersonaId();
            if (personaId != null && personaId.length() == 0) {
                failuresRecord.recordFailure(type, "personaId : zero length invalid");
            }

            String displayName = updateData.getDisplayName();
            if (displayName != null && displayName.length() == 0) {
                failuresRecord.recordFailure(type, "displayName : zero length invalid");
            }

            String firstName = updateData.getFirstName();
            if (firstName != null && firstName.length() == 0) {
                failuresRecord.recordFailure(type, "firstName : zero length invalid");
            }

            String lastName = updateData.getLastName();
            if (lastName != null && lastName.length() == 0) {
                failuresRecord.recordFailure(type, "lastName : zero length invalid");
            }

            String preferredAvatarSize = updateData.getPreferredAvatarSize();
            if (preferredAvatarSize != null && preferredAvatarSize.length() == 0) {
                failuresRecord.recordFailure(type, "preferredAvatarSize : zero length invalid");
            }

            String synergyId = updateData.getSynergyId();
            if (synergyId != null && synergyId.length() == 0) {
                failuresRecord.recordFailure(type, "synergyId : zero length invalid");
            }

            Map<String, String> avatarUrls = updateData.getAvatarURLs();

            Map<String, Object> networkSpecific = updateData.getNetworkSpecific();

            // Only update supplies existingData. For example, an existing token "t1" and a request
            // with a null token keeps "t1", while a new token replaces it.
            if (data != null) {

                if (accessToken == null) {
                    accessToken = data.getAccessToken();
                }

                if (expiryDate == null) {
                    expiryDate = data.getExpiryDate();
                }

                if (network == null) {
                    network = data.getNetwork();
                }

                if (networkId == null) {
                    networkId = data.getNetworkId();
                }

                if (personaId == null) {
                    personaId = data.getPersonaId();
                }

                if (displayName == null) {
                    displayName = data.getDisplayName();
                }

                if (firstName == null) {
                    firstName = data.getFirstName();
                }

                if (lastName == null) {
                    lastName = data.getLastName();
                }

                if (preferredAvatarSize == null) {
                    preferredAvatarSize = data.getPreferredAvatarSize();
                }

                if (synergyId == null) {
                    synergyId = data.getSynergyId();
                }

                // Maps merge key by key on a copy, with new entries winning: existing {small: a,
                // large: b} plus {large: c} gives {small: a, large: c}. With no existing map, the
                // new map is used as is, even if it is null.
                if (data.getAvatarURLs() != null) {
                    Map<String, String> avatarURLs = new HashMap<String, String>(data.getAvatarURLs());
                    if (avatarUrls != null) {
                        avatarURLs.putAll(avatarUrls);
                    }

                    avatarUrls = avatarURLs;
                }

                if (data.getNetworkSpecific() != null) {
                    Map<String, Object> networkSpecifics = new HashMap<String, Object>(data.getNetworkSpecific());
                    if (networkSpecific != null) {
                        networkSpecifics.putAll(networkSpecific);
                    }

                    networkSpecific = networkSpecifics;
                }
            }

            data = new AuthenticateData(accessToken, expiryDate, network, networkId, personaId,
                    displayName, firstName, lastName, preferredAvatarSize, synergyId, avatarUrls,
                    networkSpecific);
        }

        // A validation failure leaves cache and storage untouched and records no success for this
        // type.
        if (failuresRecord.isSuccessfulLocally()) {
            logger.debug(">>> write : " + data);
            setCachedData(type, data);
            writeToPersistantStorage(type);
            failuresRecord.recordSuccess(type, modeName);
        }
    }

    /**
     * Collects per-type outcomes for one batch. Its linked collections keep the order in which
     * types were recorded, and a type may not be both successful and failed.
     */
    public static class StateChangeFailureRecord {
        private final Map<String, String> successfulTypes;
        private final Set<String> failedTypes;
        private final Map<String, List<String>> reasons;

        /**
         * Set by any failure since the last resetLocalFailure; update reads it to decide whether
         * to write.
         */
        private boolean localFailure;

        public StateChangeFailureRecord() {
            this.successfulTypes = new LinkedHashMap<String, String>();
            this.failedTypes = new LinkedHashSet<String>();
            this.reasons = new LinkedHashMap<String, List<String>>();
        }

        /**
         * True when no type failed, which includes an empty request.
         */
        public boolean isSuccessful() {
            return failedTypes.isEmpty();
        }

        /**
         * A read-only view mapping each type to its mode name, so it also shows successes recorded
         * later.
         */
        public Map<String, String> getSuccessfullyChanges() {
            return Collections.unmodifiableMap(successfulTypes);
        }

        /**
         * Returns a copy, so callers cannot change the failed set.
         */
        public List<String> getFailedTypes() {
            return new ArrayList<String>(failedTypes);
        }

        public Map<String, List<String>> getReasons() {
            return Collections.unmodifiableMap(reasons);
        }

        /**
         * Appends to the type's reason list, creating it on the first failure, and marks the type
         * failed for the rest of the batch.
         */
        void recordFailure(String type, String reason) {
            failedTypes.add(type);
            List<String> reasonList = reasons.get(type);
            if (reasonList == null) {
                reasonList = new ArrayList<String>();
                reasons.put(type, reasonList);
            }

            reasonList.add(reason);

            localFailure = true;
        }

        void recordSuccess(String type, String mode) {
            // Keeps a type from ending up in both sets: a success for a type that already failed
            // throws.
            if (failedTypes.contains(type)) {
                throw new IllegalStateException("Cannot succeed and fail (type='" + type + "'), reason(s) for failure: " + reasons.get(type));
            }

            successfulTypes.put(type, mode);
        }

        void resetLocalFailure() {
            localFailure = false;
        }

        boolean isSuccessfulLocally() {
            return !localFailure;
        }
    }
}
