/*
 * Authorised provider that pairs a type string with a copy of the given authentication data; a
 * null source gives empty data fields.
 */
package com.lansarix.json;

import com.lansarix.AuthorisedProvider;

public class SimpleTypedAuthorisedProvider extends AuthenticateData implements AuthorisedProvider {
    private final String type;

    public SimpleTypedAuthorisedProvider(final String type, final AuthenticateData authenticateData) {
        super(authenticateData);
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
