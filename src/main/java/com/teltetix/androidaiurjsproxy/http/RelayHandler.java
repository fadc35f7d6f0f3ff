package com.teltetix.androidaiurjsproxy.http;

import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A handler of the local relay server that the injected page scripts call: the remote resource is named by
 * the "url" query parameter, and a copy of it is kept in a folder of the app's cache directory, one file
 * per URL. start() makes the folder, stop() empties it.
 */
public abstract class RelayHandler implements HttpServerRequestCallback {

    protected final File cacheDir;

    protected RelayHandler(File appCacheDir) {
        this.cacheDir = new File(appCacheDir, "relay");
    }

    public void start() {
        cacheDir.mkdirs();
    }

    public void stop() {
        File[] files = cacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /** The file that keeps the copy of the given URL. */
    protected File cacheFile(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            return new File(cacheDir, String.format("%032x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static String requestedUrl(AsyncHttpServerRequest request) {
        String url = request.getQuery() == null ? null : request.getQuery().getString("url");
        return url == null || url.isEmpty() ? null : url;
    }

    /** Pages on other origins call the relay: every answer allows them. */
    protected static void allowOrigins(AsyncHttpServerResponse response) {
        response.getHeaders().set("Access-Control-Allow-Origin", "*");
    }

    protected static void fail(AsyncHttpServerResponse response, int code, String message) {
        allowOrigins(response);
        response.code(code);
        response.send("text/plain", message);
    }
}
