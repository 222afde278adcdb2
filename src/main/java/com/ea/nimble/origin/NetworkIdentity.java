package com.ea.nimble.origin;

import java.util.Map;

/**
 * A user identity on one network, keyed by its network and persona id. Every getter returns a
 * String or Map, so callers must expect null or empty values where a network lacks that field;
 * network specific extras come only through getNetworkSpecific.
 */
public interface NetworkIdentity
{

    /**
     * Returns the id provided by the Synergy system
     *
     * @return the Synergy id
     */
    public String getSynergyId();

    /**
     * Returns the network id of the user
     *
     * @return the network id
     */
    public String getNetworkId();

    /**
     * Returns the network of the user
     *
     * @return the network
     */
    public String getNetwork();

    /**
     * Returns the id of the user in that network
     *
     * @return user id on the network
     */
    public String getPersonaId();

    /**
     * Returns the display name of the user.
     *
     * @return display name of the user.
     */
    public String getDisplayName();

    /**
     *  Returns the first name of the user
     * @return the first name of the user
     */
    public String getFirstName();

    /**
     *  Returns the last name of the user
     * @return the last name of the user
     */
    public String getLastName();

    /**
     * Returns the preferred avatar size of the user
     * @return the preffered avatar size of the user.
     */
    public String getPreferredAvatarSize();

    /**
     * Returns the avatar urls of every size available for this user
     * @return the avatar urls of every size available for this user
     */
    public Map<String, String> getAvatarURLs();

    /**
     * Returns  Map of additional key-value attributes. The contents of the map depend on the network from which the user is obtained.
     * @return network dependent additional properties of the user
     */
    public Map<String, Object> getNetworkSpecific();
}
