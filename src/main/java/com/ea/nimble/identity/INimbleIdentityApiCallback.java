/*
 * Declares the callback interface through which identity requests report completion, with or
 * without an auth code.
 */
package com.ea.nimble.identity;

public interface INimbleIdentityApiCallback {
    void onRequestComplete(com.ea.nimble.Error error);
    void onRequestCodeComplete(String authCode, com.ea.nimble.Error error);
}
