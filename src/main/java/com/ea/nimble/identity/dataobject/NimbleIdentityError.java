/*
 * Defines the identity module's error type: an Error in the fixed NimbleIdentityError domain,
 * whose numeric codes are listed in the nested enum. Callers build one from a raw int or an enum
 * constant, and isError later tests the stored code against an int, so an enum code is compared
 * through its intValue().
 */
package com.ea.nimble.identity.dataobject;

public class NimbleIdentityError extends com.ea.nimble.Error {

    public static final String NIMBLE_IDENTITY_ERROR_DOMAIN = "NimbleIdentityError";
    /**
     * Fixed serialization version, so stored instances stay readable while the class layout is
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Codes are grouped by thousands: 5xxx login, 6xxx token refresh, 7xxx PID and persona info,
     * 8xxx authenticator checks, 9xxx auth code requests.
     */
    public enum NimbleIdentityErrorCode {
        NIMBLE_IDENTITY_INVALID_LOGINPARAMS(5001),
        NIMBLE_IDENTITY_EMPTY_OAUTHCODE(5002),
        NIMBLE_IDENTITY_ERROR_UNAUTHENTICATED(5003),
        NIMBLE_IDENTITY_ALREADY_LOGGED_IN(5004),
        NIMBLE_IDENTITY_ANOTHER_REQUEST_IN_PROGRESS(5005),
        NIMBLE_IDENTITY_LOGIN_ERROR(5006),
        NIMBLE_IDENTITY_FACEBOOK_LOGIN_ERROR(5007),
        NIMBLE_IDENTITY_LOGIN_FAILED_NO_ACCESS_TOKEN(5008),
        NIMBLE_IDENTITY_LOGIN_FAILED_NO_UPID_TOKEN(5009),
        NIMBLE_IDENTITY_LOGIN_FAILED_NO_EXCHANGE_TOKEN_RESPONSE(5010),
        NIMBLE_IDENTITY_LOGIN_FAILED_EXCHANGE_TOKEN_UNKWNON_ERROR(5011),
        NIMBLE_IDENTITY_LOGIN_FAILED_NULL_REQUEST(5012),
        
        NIMBLE_IDENTITY_TOKEN_REFRESH_TOKEN_EXPIRED(6001),
        NIMBLE_IDENTITY_TOKEN_REFRESH_INVALID_RESPONSE(6002),
        NIMBLE_IDENTITY_TOKEN_REFRESH_ALREADY_IN_PROGRESS(6003),
        NIMBLE_IDENTITY_TOKEN_REFRESH_ERROR(6004),
        NIMBLE_IDENTITY_TOKEN_REFRESH_NULL_REQUEST(6005),
               
        NIMBLE_IDENTITY_PID_INFO_ERROR(7001),
        NIMBLE_IDENTITY_PERSONA_INFO_ERROR(7002),
        NIMBLE_IDENTITY_PID_ERROR_NO_ACCESS_TOKEN(7003),
        NIMBLE_IDENTITY_PERSONA_ERROR_NO_ACCESS_TOKEN(7004),
        NIMBLE_IDENTITY_PID_INFO_RESPONSE_ERROR(7005),
        NIMBLE_IDENTITY_PERSONA_INFO_RESPONSE_ERROR(7006),

        NIMBLE_IDENTITY_ERROR_AUTHENTICATOR_NOT_VALID(8001),
        NIMBLE_IDENTITY_ERROR_AUTHENTICATOR_EMPTY(8002),
               
        NIMBLE_IDENTITY_REQUEST_AUTHCODE_ERROR_NO_ACCESS_TOKEN(9001),
        NIMBLE_IDENTITY_REQUEST_AUTHCODE_ERROR_INVALID_RESPONSE(9002),
        NIMBLE_IDENTITY_REQUEST_AUTHCODE_ERROR_NO_AUTH_CODE(9003),        
        NIMBLE_IDENTITY_REQUEST_AUTHCODE_ERROR_HTTP_REQUEST_NULL(9004),
        NIMBLE_IDENTITY_REQUEST_AUTHCODE_INVALID_SERVERID(9005),
        NIMBLE_IDENTITY_REQUEST_AUTHCODE_INVALID_SCOPE(9006),
        
        /**
         * Integer.MAX_VALUE places the unknown code above every grouped range.
         */
        NIMBLE_IDENTITY_ERROR_UNKNOWN(Integer.MAX_VALUE),
        
        ;
           
        private int m_value;

        NimbleIdentityErrorCode(int value) {
            m_value = value;
        }

        /**
         * The number handed to the base Error as its code.
         */
        public int intValue() {
            return m_value;
        }
    }

    /**
     * Keeps the cause, in the identity domain like the other constructors.
     */
    public NimbleIdentityError(int code, String reason, Throwable cause) {
        super(NIMBLE_IDENTITY_ERROR_DOMAIN, code, reason, cause);
    }

    /**
     * Raw-int form for codes not in the enum; no cause is attached.
     */
    public NimbleIdentityError(int code, String reason) {
        super(NIMBLE_IDENTITY_ERROR_DOMAIN, code, reason, null);
    }

    /**
     * Stores only code.intValue(); a null code throws NullPointerException here.
     */
    public NimbleIdentityError(NimbleIdentityErrorCode code, String reason) {
        super(NIMBLE_IDENTITY_ERROR_DOMAIN, code.intValue(), reason, null);
    }

    /**
     * Compares the inherited code with a raw int; for an enum constant pass its intValue(), e.g.
     * NIMBLE_IDENTITY_ALREADY_LOGGED_IN gives 5004.
     */
    public boolean isError(int identityErrorCode) {
        return getCode() == identityErrorCode;
    }

}
