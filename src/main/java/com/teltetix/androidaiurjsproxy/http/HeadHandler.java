package com.teltetix.androidaiurjsproxy.http;

import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

/** HEAD: tells a page script that the relay is up (200, no body). */
public class HeadHandler implements HttpServerRequestCallback {

    @Override
    public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        response.getHeaders().set("Access-Control-Allow-Origin", "*");
        response.code(200);
        response.end();
    }
}
