package com.ea.nimble;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * One HTTP request for Network.sendRequest: a GET with no body and no headers until set.
 */
public class HttpRequest implements IHttpRequest {
    public URL url;
    public Method method = Method.GET;
    /**
     * When not null, Network turns on output and sends it as the body.
     */
    public ByteArrayOutputStream data;
    public HashMap<String, String> headers = new HashMap<String, String>();

    public HttpRequest(URL url) {
        this.url = url;
    }
}
