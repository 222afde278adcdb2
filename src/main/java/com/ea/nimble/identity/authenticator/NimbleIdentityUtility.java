package com.ea.nimble.identity.authenticator;

import com.ea.nimble.NetworkConnectionHandle;
import com.ea.nimble.identity.NimbleIdentityImpl;

import java.util.HashMap;

class NimbleIdentityUtility {
    /**
     * The JSON body of a response as a map; the same parsing as NimbleIdentityImpl's.
     */
    static HashMap<String, Object> parseBodyJSONData(NetworkConnectionHandle connectionHandle) throws com.ea.nimble.Error {
        // Any parse failure comes out as the com.ea.nimble.Error that NimbleIdentityImpl throws.
        return NimbleIdentityImpl.parseJSONResponse(connectionHandle);
    }
}
