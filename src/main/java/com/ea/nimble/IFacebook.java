/*
 * Facebook session contract: log in with permissions, read the token, its expiry and the user's
 * graph data, refresh or close the session, and send app requests, with results reported through
 * FacebookCallback.
 */
package com.ea.nimble;

import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IFacebook {
    void login(List<String> permissions, FacebookCallback callback);

    String getAccessToken();

    Date getExpirationDate();

    Map<String, Object> getGraphUser();

    void logout();

    void refreshSession(String accessToken, Date expirationDate);

    boolean hasOpenSession();

    void sendAppRequest(String facebookUid, String title, String message, FacebookCallback callback);
}
