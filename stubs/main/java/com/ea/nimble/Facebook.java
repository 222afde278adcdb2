/*
 * STAND-IN for Facebook sign-in, which is not part of this build. login opens a session with an
 * access token made here, valid for two hours; logout closes it. The graph user of an open session
 * is made here from its token, and an app request succeeds only with an open session.
 */
package com.ea.nimble;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps one session as a token and expiry, which hasOpenSession checks before getGraphUser and
 * sendAppRequest. login ignores its permissions and reports success at once, whereas a real
 * Facebook login asks the user to grant them.
 */
public class Facebook extends Component implements IFacebook {
    public static final String COMPONENT_ID = "com.ea.nimble.facebook";
    private static final long SESSION_MILLIS = 2 * 60 * 60 * 1000L;

    private String accessToken;
    private Date expirationDate;

    private Facebook() {
    }

    private static void initialize() {
        Base.registerComponent(new Facebook(), COMPONENT_ID);
    }

    public static IFacebook getComponent() {
        return (IFacebook) Base.getComponent(COMPONENT_ID);
    }

    @Override
    public String getComponentId() {
        return COMPONENT_ID;
    }

    @Override
    public void login(List<String> permissions, FacebookCallback callback) {
        refreshSession("fb-" + UUID.randomUUID(), new Date(System.currentTimeMillis() + SESSION_MILLIS));
        if (callback != null) {
            callback.callback(this, true, null);
        }
    }

    @Override
    public synchronized String getAccessToken() {
        return accessToken;
    }

    @Override
    public synchronized Date getExpirationDate() {
        return expirationDate;
    }

    @Override
    public synchronized Map<String, Object> getGraphUser() {
        if (!hasOpenSession()) {
            return null;
        }
        String userName = "user-" + Integer.toHexString(accessToken.hashCode());
        Map<String, Object> user = new HashMap<String, Object>();
        user.put("first_name", "Facebook");
        user.put("last_name", userName);
        user.put("birthday", "01/01/1990");
        user.put("name", "Facebook " + userName);
        user.put("username", userName);
        user.put("email", userName + "@example.com");
        user.put("avatar", "https://example.com/" + userName + ".png");
        return user;
    }

    @Override
    public synchronized void logout() {
        accessToken = null;
        expirationDate = null;
    }

    @Override
    public synchronized void refreshSession(String token, Date expiry) {
        accessToken = token;
        expirationDate = expiry;
    }

    @Override
    public synchronized boolean hasOpenSession() {
        return accessToken != null && expirationDate != null && expirationDate.after(new Date());
    }

    @Override
    public void sendAppRequest(String facebookUid, String title, String message, FacebookCallback callback) {
        boolean open = hasOpenSession();
        if (callback != null) {
            callback.callback(this, open, open ? null : new IllegalStateException("No open Facebook session"));
        }
    }
}
