package com.lansarix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.lansarix.json.AuthenticateData;

/**
 * This class scans a "bundle" stored under a "SharedPreferences" within Android.
 */
public class BundleLoginStateManager extends LoginStateManager {

    private static final String LOGGER_TAG = "Origin_BLSM";

    /** Name used to store all the login data in the data store. */
    private static final String DATA_STORE_NAME = "origin_login_data_store";

    /** Prefix used to make the names of the actual Bundle key names. */
    private static final String ORIGIN_LOGIN_TYPE_PREFIX = "origin_login_type_";

    /**
     * Cached so the type can be cut from a stored key without recomputing the prefix length.
     */
    private static final int ORIGIN_LOGIN_TYPE_PREFIX_LENGTH = ORIGIN_LOGIN_TYPE_PREFIX.length();

    /** Storage for login data, e.g. login tokens, as JSON strings. */
    private final SharedPreferences dataStore;

    /** JSON marshalling. */
    private final JsonWrapper jsonWrapper;

    /**
     * Construct an Origin Login State Manager using the given Origin Library to provide things
     * such as context and callback invocation.
     * 
     * @param originLibrary Origin Library used for access other services.
     */
    public BundleLoginStateManager(final OriginLibrary originLibrary) {
        super(originLibrary, LOGGER_TAG);

        dataStore = originLibrary.getContext().getSharedPreferences(DATA_STORE_NAME, Context.MODE_PRIVATE);

        jsonWrapper = originLibrary.getJsonWrapper();

        // Runs during construction, so the cache is already filled before any caller uses this
        // manager.
        readAllFromPersistantStorage();
    }

    @Override
    protected void readAllFromPersistantStorage() {
        logger.debug("readAllFromPersistantStorage: attempting to read from bundle all credentials");
        for (final String key : dataStore.getAll().keySet()) {
            // Skips preference keys written by other code into the same store.
            if (isABundleName(key)) {
                final String type = getTypeFromBundleName(key);
                readFromPersistantStorage(type);
            }
        }
    }

    @Override
    protected boolean readFromPersistantStorage(final String type) {
        AuthenticateData data;

        final String jsonData = dataStore.getString(getBundleName(type), null);

        try {
            logger.debug("readFromPersistantStorage: attempting to read from bundle credentials for type '" + type + "'");
            // A missing key caches null for the type. Unparsable JSON leaves the cache unchanged
            // and returns false.
            data = (jsonData != null) ? jsonWrapper.fromJson(jsonData, AuthenticateData.class) : null;
            setCachedData(type, data);
            return true;
        } catch (Exception e) {
            logger.error("Could not load data for type '" + type + "', used delete to remove", e);
            return false;
        }
    }

    @Override
    protected boolean writeToPersistantStorage(final String type) {

        // The cache itself: facebook data hidden while the bridge is absent is still stored.
        final AuthenticateData data = internalCache.get(type);

        logger.debug("writeToPersistantStorage: attempting to write to bundle credentials for type '" + type + "'");
        logger.trace("writeToPersistantStorage:\t\t=> " + data);

        final Editor editor = dataStore.edit();

        // A null cached value deletes the stored entry rather than writing "null".
        if (data == null) {
            editor.remove(getBundleName(type));
        } else {
            try {
                final String jsonData = jsonWrapper.toJson(data);
                logger.trace("writeToPersistantStorage:\t\t=> JSON:" + jsonData);
                editor.putString(getBundleName(type), jsonData);
            } catch (Exception e) {
                logger.error("Could not save data for type '" + type + "'", e);
                // When serialising fails, nothing is committed, so the previously stored value
                // stays.
                return false;
            }
        }
        // commit is synchronous and reports success, which lets the result be returned to callers.
        boolean committed = editor.commit();
        if (!committed) {
            logger.warn("writeToPersistantStorage: failed to commit credentials for type '" + type + "'");
        } else {
            logger.debug("writeToPersistantStorage: data written (re-read): " + dataStore.getString(getBundleName(type), "null"));
        }
        return committed;
    }

    private String getBundleName(final String type) {
        return ORIGIN_LOGIN_TYPE_PREFIX + type;
    }

    private String getTypeFromBundleName(final String bundleName) {
        // Only valid for keys that passed isABundleName. For example, "origin_login_type_facebook"
        // gives "facebook".
        return bundleName.substring(ORIGIN_LOGIN_TYPE_PREFIX_LENGTH);
    }

    private boolean isABundleName(final String key) {
        return key.startsWith(ORIGIN_LOGIN_TYPE_PREFIX);
    }
}
