/*
 * Builds a configuration from a fixed local bootstrap page plus an application loader URL and a
 * server endpoint URL chosen by environment. STAGE and INTEGRATION both map to the stable URLs and
 * LIVE to the live ones. CUSTOMIZED reads each URL from the default shared preferences and falls
 * back to the live one.
 */
package com.lansarix;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.Base;
import com.ea.nimble.NimbleConfiguration;
import com.lansarix.api.OriginConfiguration;

class OriginConfigurationFactory {
    private static final String DEFAULT_BOOTSTRAP_URL = "file:///android_asset/bootstrap.html";
    private static final String LIVE_APP_LOADER_URL = "https://oms.lansarix.com/loader/mobile/android/";
    private static final String QA_APP_LOADER_URL = "https://qa.oms.lansarix.com/loader/mobile/android/";
    private static final String INTEGRATION_APP_LOADER_URL = "https://int.oms.lansarix.com/loader/mobile/android/";
    private static final String STABLE_APP_LOADER_URL = "https://stable.oms.lansarix.com/loader/mobile/android/";
    private static final String LIVE_SERVER_ENDPOINT_URL = "https://oms.lansarix.com/api/";
    private static final String QA_SERVER_ENDPOINT_URL = "https://qa.oms.lansarix.com/api/";
    private static final String INTEGRATION_SERVER_ENDPOINT_URL = "https://int.oms.lansarix.com/api/";
    private static final String STABLE_SERVER_ENDPOINT_URL = "https://stable.oms.lansarix.com/api/";

    /**
     * Static factory only; the private constructor blocks instances.
     */
    private OriginConfigurationFactory() {
    }

    static OriginConfiguration createForNimbleConfiguration(final NimbleConfiguration nimbleConfiguration) {
        OriginConfiguration config = new OriginConfiguration();

        config.setBootstrapUrl(DEFAULT_BOOTSTRAP_URL);
        // Stays null if the configuration matches none of the listed cases, and null is then
        // stored in the config.
        String appLoaderUrl = null;
        switch (nimbleConfiguration) {
            case STAGE:
            case INTEGRATION: {
                appLoaderUrl = STABLE_APP_LOADER_URL;
                break;
            }
            case LIVE: {
                appLoaderUrl = LIVE_APP_LOADER_URL;
                break;
            }
            case CUSTOMIZED: {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ApplicationEnvironment.getComponent().getApplicationContext());
                // An unset key falls back to the live loader URL, so a customized setup with no
                // stored value behaves like LIVE for this URL.
                appLoaderUrl = preferences.getString("NimbleCustomizedOriginMSApplicationLoaderUrl", LIVE_APP_LOADER_URL);
                break;
            }
        }
        config.setApplicationLoaderUrl(appLoaderUrl);

        String serverEndpointUrl = null;
        // The endpoint is chosen from Base.getConfiguration() rather than from the
        // nimbleConfiguration argument, so each of the two URLs follows its own source.
        switch (Base.getConfiguration()) {
            case STAGE:
            case INTEGRATION: {
                serverEndpointUrl = STABLE_SERVER_ENDPOINT_URL;
                break;
            }
            case LIVE: {
                serverEndpointUrl = LIVE_SERVER_ENDPOINT_URL;
                break;
            }
            case CUSTOMIZED: {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ApplicationEnvironment.getComponent().getApplicationContext());
                // Same fallback rule: with no stored value the live endpoint is used.
                serverEndpointUrl = preferences.getString("NimbleCustomizedOriginMSServerEndpointUrl", LIVE_SERVER_ENDPOINT_URL);
                break;
            }
        }
        config.setServerEndpointUrl(serverEndpointUrl);

        return config;
    }
}
