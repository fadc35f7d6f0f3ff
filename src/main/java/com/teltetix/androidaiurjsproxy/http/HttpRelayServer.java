/*
 * Extends the base server by registering GET, POST and HEAD handlers at one location, next to the
 * inherited OPTIONS route. The GET and POST handlers are started in the constructor and stopped
 * before the base server shuts down.
 */
package com.teltetix.androidaiurjsproxy.http;

import android.content.Context;

public class HttpRelayServer extends HttpServer {

    private RelayHandler fileCache;
    private RelayHandler resourceCache;

    public HttpRelayServer(Context context) {
        // Port 0 lets the listener pick a free port, read back later through getPort.
        this(context, 0);
    }

    public HttpRelayServer(Context context, int port) {
        this(context, port, "/");
    }

    public HttpRelayServer(Context context, int port, String location) {
        super(context, port, location);

        fileCache = new FileCacheHandler(context.getCacheDir());
        fileCache.start();
        router.get(location, fileCache);

        resourceCache = new ResourceCacheHandler(context.getCacheDir());
        resourceCache.start();
        router.post(location, resourceCache);

        router.addAction("HEAD", location, new HeadHandler());
    }

    @Override
    public void stop() {
        if (fileCache != null) {
            fileCache.stop();
        }
        if (resourceCache != null) {
            resourceCache.stop();
        }
        super.stop();
    }
}
