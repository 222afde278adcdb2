/*
 * Exception that carries a domain string, an integer code and a message. Code supplies Nimble's
 * own numbers under the NimbleError domain, while subclasses pass their own domain and numbers.
 */
package com.ea.nimble;

/**
 * A Nimble failure: a domain, a numeric code and a reason.
 */
public class Error extends Exception {
    public static final String ERROR_DOMAIN = "NimbleError";
    private static final long serialVersionUID = 1L;

    public enum Code {
        NETWORK_NO_CONNECTION(1001),
        SYNERGY_GET_DIRECTION_TIMEOUT(2001);

        private final int value;

        Code(int value) {
            this.value = value;
        }

        public int intValue() {
            return value;
        }
    }

    private final String domain;
    private final int code;

    public Error(Code code, String reason) {
        this(ERROR_DOMAIN, code.intValue(), reason, null);
    }

    public Error(String domain, int code, String reason, Throwable cause) {
        super(reason, cause);
        this.domain = domain;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Only the number is compared, not the domain, so a subclass code equal to a Code value also
     * matches.
     */
    public boolean isError(Code code) {
        return this.code == code.intValue();
    }

    @Override
    public String toString() {
        // Example: Code.NETWORK_NO_CONNECTION with reason "offline" prints NimbleError(1001):
        // offline.
        return domain + "(" + code + "): " + getMessage();
    }
}
