/*
 * Wraps an AndroidAsync HTTP server bound to a local port. It answers CORS preflight OPTIONS
 * requests at one location and logs each request and server error. Subclasses add routes to the
 * protected router in their constructors, and start then binds the socket, installs a process-wide
 * cookie policy and logs the URL. getPort and getUrl read the bound socket, so start must have run
 * first.
 */
package com.teltetix.androidaiurjsproxy.http;

import android.content.Context;
import android.util.Log;

import com.koushikdutta.async.http.Headers;

import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import com.koushikdutta.async.callback.CompletedCallback;

import com.koushikdutta.async.AsyncServerSocket;

public class HttpServer {

    protected AsyncHttpServer router;

    protected AsyncServerSocket listener;

    protected int port;

    protected boolean running = false;

    private HttpServer() {}

    public HttpServer(Context context) {
        this(context, 0, null);
    }

    public HttpServer(Context context, int port, String location) {
        this.port = port;
        // onRequest only logs; returning false leaves the request to the registered routes.
        this.router = new AsyncHttpServer() {
            @Override
            protected boolean onRequest(AsyncHttpServerRequest req, AsyncHttpServerResponse resp) {
                Log.d("HttpServer", "onRequest:"+req.getMethod()+" "+req.getPath());
                return false;
            }
        };

        // Answers preflight requests with a wildcard origin so pages from other origins can call
        // the server; the response ends with no body.
        router.addAction("OPTIONS", location, new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest req, AsyncHttpServerResponse resp) {
                Headers headers = resp.getHeaders();
                headers.set("Access-Control-Allow-Origin", "*");
                headers.set("Access-Control-Allow-Methods","GET, POST, PUT, OPTIONS, HEAD");
                headers.set("Access-Control-Allow-Headers","X-Requested-With, accept, content-type");
                resp.end();
            }
        });


        router.setErrorCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                Log.e("HttpServer", "httpServer error:",ex);
            }
        });
    }

    public int getPort() {

        // Reads the port actually bound, which differs from the field when port 0 was requested;
        // listener stays null until start runs.
        return this.listener.getLocalPort();
    }

    public String getUrl() {
        try {
            return new URL("http", "localhost", getPort(), "/").toString();
        }
        catch (MalformedURLException e) {
            Log.e("HttpServer", e.getLocalizedMessage());
            return null;
        }
    }

    public void start() {
        if (!running) {

            // The running flag stops start from binding twice; stop resets it so start can listen
            // again.
            this.running = true;
            this.listener = router.listen(this.port);


            // Installs a JVM-wide default cookie handler on each start; the null store argument
            // makes CookieManager use its default in-memory store.
            CookieHandler.setDefault(new CookieManager(null, new CookiePolicy() {
                @Override
                public boolean shouldAccept(URI uri, HttpCookie cookie) {
                    // Reject cookies from dailymotion.com hosts
                    if (uri != null && uri.getHost() != null && uri.getHost().indexOf("dailymotion.com") >= 0)
                        return false;

                    return true;
                }
            }));



            Log.d("HttpServer", "start service at " + getUrl());
        }
    }

    public void stop() {
        router.stop();
        this.running = false;
    }
}
