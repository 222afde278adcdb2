/*
 * Holders for the inputs of each login kind: nothing for anonymous, a Facebook token or permission
 * list, an Origin OAuth code, or a username and password. Each subclass stores its constructor
 * arguments as they are, without validation, and returns them unchanged from its getters, so nulls
 * pass through.
 */
package com.ea.nimble.identity.authenticator;

import java.util.List;

/**
 * What a login is made with; each authenticator accepts its own kinds.
 */
public abstract class NimbleIdentityLoginParams {

    /**
     * Carries no data; its type alone selects an anonymous login.
     */
    public static class AnonymousLoginParams extends NimbleIdentityLoginParams {
        public AnonymousLoginParams() {
        }
    }

    public static class FacebookAccessTokenLoginParams extends NimbleIdentityLoginParams {
        private final String facebookAccessToken;

        public FacebookAccessTokenLoginParams(String facebookAccessToken) {
            this.facebookAccessToken = facebookAccessToken;
        }

        public String getFacebookAccessToken() {
            return facebookAccessToken;
        }
    }

    public static class FacebookClientLoginParams extends NimbleIdentityLoginParams {
        private final List<String> facebookPermissions;

        public FacebookClientLoginParams(List<String> facebookPermissions) {
            // The caller's list reference is kept as is, so later changes to that list show
            // through the getter.
            this.facebookPermissions = facebookPermissions;
        }

        public List<String> getFacebookPermissions() {
            return facebookPermissions;
        }
    }

    public static class OriginOAuthCodeLoginParams extends NimbleIdentityLoginParams {
        private final String oauthCode;

        public OriginOAuthCodeLoginParams(String oauthCode) {
            this.oauthCode = oauthCode;
        }

        public String getOauthCode() {
            return oauthCode;
        }
    }

    public static class OriginCredentialsLoginParams extends NimbleIdentityLoginParams {
        private final String username;
        private final String password;

        public OriginCredentialsLoginParams(String username, String password) {
            this.username = username;
            this.password = password;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }
    }
}
