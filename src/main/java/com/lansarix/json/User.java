package com.lansarix.json;

/**
 * A user's profile as a login network describes it. Its callers only build it, so it keeps none
 * of the values.
 */
public class User {
	/**
	 * The arguments are dropped, so nothing can be read back from the object.
	 */
	public User(String network, String displayName, String firstName, String lastName, String email, String birthday, String gender,
			boolean verified, String avatarURL) {
	}
}
