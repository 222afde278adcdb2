/*
 * Authentication data tagged with a storage mode string.
 */
package com.lansarix.json;

public class LoginStateChangeData extends AuthenticateData {
    private String storageMode;

    LoginStateChangeData() { }

    /**
     * Copies the given authentication data, where null gives empty fields, then records the
     * storage mode.
     */
    public LoginStateChangeData(final String storageMode, final AuthenticateData authenticateData) {
        super(authenticateData);
        this.storageMode = storageMode;
    }

    public String getStorageMode() {
        return storageMode;
    }
}
