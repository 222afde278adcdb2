/*
 * Error that SynergyIdManager returns under its own domain, with code 1 for a missing argument.
 */
package com.ea.nimble;

public class SynergyIdManagerError extends Error {
    public static final String ERROR_DOMAIN = "SynergyIdManagerError";
    public static final int INVALID_ARGUMENT = 1;
    private static final long serialVersionUID = 1L;

    public SynergyIdManagerError(int code, String reason) {
        super(ERROR_DOMAIN, code, reason, null);
    }
}
