/*
 * Read access to startup settings: server URLs by key, client credentials, the sell id and the
 * device id.
 */
package com.ea.nimble;

public interface ISynergyEnvironment {
    boolean isDataAvailable();

    String getServerUrlWithKey(String key);

    String getNexusClientId();

    String getNexusClientSecret();

    String getSellId();

    String getEADeviceId();
}
