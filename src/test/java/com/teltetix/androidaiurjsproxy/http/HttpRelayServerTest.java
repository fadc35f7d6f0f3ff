/*
 * Starts HttpRelayServer on a local port and drives it over plain HttpURLConnection. A POST stores
 * its body under the resource named by the url query parameter. A GET with the same query returns
 * that body with an open CORS header, and a request without url gets 400. The server is stopped in
 * finally, so a failed assertion does not leave its port open.
 */
package com.teltetix.androidaiurjsproxy.http;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class HttpRelayServerTest {

    @Test
    public void keepsAPostedResourceAndServesItToGets() throws Exception {
        HttpRelayServer server = new HttpRelayServer(RuntimeEnvironment.getApplication());
        server.start();
        try {
            // the relay's own address: the page scripts get it as AM_INTERNAL_SERVER_URL
            String relay = "http://127.0.0.1:" + server.getPort() + "/?url="
                    + URLEncoder.encode("http://cdn.invalid/lib.js", "UTF-8");

            // The .invalid domain never resolves, so the GET below can only succeed by returning
            // the body posted here.
            HttpURLConnection post = (HttpURLConnection) new URL(relay).openConnection();
            post.setRequestMethod("POST");
            post.setDoOutput(true);
            post.setRequestProperty("Content-Type", "text/plain");
            try (OutputStream out = post.getOutputStream()) {
                out.write("var lib = 1;".getBytes("UTF-8"));
            }
            assertEquals(200, post.getResponseCode());

            HttpURLConnection get = (HttpURLConnection) new URL(relay).openConnection();
            assertEquals(200, get.getResponseCode());
            assertEquals("*", get.getHeaderField("Access-Control-Allow-Origin"));
            assertEquals("var lib = 1;", read(get.getInputStream()));

            // Without a url parameter there is nothing to look up, and the relay answers 400.
            HttpURLConnection missing = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/").openConnection();
            assertEquals(400, missing.getResponseCode());
        } finally {
            server.stop();
        }
    }

    /**
     * Copies the stream into memory 1024 bytes at a time until read reports no more bytes, closes
     * it, and decodes the whole as UTF-8.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
