package com.teltetix.androidaiurjsproxy.http;

import com.koushikdutta.async.http.body.AsyncHttpRequestBody;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * POST /?url=REMOTE with the resource as the body (text or JSON): keeps it as the copy of that URL, so the
 * GET handler serves it from then on.
 */
public class ResourceCacheHandler extends RelayHandler {

    public ResourceCacheHandler(File appCacheDir) {
        super(appCacheDir);
    }

    @Override
    public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String url = requestedUrl(request);
        AsyncHttpRequestBody<?> body = request.getBody();
        Object content = body == null ? null : body.get();
        if (url == null || content == null) {
            fail(response, 400, "url parameter and body needed");
            return;
        }
        File file = cacheFile(url);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            fail(response, 500, "not kept: " + e.getMessage());
            return;
        }
        allowOrigins(response);
        response.send("text/plain", "OK");
    }
}
