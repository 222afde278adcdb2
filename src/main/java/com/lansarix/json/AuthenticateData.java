/*
 * Extends a network identity with an access token and an expiry value, and can be duplicated or
 * turned into a User built from the identity fields. Subclasses reuse the copy constructor to wrap
 * an existing instance with extra fields of their own.
 */
package com.lansarix.json;

import com.ea.nimble.origin.LoginDetails;

import java.util.Map;

public class AuthenticateData extends NetworkIdentity implements CallResponse, LoginDetails {

	private Object expiryDate;
	private String accessToken;

	/**
	 * Package-private no-argument constructor leaving every field null, for use by code in this
	 * package.
	 */
	AuthenticateData() {

	}

	/**
	 * Null-tolerant copy: a null source yields an instance whose fields are all null, while a
	 * non-null source has its identity fields copied by the parent, which also duplicates both
	 * maps.
	 */
	protected AuthenticateData(final AuthenticateData authenticateData) {
		super(authenticateData);

		if (authenticateData != null) {
			expiryDate = authenticateData.expiryDate;
			accessToken = authenticateData.accessToken;
		}
	}

	public AuthenticateData(Object expiryDate, String accessToken, User user) {
		this.expiryDate = expiryDate;
		this.accessToken = accessToken;
	}

	public AuthenticateData(String accessToken, Object expiryDate) {
		this.accessToken = accessToken;
		this.expiryDate = expiryDate;
	}

	public AuthenticateData(String accessToken, Object expiryDate, String network, String identifier, String personaId, String displayName, String firstName,
			String lastName, String preferredAvatarSize, String synergyId, Map<String, String> avatarURLs, Map<String, Object> identifierSpecific) {
		super(network, identifier, personaId, displayName, firstName, lastName, preferredAvatarSize, synergyId, avatarURLs, identifierSpecific);
		this.accessToken = accessToken;
		this.expiryDate = expiryDate;
	}

	/**
	 * Returns null for null input instead of an empty instance, unlike the copy constructor.
	 */
	public static AuthenticateData duplicate(final AuthenticateData authenticateData) {
		return authenticateData == null ? null : new AuthenticateData(authenticateData);
	}

	public Object getExpiryDate() {
		return expiryDate;
	}

	public String getAccessToken() {
		return accessToken;
	}

	/**
	 * Builds a User only when a network or network id is present, otherwise returns null. The
	 * avatar URL comes from the preferred size key, or, when none is preferred, from the first key
	 * the map's iterator yields; with no preferred size and a map holding only "small" to u1, the
	 * avatar is u1, while a preferred key missing from the map gives null. Email, birthday and
	 * gender are cast to String from the network-specific map, so a value of another type there
	 * throws ClassCastException.
	 */
	public User getUser() {
		final User user;
		if ((getNetwork() != null) || (getNetworkId() != null)) {
			String avatarURL = null;
			String email = null;
			String birthday = null;
			String gender = null;

			if ((getAvatarURLs() != null) && !getAvatarURLs().isEmpty()) {
				String avatarSize = getPreferredAvatarSize();
				if (avatarSize == null) {
					avatarSize = getAvatarURLs().keySet().iterator().next();
				}

				avatarURL = getAvatarURLs().get(avatarSize);
			}

			if (getNetworkSpecific() != null) {
				email = (String) getNetworkSpecific().get("email");
				birthday = (String) getNetworkSpecific().get("birthday");
				gender = (String) getNetworkSpecific().get("gender");
			}

			user = new User(getNetwork(), getDisplayName(), getFirstName(), getLastName(), email, birthday, gender, false, avatarURL);
		} else {
			user = null;
		}

		return user;
	}

	/**
	 * Includes the access token and the identity fields in the returned text.
	 */
	@Override
	public String toString() {
		return "AuthenticateData [expiryDate=" + expiryDate + ", accessToken=" + accessToken + ", getNetwork()=" + getNetwork() + ", getNetworkId()="
				+ getNetworkId() + ", getPersonaId()=" + getPersonaId() + ", getDisplayName()=" + getDisplayName() + ", getFirstName()=" + getFirstName()
				+ ", getLastName()=" + getLastName() + ", getPreferredAvatarSize()=" + getPreferredAvatarSize() + ", getAvatarURLs()=" + getAvatarURLs()
				+ ", getNetworkSpecific()=" + getNetworkSpecific() + "]";
	}
}
