/*
 * Resolves identity settings for the authenticators from two sources. The client id and secret
 * come from the Synergy environment and fall back to application manifest meta-data when that
 * value is null or empty. The redirect URI and the anonymous auto-login flag come only from
 * meta-data. Each call repeats the lookup through the current activity's PackageManager. Failures
 * such as a missing activity or an absent meta-data bundle are caught, printed and replaced by the
 * fallback value.
 */
package com.ea.nimble.identity.authenticator;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.SynergyEnvironment;

class NimbleIdentityConfig {
    private static final String META_DATA_TAG_CLIENT_ID = "com.ea.nimble.identity.client_id";
    private static final String META_DATA_TAG_CLIENT_SECRET = "com.ea.nimble.identity.client_secret";
    private static final String META_DATA_TAG_REDIRECT_URI = "com.ea.nimble.identity.redirect_uri";
    private static final String META_DATA_TAG_AUTO_ANONYMOUS_LOGIN = "com.ea.nimble.identity.auto_anon_login";

    public static String getClientId() {
        String clientId = SynergyEnvironment.getComponent().getNexusClientId();

        // Example: if Synergy returns an empty id and meta-data holds xyz, the result is xyz; if
        // meta-data has no value, the Synergy value, null or empty, is returned unchanged.
        if (clientId == null || clientId.length() <= 0) {
            try {
                PackageManager packageManager = ApplicationEnvironment.getCurrentActivity().getPackageManager();
                ApplicationInfo appInfo = packageManager.getApplicationInfo(ApplicationEnvironment.getCurrentActivity().getPackageName(), PackageManager.GET_META_DATA);
                String metaDataValue = appInfo.metaData.getString(META_DATA_TAG_CLIENT_ID);

                if (metaDataValue != null && metaDataValue.length() > 0) {
                    clientId = metaDataValue;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return clientId;
    }

    public static String getClientSecret() {
        String clientSecret = SynergyEnvironment.getComponent().getNexusClientSecret();

        // Same fallback rule as getClientId, using the client secret meta-data key.
        if (clientSecret == null || clientSecret.length() <= 0) {

            try {
                PackageManager packageManager = ApplicationEnvironment.getCurrentActivity().getPackageManager();
                ApplicationInfo appInfo = packageManager.getApplicationInfo(ApplicationEnvironment.getCurrentActivity().getPackageName(), PackageManager.GET_META_DATA);
                String metaDataValue = appInfo.metaData.getString(META_DATA_TAG_CLIENT_SECRET);

                if (metaDataValue != null && metaDataValue.length() > 0) {
                    clientSecret = metaDataValue;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return clientSecret;
    }

    /**
     * Unlike the client id and secret, Synergy is not consulted; the default nucleus:rest is kept
     * unless meta-data holds a non-empty value, so the result is never null or empty.
     */
    public static String getRedirectUri() {
        // Default redirect
        String redirectUri = "nucleus:rest";

            try {
                PackageManager packageManager = ApplicationEnvironment.getCurrentActivity().getPackageManager();
                ApplicationInfo appInfo = packageManager.getApplicationInfo(ApplicationEnvironment.getCurrentActivity().getPackageName(), PackageManager.GET_META_DATA);
                String metaDataValue = appInfo.metaData.getString(META_DATA_TAG_REDIRECT_URI);

                if (metaDataValue != null && metaDataValue.length() > 0) {
                    redirectUri = metaDataValue;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        return redirectUri;
    }

    /**
     * Bundle.getBoolean returns false for a missing key, so auto-login stays off unless the
     * manifest sets it to true; any lookup exception also yields false.
     */
    public static boolean allowAnonymousAutoLogin() {
        boolean allowAnonymousAutoLogin = false;

        try {
            PackageManager packageManager = ApplicationEnvironment.getCurrentActivity().getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(ApplicationEnvironment.getCurrentActivity().getPackageName(), PackageManager.GET_META_DATA);
            boolean metaDataValue = appInfo.metaData.getBoolean(META_DATA_TAG_AUTO_ANONYMOUS_LOGIN);

            allowAnonymousAutoLogin = metaDataValue;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return allowAnonymousAutoLogin;
    }
}
