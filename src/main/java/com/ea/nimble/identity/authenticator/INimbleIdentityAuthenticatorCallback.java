/*
 * Single hook an authenticator calls when an operation ends, passing itself and an Error
 * describing any failure.
 */
package com.ea.nimble.identity.authenticator;

import com.ea.nimble.Error;

public interface INimbleIdentityAuthenticatorCallback {

	// -- Methods ---------------------------------------------------------
	void onComplete(INimbleIdentityAuthenticator authenticator, Error error);

}
