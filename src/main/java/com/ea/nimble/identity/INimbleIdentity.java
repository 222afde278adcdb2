/*
 * Contract of the identity component: its authenticators (all, logged in, or by package id), its
 * state, its auto-refresh flag, and exchanging a legacy token for a server auth code.
 */
package com.ea.nimble.identity;

import com.ea.nimble.identity.authenticator.INimbleIdentityAuthenticator;

import java.util.List;

public interface INimbleIdentity {
    List<INimbleIdentityAuthenticator> getAuthenticators();

    List<INimbleIdentityAuthenticator> getLoggedInAuthenticators();

    INimbleIdentityAuthenticator getAuthenticatorById(String packageId);

    NimbleIdentityState getState();

    boolean getAutoRefreshFlag();

    void setAutoRefreshFlag(boolean flag);

    void requestServerAuthCodeForLegacyOriginToken(String legacyAccessToken, String serverClientID, String scopes, INimbleIdentityApiCallback callback);
}
