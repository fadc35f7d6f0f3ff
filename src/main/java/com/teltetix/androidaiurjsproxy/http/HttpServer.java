package com.teltetix.androidaiurjsproxy.http;

import android.content.Context;
import android.util.Log;

import c9.Headers;

import g9.AsyncHttpServer;
import g9.AsyncHttpServerRequest;
import g9.AsyncHttpServerResponse;
import g9.HttpServerRequestCallback;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import a9.CompletedCallback;

import z8.AsyncServerSocket;

public class HttpServer {

    protected AsyncHttpServer router;

    protected AsyncServerSocket listener;

    protected int port;

    protected boolean running = false;

    private HttpServer() {}

    public HttpServer(Context context) {
        // No location is given, so the OPTIONS handler gets a null location.
        this(context, 0, null);
    }

    public HttpServer(Context context, int port, String location) {
        this.port = port;
        this.router = new AsyncHttpServer() {
            @Override
            protected boolean l(AsyncHttpServerRequest req, AsyncHttpServerResponse resp) {
                Log.d("HttpServer", "onRequest:"+req.getMethod()+" "+req.getPath());
                return false;
            }
        };

        router.b("OPTIONS", location, new HttpServerRequestCallback() {
            @Override
            public void a(AsyncHttpServerRequest req, AsyncHttpServerResponse resp) {
                Headers headers = resp.a();
                // CORS preflight reply: any origin, the five listed methods, and only these
                // request headers; browsers refuse cross-origin calls that send other custom
                // headers.
                headers.a("Access-Control-Allow-Origin", "*");
                headers.a("Access-Control-Allow-Methods","GET, POST, PUT, OPTIONS, HEAD");
                headers.a("Access-Control-Allow-Headers","X-Requested-With, accept, content-type");
                resp.c();
            }
        });


        router.q(new CompletedCallback() {
            @Override
            public void d(Exception ex) {
                Log.e("HttpServer", "httpServer error:",ex);
            }
        });
    }

    /**
     * Valid only after start(); listener is null until then.
     */
    public int getPort() {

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

            this.running = true;
            this.listener = router.g(this.port);


            // Replaces the process-wide default cookie handler, so it affects every client that
            // consults CookieHandler.getDefault(); a null store gives CookieManager its own
            // in-memory store.
            CookieHandler.setDefault(new CookieManager(null, new CookiePolicy() {
                // The host check is a substring match, so any host containing that text,
                // subdomains included, is refused.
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
        router.r();
        // Cleared so that a later start() runs its body again.
        this.running = false;
    }
}
