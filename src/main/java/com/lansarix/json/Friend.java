/*
 * Holds a friend's display name, avatar URL, whether they played the current game, the last game
 * played, their network identities and Synergy ids. Values are set once in the public constructor
 * and read through getters; both lists are stored and returned as given, without copying.
 */
package com.lansarix.json;

import java.util.List;

public class Friend implements com.ea.nimble.origin.Friend{

	private String displayName;	
	private String avatarUrl;
	/**
	 * Boxed, so it may be null as well as true or false.
	 */
	private Boolean playedCurrentGame;
	private String lastGamePlayed;
	private List<NetworkIdentity> networkIdentities;
	private List<SynergyUid> synergyUidList;
	
	/**
	 * Private no-argument constructor, so code outside this class cannot create an empty Friend
	 * with it.
	 */
	private Friend() {}
	
	public Friend(final String displayName, final String avatarUrl, final Boolean playedCurrentGame
			, final String lastGamePlayed, final List<NetworkIdentity> networkIdentities, final List<SynergyUid> synergyUidList) {
		this.displayName = displayName;
		this.avatarUrl = avatarUrl;		
		this.playedCurrentGame = playedCurrentGame;
		this.lastGamePlayed = lastGamePlayed;
		this.networkIdentities = networkIdentities;	
		this.synergyUidList = synergyUidList;
	}
	

	public String getDisplayName() {
		return this.displayName;
	}

	public String getAvatarUrl() {
		return this.avatarUrl;
	}
	public Boolean getPlayedCurrentGame() {
		return this.playedCurrentGame;
	}
	public String getLastGamePlayed() {
		return this.lastGamePlayed;
	}
	public List<NetworkIdentity> getNetworkIdentities() {
		return this.networkIdentities;
	}
	public List<SynergyUid> getSynergyUidList() {
		return this.synergyUidList;
	}

	/**
	 * Lists every field, nesting the text of each network identity and Synergy id in the lists.
	 */
	@Override
	public String toString() {
		return "Friend [displayName=" + displayName + ", avatarUrl=" + avatarUrl + ", playedCurrentGame=" + playedCurrentGame + ", lastGamePlayed="
				+ lastGamePlayed + ", networkIdentities=" + networkIdentities + ", synergyUidList=" + synergyUidList + "]";
	}

}
