/*
 * Callback told whether a Facebook call succeeded, and given the failure otherwise.
 */
package com.ea.nimble;

public interface FacebookCallback {
    void callback(IFacebook facebook, boolean success, Exception error);
}
