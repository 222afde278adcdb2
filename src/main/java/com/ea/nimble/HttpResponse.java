package com.ea.nimble;

import java.io.InputStream;

/**
 * The outcome of a request: the status and body (the error body on 4xx and 5xx), or, when no
 * answer came, no body and the error.
 */
public class HttpResponse {
    /**
     * 0 when no answer came; otherwise the HTTP status.
     */
    private final int statusCode;
    /**
     * Already read fully into memory: null when no answer came, empty when the answer had no body.
     */
    private final InputStream dataStream;
    private final Error error;

    HttpResponse(int statusCode, InputStream dataStream, Error error) {
        this.statusCode = statusCode;
        this.dataStream = dataStream;
        this.error = error;
    }

    public InputStream getDataStream() {
        return dataStream;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Error getError() {
        return error;
    }
}
