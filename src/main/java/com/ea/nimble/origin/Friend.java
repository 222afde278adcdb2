package com.ea.nimble.origin;

import java.util.List;

/**
 * Retrieves all the information about a friend
 */
public interface Friend
{
    /**
     * returns the list of network identities
     *
     * @return list of network identities
     */
    List<com.lansarix.json.NetworkIdentity> getNetworkIdentities();

    /**
     * returns the list of Synergy uid's
     *
     * @return list of synergy uid's
     */
    List<com.lansarix.json.SynergyUid> getSynergyUidList();

    /**
     * returns the last game played by this friend
     *
     * @return lastgame played
     */
    String getLastGamePlayed();
    
    /**
     * returns if the current game has been played by this friend
     *
     * @return has the current game been played
     */
    Boolean getPlayedCurrentGame();

    /**
     * returns the display name for this friend
     *
     * @return display name of friend
     */
    String getDisplayName();

    /**
     * returns the avatar url for this friend
     *
     * @return avatar url of friend
     */
    String getAvatarUrl();

}
