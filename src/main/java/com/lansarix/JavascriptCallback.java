package com.lansarix;

import com.lansarix.json.CallResponse;

/**
 * Passed between components that work with the Javascript callbacks.
 */
public interface JavascriptCallback {

    /**
     * Performs the callback in the Javascript, with the given response.
     * @param response the response to present to the Javascript Callback
     */
    void callback(final CallResponse response);
}
