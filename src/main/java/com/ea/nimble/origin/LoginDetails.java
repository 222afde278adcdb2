package com.ea.nimble.origin;

/**
 * An instance of this object represents a user account that is available for login via the installed Origin client
 */
public interface LoginDetails extends NetworkIdentity
{
    /**
     * Returns the access token for the user. This can be used to log in users with cloud authentication providers.
     *
     * @return access token for the user.
     */
    public String getAccessToken();

    /**
     * Returns the expiry date for the current access token.
     *
     * @return the expiry date upto which the access token is valid
     */
    public Object getExpiryDate();
}
