/*
 * Lets an object name the tag that Log.Helper uses for its messages.
 */
package com.ea.nimble;

public interface LogSource {
    String getLogSourceTitle();
}
