/*
 * Builds the error objects that the identity authenticator code returns. Each static method pairs
 * one NimbleIdentityErrorCode value, turned into an int with intValue(), with a message. The
 * message is fixed, taken from the caller, or taken from the caller with a fixed fallback when it
 * is null or empty. Two methods return the platform Error type instead, with an Error.Code for
 * having no network or for an environment that is not ready yet. The methods keep no state, so
 * they can be called in any order.
 */
package com.ea.nimble.identity.authenticator;

import com.ea.nimble.Error;
import com.ea.nimble.identity.dataobject.NimbleIdentityError;

class NimbleIdentityErrorFactory {
    /**
     * Uses the caller's message only when it has at least one character; a null or empty message
     * falls back to the default text, so the error always has a message.
     */
    static NimbleIdentityError makeOAuthCodeEmptyError(String message) {
        String msgStr = message;
        if (msgStr == null || msgStr.length() <= 0) {
            msgStr = "OAuthCode is empty";
        }

        NimbleIdentityError codeError = new NimbleIdentityError(NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_EMPTY_OAUTHCODE.intValue(),
            msgStr);

        return codeError;
    }

    /**
     * Same fallback rule as makeOAuthCodeEmptyError, but under the invalid-login-parameters code,
     * for login input that was rejected before any request was made.
     */
    static NimbleIdentityError makeInvalidLoginParamsError(String message) {
        String msgStr = message;
        if (msgStr == null || msgStr.length() <= 0) {
            msgStr = "Login parameters are invalid";
        }

        NimbleIdentityError codeError = new NimbleIdentityError(NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_INVALID_LOGINPARAMS.intValue(),
            msgStr);

        return codeError;
    }

    /**
     * Takes both the numeric code and the message straight from the caller with no default text,
     * so a code reported by a server passes through unchanged instead of being mapped onto a
     * NimbleIdentityErrorCode.
     */
    static NimbleIdentityError makeGenericServerError(int code, String errorMessage){
        NimbleIdentityError serverError = new NimbleIdentityError(code, errorMessage);
        return serverError;
    }

    /**
     * Fixed message. Most fixed messages in this class follow one pattern: a short snake_case key,
     * a comma, then readable text.
     */
    static NimbleIdentityError makeNotAuthenticatedError(){
        NimbleIdentityError notAuthenticated = new NimbleIdentityError(NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_ERROR_UNAUTHENTICATED.intValue(),
                "not_authenticated, Not authenticated with ID 2.0 server");
        return notAuthenticated;
    }

    static NimbleIdentityError makeSessionAlreadyOpenError(){
        NimbleIdentityError seessionAlreadyOpen = new NimbleIdentityError(NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_ALREADY_LOGGED_IN.intValue(),
                "session_already_open, Alredy logged in with this authenticator");
        return seessionAlreadyOpen;
    }

    static NimbleIdentityError makeLoggingInError(){
        NimbleIdentityError sessionLoggingInError = new NimbleIdentityError(NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_LOGIN_ERROR.intValue(),
                "login_error, Error during login.");
        return sessionLoggingInError;
    }

    /**
     * Used when a token refresh is already running; the message asks the caller to try again later
     * instead of starting a second refresh.
     */
    static NimbleIdentityError makeTokenRefreshingError(){
        NimbleIdentityError tokenRefreshingError = new NimbleIdentityError(NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_TOKEN_REFRESH_ALREADY_IN_PROGRESS.intValue(),
                "refreshing_token, Refreshing tokens, please try again later");
        return tokenRefreshingError;
    }

    /**
     * Here the default is set first and replaced only by a non-empty caller message, which gives
     * the same result as the null-or-empty checks in the other fallback methods.
     */
    static NimbleIdentityError makeInvalidTokenRefreshResponseError(String message){
        String errMsg = "invalid_response, Unable to get valid response for refresh token request";
        if(message != null && message.length()>0){
            errMsg = message;
        }
        NimbleIdentityError invalidResponseError = new NimbleIdentityError(NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_TOKEN_REFRESH_INVALID_RESPONSE.intValue(),
                errMsg);
        return invalidResponseError;
    }

    /**
     * Fixed message for the case where the refresh-token HTTP request could not be built.
     */
    static NimbleIdentityError makeRefreshRequestNullError(){
        String errMsg = "null_request, HTTP request for refresh token is null";
        NimbleIdentityError invalidResponseError = new NimbleIdentityError(NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_TOKEN_REFRESH_NULL_REQUEST.intValue(),
                errMsg);
        return invalidResponseError;
    }

    /**
     * The invalid_grant key matches the OAuth 2.0 error name for a rejected grant, and the message
     * tells the user to log in again instead of retrying the refresh.
     */
    static NimbleIdentityError makeRefreshTokenExpiredError(){
        NimbleIdentityError refreshTokenExpiredError = new NimbleIdentityError(NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_TOKEN_REFRESH_TOKEN_EXPIRED.intValue(),
                "invalid_grant, Refresh token is expired. Please login again.");
        return refreshTokenExpiredError;
    }

    /**
     * Passes the caller's message through with no default, under the general refresh-error code;
     * null or empty messages are not replaced.
     */
    static NimbleIdentityError makeRefreshTokenError(String errorMessage){
        NimbleIdentityError refreshTokenError = new NimbleIdentityError(NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_TOKEN_REFRESH_ERROR.intValue(), errorMessage);
        return refreshTokenError;
    }

    static NimbleIdentityError makeFacebookLoginError(){
        NimbleIdentityError fbLoginError = new NimbleIdentityError(NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_FACEBOOK_LOGIN_ERROR.intValue(), "facebook_login_failed, Facebook login failed");
        return fbLoginError;
    }

    static NimbleIdentityError makeLoginNoAccessTokenError(){
        NimbleIdentityError noTokensError = new NimbleIdentityError(NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_LOGIN_FAILED_NO_ACCESS_TOKEN.intValue(), "login_failed, No access tokens received");
        return noTokensError;
    }

    /**
     * Like makeRefreshTokenError, the caller's message is used as given, with no fallback text.
     */
    static NimbleIdentityError makeUpidTokenError(String message){
        NimbleIdentityError upidTokenError = new NimbleIdentityError(NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_LOGIN_FAILED_NO_UPID_TOKEN.intValue(), message);
        return upidTokenError;
    }

    static NimbleIdentityError makeRefreshPidInfoError(){
        NimbleIdentityError refreshPidInfoError = new NimbleIdentityError(NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_PID_INFO_ERROR.intValue(), "refresh_pid_info, Error when retrieving pid info from server");
        return refreshPidInfoError;
    }

    static NimbleIdentityError makeRefreshPersonasError(){
        NimbleIdentityError refreshPersonasError = new NimbleIdentityError(NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_PERSONA_INFO_ERROR.intValue(), "refresh_persona, Error when retrieving personas from server");
        return refreshPersonasError;
    }

    /**
     * makeAuthCodeErrorInvalidResponse and makeAuthCodeErrorNoCodeInResponse build their errors
     * with this same code value, so only the text after "request_authcode, " tells these three
     * apart.
     */
    static NimbleIdentityError makeAuthCodeErrorNoAccessToken(){
        NimbleIdentityError requestAuthCodeError = new NimbleIdentityError(NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_REQUEST_AUTHCODE_ERROR_NO_ACCESS_TOKEN.intValue(), "request_authcode, No access token");
        return requestAuthCodeError;
    }

    static NimbleIdentityError makeAuthCodeErrorNullRequest(){
        NimbleIdentityError requestAuthCodeError = new NimbleIdentityError(NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_REQUEST_AUTHCODE_ERROR_HTTP_REQUEST_NULL.intValue(), "request_authcode, HTTP Reuest is null");
        return requestAuthCodeError;
    }

    static NimbleIdentityError makeAuthCodeErrorInvalidResponse(){
        NimbleIdentityError requestAuthCodeError = new NimbleIdentityError(NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_REQUEST_AUTHCODE_ERROR_NO_ACCESS_TOKEN.intValue(), "request_authcode, Invalid response");
        return requestAuthCodeError;
    }

    static NimbleIdentityError makeAuthCodeErrorNoCodeInResponse(){
        NimbleIdentityError requestAuthCodeError = new NimbleIdentityError(NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_REQUEST_AUTHCODE_ERROR_NO_ACCESS_TOKEN.intValue(), "request_authcode, No AuthCode in response");
        return requestAuthCodeError;
    }

    /**
     * Falls back to the unknown-error text when the message is null or empty; for example, passing
     * "" gives the error_pid_response default.
     */
    static NimbleIdentityError makePidResponseError(String message){
        String errMsg = message;
        if(errMsg == null || errMsg.length() <=0 ){
            errMsg = "error_pid_response, Unknown error in getting PID response";
        }
        NimbleIdentityError error = new NimbleIdentityError(NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_PID_INFO_RESPONSE_ERROR.intValue(), errMsg);
        return error;
    }

    /**
     * Same fallback rule as makePidResponseError, under the persona response code.
     */
    static NimbleIdentityError makePersonaResponseError(String message){
        String errMsg = message;
        if(errMsg == null || errMsg.length() <=0 ){
            errMsg = "error_persona_response, Unknown error in getting Persona response";
        }
        NimbleIdentityError error = new NimbleIdentityError(NimbleIdentityError.NimbleIdentityErrorCode.NIMBLE_IDENTITY_PERSONA_INFO_RESPONSE_ERROR.intValue(), errMsg);
        return error;
    }

    /**
     * Returns the platform Error rather than a NimbleIdentityError, with NETWORK_NO_CONNECTION as
     * the code, for identity calls made while there is no network.
     */
    static Error makeNetworkReachabilityError(){
        String message = "Idenitity cannot work without network";
        Error error = new Error(Error.Code.NETWORK_NO_CONNECTION, message);

        return error;
    }

    /**
     * Reports that identity is still initializing by reusing the SYNERGY_GET_DIRECTION_TIMEOUT
     * code from the platform Error.Code set, not an identity-specific code.
     */
    static Error makeSynergyUnavailableError(){
        String message = "Identity is stil in initialization and not ready for operation";
        Error error = new Error(Error.Code.SYNERGY_GET_DIRECTION_TIMEOUT, message);

        return error;
    }
}
