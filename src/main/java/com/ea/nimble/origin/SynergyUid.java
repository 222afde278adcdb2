package com.ea.nimble.origin;

/**
 * One Synergy id record for a device, with its timestamp and platform type returned as plain
 * strings.
 */
public interface SynergyUid
{


    /**
     * Returns the id provided by the Synergy system
     *
     * @return the Synergy id
     */
    public String getSynergyId();

    /**
     * Returns the timestamp
     *
     * @return the timestamp
     */
    public String getTimestamp();

    /**
     * Returns the platform type of the device
     *
     * @return the platform
     */
    public String getPlatformOsType();

}
