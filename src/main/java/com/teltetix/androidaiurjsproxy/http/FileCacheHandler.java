/*
 * Serves a remote http or https resource through the relay's cache folder. A missing or non-http
 * url gets 400, and a kept copy is sent at once; otherwise a pool of two threads downloads the
 * resource. The download is written to a part file, renamed onto the cache name and sent. A
 * non-2xx remote code is sent back as is, and an I/O failure as 502. stop() shuts the pool down
 * before the folder is emptied.
 */
package com.teltetix.androidaiurjsproxy.http;

import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * GET /?url=REMOTE: answers with the remote resource, from the cache when a copy is kept, else fetched
 * (off the server's thread), kept and sent. A remote error code is passed on.
 */
public class FileCacheHandler extends RelayHandler {

    /**
     * At most two downloads run at once; further requests wait in the pool's queue.
     */
    private final ExecutorService fetcher = Executors.newFixedThreadPool(2);

    public FileCacheHandler(File appCacheDir) {
        super(appCacheDir);
    }

    @Override
    public void onRequest(AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
        final String url = requestedUrl(request);
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            fail(response, 400, "url parameter missing or not http(s)");
            return;
        }
        final File file = cacheFile(url);
        // A copy is keyed only by the URL's digest, so once kept it is served until stop empties
        // the folder.
        if (file.isFile()) {
            sendFile(response, file, url);
            return;
        }
        fetcher.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    int code = connection.getResponseCode();
                    // Integer division passes any code from 200 to 299; 301 or 404 give 3 or 4 and
                    // are answered with that code.
                    if (code / 100 != 2) {
                        connection.disconnect();
                        fail(response, code, "remote answered " + code);
                        return;
                    }
                    // The thread id keeps two threads fetching the same URL from writing one part
                    // file, and the cache name appears only once the file is complete.
                    File part = new File(file.getPath() + "." + Thread.currentThread().getId() + ".part");
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        connection.disconnect();
                    }
                    part.renameTo(file);
                    sendFile(response, file, url);
                } catch (IOException e) {
                    fail(response, 502, "relay failed: " + e.getMessage());
                }
            }
        });
    }

    private static void sendFile(AsyncHttpServerResponse response, File file, String url) {
        allowOrigins(response);
        String path = android.net.Uri.parse(url).getPath();
        // The content type comes from the extension of the remote URL's path, else
        // application/octet-stream.
        String type = com.koushikdutta.async.http.server.AsyncHttpServer.tryGetContentType(path == null ? "" : path);
        response.setContentType(type != null ? type : "application/octet-stream");
        response.sendFile(file);
    }

    @Override
    public void stop() {
        // Running downloads are interrupted and queued ones dropped before the folder is emptied.
        fetcher.shutdownNow();
        super.stop();
    }
}
