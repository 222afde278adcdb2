/*
 * Base for typed reply handlers: a subclass fixes the response class, processCallback takes a
 * reply of that type and returns a CallResponse, and processCallbackException receives failures.
 */
package com.lansarix;

import com.lansarix.json.CallResponse;

public abstract class NativeCallback<T> {

    private final Class<T> responseClass;

    protected NativeCallback(final Class<T> responseClass) {
        this.responseClass = responseClass;
    }

    public Class<T> getResponseClass() {
        return responseClass;
    }

    public abstract CallResponse processCallback(final T response);

    public abstract void processCallbackException(final Object response);
}
