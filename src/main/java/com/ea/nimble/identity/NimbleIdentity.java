/*
 * Static entry point that hands back the registered identity component.
 */
package com.ea.nimble.identity;

public class NimbleIdentity {
    public static INimbleIdentity getComponent()
    {
        return NimbleIdentityImpl.getComponent();
    }

}
