/*
 * Describes a user's identity on one network: network name and id, persona, names, preferred
 * avatar size, Synergy id, avatar URLs keyed by size and a map of network-specific values. Fields
 * are set by the constructors and then only read through the getters, which return the stored maps
 * directly. AuthenticateData and its subclasses build on the copy constructor to carry identity
 * fields across.
 */
package com.lansarix.json;

import java.util.HashMap;
import java.util.Map;

public class NetworkIdentity implements com.ea.nimble.origin.NetworkIdentity {

	private String network;
	private String networkId;
	private String personaId;
	private String displayName;
	private String firstName;
	private String lastName;
	private String preferredAvatarSize;
	private String synergyId;
	private Map<String, String> avatarURLs;
	private Map<String, Object> networkSpecific;

	/**
	 * Package-private no-argument constructor leaving all fields null, for use within this
	 * package.
	 */
	NetworkIdentity() {

	}

	/**
	 * Shorthand that sets only network, id and persona, leaving names, avatar details, Synergy id
	 * and both maps null.
	 */
	protected NetworkIdentity(final String network, final String identifier, final String personaId) {
		this(network, identifier, personaId, null, null, null, null, null, null, null);
	}

	/**
	 * Copies every field from the source and gives both maps new HashMap copies, so later changes
	 * to the source's maps do not reach this instance, though the map values themselves are
	 * shared. A null source leaves every field null.
	 */
	protected NetworkIdentity(final NetworkIdentity networkIdentity) {
		if (networkIdentity != null) {
			this.network = networkIdentity.network;
			this.networkId = networkIdentity.networkId;
			this.personaId = networkIdentity.personaId;
			this.displayName = networkIdentity.displayName;
			this.firstName = networkIdentity.firstName;
			this.lastName = networkIdentity.lastName;
			this.preferredAvatarSize = networkIdentity.preferredAvatarSize;
			this.synergyId = networkIdentity.synergyId;
			this.avatarURLs = networkIdentity.avatarURLs == null ? null : new HashMap<String, String>(networkIdentity.avatarURLs);
			this.networkSpecific = networkIdentity.networkSpecific == null ? null : new HashMap<String, Object>(networkIdentity.networkSpecific);
		}
	}

	/**
	 * Stores both maps by reference, unlike the copy constructor, so later changes made by the
	 * caller show through the getters.
	 */
	public NetworkIdentity(final String network, final String networkId, final String personaId, final String displayName, final String firstName,
			final String lastName, final String preferredAvatarSize, final String synergyId, final Map<String, String> avatarURLs,
			final Map<String, Object> networkSpecific) {
		super();
		this.network = network;
		this.networkId = networkId;
		this.personaId = personaId;
		this.displayName = displayName;
		this.firstName = firstName;
		this.lastName = lastName;
		this.preferredAvatarSize = preferredAvatarSize;
		this.synergyId = synergyId;
		this.avatarURLs = avatarURLs;
		this.networkSpecific = networkSpecific;
	}

	@Override
	public String getNetwork() {
		return network;
	}

	@Override
	public String getNetworkId() {
		return networkId;
	}

	@Override
	public String getPersonaId() {
		return personaId;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public String getFirstName() {
		return firstName;
	}

	@Override
	public String getLastName() {
		return lastName;
	}

	@Override
	public String getPreferredAvatarSize() {
		return preferredAvatarSize;
	}

	@Override
	public String getSynergyId() {
		return synergyId;
	}

	@Override
	public Map<String, String> getAvatarURLs() {
		return avatarURLs;
	}

	@Override
	public Map<String, Object> getNetworkSpecific() {
		return networkSpecific;
	}

	@Override
	public String toString() {
		return "NetworkIdentity [network=" + network + ", networkId=" + networkId + ", personaId=" + personaId + ", displayName=" + displayName
				+ ", firstName=" + firstName + ", lastName=" + lastName + ", preferredAvatarSize=" + preferredAvatarSize + ", avatarURLs=" + avatarURLs
				+ ", networkSpecific=" + networkSpecific + "]";
	}
}
