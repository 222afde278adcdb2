/*
 * Builds the HTTP requests for the identity server's connect endpoints (authorization code, token
 * info, token refresh) and its proxy endpoints (PID info and personas). Each builder first reads a
 * base URL from the Synergy environment through one of two URL helpers, which strip a single
 * trailing slash. It then appends a fixed path and either a query string or a body. When the base
 * URL is missing or the final URL is malformed, the builder returns null instead of throwing, so
 * callers must check for null before sending. The refresh request is a POST with a form body that
 * carries the configured client id and secret; every other request is a GET.
 */
package com.ea.nimble.identity.authenticator;

import android.net.Uri;

import com.ea.nimble.HttpRequest;
import com.ea.nimble.IHttpRequest;
import com.ea.nimble.SynergyEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

class NimbleIdentityRequestFactory {

    /**
     * Builds GET {connect}/connect/auth with client_id, response_type=code and access_token, then
     * an optional redirect_uri and scope. client_id, access_token and scope go through Uri.encode,
     * but the configured redirect URI is appended as it is. For example, scope "openid email" adds
     * &scope=openid%20email, and a null or empty scope adds nothing.
     */
    protected static HttpRequest makeAuthCodeRequest(String accessToken, String serverClientId, String scope) {

        HttpRequest request;
        String synergyIdentityServerConnectUrl = getIdentityConnectUrlFromSynergy();
        if (synergyIdentityServerConnectUrl != null && synergyIdentityServerConnectUrl.length() > 0) {

            String scopeStr = "";
            if (scope != null && scope.length() > 0) {
                scopeStr = "&scope=" + Uri.encode(scope);
            }

            StringBuilder uri = new StringBuilder();
            uri.append(synergyIdentityServerConnectUrl);
            uri.append("/connect/auth?client_id=");
            uri.append(Uri.encode(serverClientId));
            uri.append("&response_type=code");
            uri.append("&access_token=");
            uri.append(Uri.encode(accessToken));
            if(NimbleIdentityConfig.getRedirectUri() != null && NimbleIdentityConfig.getRedirectUri().length() > 0) {
                uri.append("&redirect_uri=");
                uri.append(NimbleIdentityConfig.getRedirectUri());
            }
            if (scopeStr.length() > 0) {
                uri.append(scopeStr);
            }

            // Starts as null so that a MalformedURLException leaves null as the result once the
            // stack trace has been printed.
            request = null;
            try {
                request = new HttpRequest(new URL(uri.toString()));
                request.method = IHttpRequest.Method.GET;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        } else {
            // skip no serverUrl
            request = null;
        }

        return request;

    }


    /**
     * GET {connect}/connect/tokeninfo with the access token appended to the query without URL
     * encoding; returns null when no connect URL is configured.
     */
    protected static HttpRequest makeTokenInfoRequest(String accessToken) {

        HttpRequest request;

        String synergyIdentityServerConnectUrl = getIdentityConnectUrlFromSynergy();
        if (synergyIdentityServerConnectUrl != null && synergyIdentityServerConnectUrl.length() > 0) {

            StringBuilder uri = new StringBuilder();

            uri.append(synergyIdentityServerConnectUrl);
            uri.append("/connect/tokeninfo?access_token=");
            uri.append(accessToken);

            request = null;
            try {
                request = new HttpRequest(new URL(uri.toString()));
                request.method = IHttpRequest.Method.GET;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        } else {
            // skip no serverUrl
            request = null;
        }

        return request;
    }



    /**
     * POST {connect}/connect/token with a refresh_token grant in a form-encoded body. The refresh
     * token, client id and client secret are joined without URL encoding, so the body holds
     * exactly the characters given. A null value appears as the text "null".
     */
    protected static HttpRequest makeRefreshTokenRequest(String refreshToken) {


        HttpRequest request;

        String synergyIdentityServerConnectUrl = getIdentityConnectUrlFromSynergy();
        if(synergyIdentityServerConnectUrl != null && synergyIdentityServerConnectUrl.length() > 0){
            String clientId = NimbleIdentityConfig.getClientId();
            String clientSecret = NimbleIdentityConfig.getClientSecret();

            final String grantType = "refresh_token";

            StringBuilder uri = new StringBuilder();

            uri.append(synergyIdentityServerConnectUrl);
            uri.append("/connect/token");

            StringBuilder data = new StringBuilder();
            data.append("grant_type=");
            data.append(grantType);
            data.append("&refresh_token=");
            data.append(refreshToken);
            data.append("&client_id=");
            data.append(clientId);
            data.append("&client_secret=");
            data.append(clientSecret);
            request = null;
            try {
                // only hand out the request once it is fully built
                HttpRequest newRequest = new HttpRequest(new URL(uri.toString()));
                newRequest.method = IHttpRequest.Method.POST;
                // Encodes the body as UTF-8 and copies it into a stream sized to the exact byte
                // count, which is then stored as the request's data.
                byte[] buffer = data.toString().getBytes("UTF-8");
                ByteArrayOutputStream os = new ByteArrayOutputStream(buffer.length);
                os.write(buffer);
                newRequest.data = os;

                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                headers.put("X-Include-RT-Time", "true");

                newRequest.headers = headers;
                request = newRequest;


            } catch (MalformedURLException e) {
                // Each of the three failures only prints a stack trace; request stays null and
                // null is what the method returns.
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            // skip no serverUrl
            request = null;
        }
        return request;

    }

    /**
     * GET {proxy}/proxy/identity/pids/me with an "Authorization: Bearer <token>" header plus
     * X-Include-Underage set to true. The token is not checked, so a null token produces the
     * header value "Bearer null".
     */
    protected static HttpRequest makePidInfoRequest(String accessToken){

        HttpRequest request;

        final String headerType = "Authorization";
        final String headerBearer = "Bearer ";


        String synergyIdentityServerProxyUrl = getIdentityProxytUrlFromSynergy();
        if(synergyIdentityServerProxyUrl != null && synergyIdentityServerProxyUrl.length() > 0){

            StringBuilder uriStr = new StringBuilder();
            uriStr.append(synergyIdentityServerProxyUrl);
            uriStr.append("/proxy/identity/pids/me");


            StringBuilder headerBuilder = new StringBuilder();
            headerBuilder.append(headerBearer);
            headerBuilder.append(accessToken);
            String header = headerBuilder.toString();

            request = null;
            try {
                request = new HttpRequest(new URL(uriStr.toString()));
                request.method = IHttpRequest.Method.GET;
                HashMap<String, String> headers = new HashMap<>();
                headers.put(headerType, header);
                headers.put("X-Include-Underage", "true");
                request.headers = headers;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }


        }
        else {
            // skip no serverUrl
            request = null;
        }
        return request;
    }

    /**
     * Same shape as makePidInfoRequest but for the /proxy/identity/pids/me/personas path, and it
     * sends X-Expand-Results: true instead of the underage header.
     */
    protected static HttpRequest makePersonasRequest(String accessToken){
        HttpRequest request;

        final String headerType = "Authorization";
        final String headerBearer = "Bearer ";


        String synergyIdentityServerProxyUrl = getIdentityProxytUrlFromSynergy();
        if(synergyIdentityServerProxyUrl != null && synergyIdentityServerProxyUrl.length() > 0){

            StringBuilder uriStr = new StringBuilder();
            uriStr.append(synergyIdentityServerProxyUrl);
            uriStr.append("/proxy/identity/pids/me/personas");


            StringBuilder headerBuilder = new StringBuilder();
            headerBuilder.append(headerBearer);
            headerBuilder.append(accessToken);
            String header = headerBuilder.toString();

            request = null;
            try {
                request = new HttpRequest(new URL(uriStr.toString()));
                request.method = IHttpRequest.Method.GET;
                HashMap<String, String> headers = new HashMap<>();
                headers.put(headerType, header);
                headers.put("X-Expand-Results", "true");
                request.headers = headers;

            } catch (MalformedURLException e) {
                e.printStackTrace();
            }


        }
        else {
            // skip no serverUrl
            request = null;
        }
        return request;
    }


    /**
     * Reads the "nexus.connect" URL from the Synergy component and normalises it for the builders.
     * Only one trailing slash is removed: "abc/" becomes "abc", while "abc//" keeps one slash.
     * Null and empty values both come back as null.
     */
    protected static String getIdentityConnectUrlFromSynergy() {
        String synergyIdentityServerConnectUrl = SynergyEnvironment.getComponent().getServerUrlWithKey("nexus.connect");
        if (synergyIdentityServerConnectUrl != null && synergyIdentityServerConnectUrl.length() > 0) {
            //if there is a url ending in '/' take it off.  We append url with '/connect' ...so double '/' is a problem.
            if(synergyIdentityServerConnectUrl.charAt(synergyIdentityServerConnectUrl.length()-1) == '/'){
                synergyIdentityServerConnectUrl = synergyIdentityServerConnectUrl.substring(0, synergyIdentityServerConnectUrl.length()-1);
            }
        } else {
            synergyIdentityServerConnectUrl = null;
        }
        return synergyIdentityServerConnectUrl;
    }


    /**
     * Same normalisation as getIdentityConnectUrlFromSynergy, but for the "nexus.proxy" key that
     * the PID and persona requests use.
     */
    protected static String getIdentityProxytUrlFromSynergy() {
        String synergyIdentityServerProxyUrl = SynergyEnvironment.getComponent().getServerUrlWithKey("nexus.proxy");
        if (synergyIdentityServerProxyUrl != null && synergyIdentityServerProxyUrl.length() > 0) {
            //if there is a url ending in '/' take it off.  We append url with '/proxy' ...so double '/' is a problem.
            if(synergyIdentityServerProxyUrl.charAt(synergyIdentityServerProxyUrl.length()-1) == '/'){
                synergyIdentityServerProxyUrl = synergyIdentityServerProxyUrl.substring(0, synergyIdentityServerProxyUrl.length()-1);
            }
        } else {
            synergyIdentityServerProxyUrl = null;
        }
        return synergyIdentityServerProxyUrl;
    }
}
