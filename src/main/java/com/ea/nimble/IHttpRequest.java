/*
 * Holds the HTTP methods a request may use: GET or POST.
 */
package com.ea.nimble;

public interface IHttpRequest {
    enum Method {
        GET,
        POST
    }
}
