/*
 * States the identity component reports; ready is the only one.
 */
package com.ea.nimble.identity;

public enum NimbleIdentityState {
    NIMBLE_IDENTITY_READY
}
