/*
 * Called with the handle of a network request that has finished or failed.
 */
package com.ea.nimble;

public interface NetworkConnectionCallback {
    void callback(NetworkConnectionHandle connectionHandle);
}
