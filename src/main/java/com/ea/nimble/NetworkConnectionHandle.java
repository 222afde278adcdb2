package com.ea.nimble;

/**
 * What a NetworkConnectionCallback is handed once a request has been answered or has failed.
 */
public class NetworkConnectionHandle {
    private final HttpResponse response;

    NetworkConnectionHandle(HttpResponse response) {
        this.response = response;
    }

    public HttpResponse getResponse() {
        return response;
    }
}
