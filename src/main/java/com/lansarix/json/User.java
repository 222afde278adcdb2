package com.lansarix.json;

/**
 * A user's profile as a login network describes it.
 */
public class User {
	public final String network;
	public final String displayName;
	public final String firstName;
	public final String lastName;
	public final String email;
	public final String birthday;
	public final String gender;
	public final boolean verified;
	public final String avatarURL;

	public User(String network, String displayName, String firstName, String lastName, String email, String birthday, String gender,
			boolean verified, String avatarURL) {
		this.network = network;
		this.displayName = displayName;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.birthday = birthday;
		this.gender = gender;
		this.verified = verified;
		this.avatarURL = avatarURL;
	}
}
