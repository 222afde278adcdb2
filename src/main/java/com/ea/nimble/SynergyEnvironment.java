/*
 * Component that loads the shipped properties once at setup and answers lookups from them.
 * dataAvailable turns true and the broadcast goes out only when the load succeeds. Before setup,
 * or after a failed read, every settings getter returns null because the Properties are empty. The
 * device id is not a setting; it lives in persistence.
 */
package com.ea.nimble;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Server URLs, sell id and client credentials, read at setup from the settings file that ships
 * with the application (assets/nimble_settings.properties). Sends
 * nimble.environment.notification.startup_environment_data_changed once they are read.
 */
public class SynergyEnvironment extends Component implements ISynergyEnvironment {
    public static final String COMPONENT_ID = "com.ea.nimble.synergyenvironment";
    static final String SETTINGS_ASSET = "nimble_settings.properties";
    private static final String TAG = "SynergyEnvironment";
    private static final String EA_DEVICE_ID_KEY = "ea_device_id";

    private final Properties settings = new Properties();
    private volatile boolean dataAvailable = false;

    SynergyEnvironment() {
    }

    public static ISynergyEnvironment getComponent() {
        return (ISynergyEnvironment) Base.getComponent(COMPONENT_ID);
    }

    @Override
    public String getComponentId() {
        return COMPONENT_ID;
    }

    @Override
    public void setup() {
        // This relies on ApplicationEnvironment being registered first, as the start does.
        // Try-with-resources closes the asset stream.
        try (InputStream in = ApplicationEnvironment.getComponent().getApplicationContext().getAssets().open(SETTINGS_ASSET)) {
            settings.load(in);
            // The flag is set before the broadcast, so listeners that check isDataAvailable see
            // true.
            dataAvailable = true;
            Utility.sendBroadcast("nimble.environment.notification.startup_environment_data_changed", null);
        } catch (IOException e) {
            Log.Helper.LOGES(TAG, "Unable to read " + SETTINGS_ASSET + ": " + e);
        }
    }

    /**
     * Raw lookup, used by Base for nimble.configuration and by Log for log.threshold.
     */
    String getSetting(String key) {
        return settings.getProperty(key);
    }

    @Override
    public boolean isDataAvailable() {
        return dataAvailable;
    }

    @Override
    public String getServerUrlWithKey(String key) {
        return settings.getProperty(key);
    }

    @Override
    public String getNexusClientId() {
        return settings.getProperty("nexus.client_id");
    }

    @Override
    public String getNexusClientSecret() {
        return settings.getProperty("nexus.client_secret");
    }

    @Override
    public String getSellId() {
        return settings.getProperty("sell_id");
    }

    /**
     * Made on first use and kept in persistence, so it stays the same across starts.
     */
    @Override
    public String getEADeviceId() {
        // The device id is read from this component's own persistence file, named after
        // COMPONENT_ID.
        return PersistenceService.getPersistenceForNimbleComponent(COMPONENT_ID, Persistence.Storage.DOCUMENT).getOrMakeId(EA_DEVICE_ID_KEY);
    }
}
