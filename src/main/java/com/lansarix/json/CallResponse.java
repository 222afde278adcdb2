package com.lansarix.json;

/**
 * Marker for the data returned by a call.
 */
public interface CallResponse {

}
