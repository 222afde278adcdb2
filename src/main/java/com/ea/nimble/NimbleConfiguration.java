/*
 * Server environments Nimble may run against; Base picks LIVE when none is set.
 */
package com.ea.nimble;

public enum NimbleConfiguration {
    STAGE,
    INTEGRATION,
    LIVE,
    CUSTOMIZED
}
