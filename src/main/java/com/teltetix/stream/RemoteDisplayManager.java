/*
 * Builds RemoteDisplayConnection objects whose hello carries "client": "android", and closes them.
 * Each create call opens a new background link at once. releaseConnection accepts null and lets
 * frames already queued go out before the socket closes.
 */
package com.teltetix.stream;

import com.teltetix.falcon.Falcon;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Opens and closes links to receivers.
 */
public class RemoteDisplayManager {

    public static RemoteDisplayConnection createConnection(InetAddress address, Falcon.ProjectorInfo info) {
        // Uses the projector's port and a hello holding only the client key.
        return createConnection(address, info.getPort(), null);
    }

    public static RemoteDisplayConnection createConnection(InetAddress address, int port, JSONObject hello) {
        // A hello passed in is changed in place, so the caller's own object also gains the client
        // key.
        JSONObject h = hello != null ? hello : new JSONObject();
        try {
            h.put("client", "android");
        } catch (JSONException ignored) {
        }
        return new RemoteDisplayConnection(address, port, h);
    }

    /**
     * A link by address text, for a status view; the version is passed on in the hello.
     */
    public static RemoteDisplayConnection obtainConnection(String version, String address, int port) {
        try {
            // getByName may block on a DNS lookup. An unresolvable address becomes an
            // IllegalArgumentException whose message is the address text.
            return createConnection(InetAddress.getByName(address), port, new JSONObject().put("version", version));
        } catch (UnknownHostException | JSONException e) {
            throw new IllegalArgumentException(address, e);
        }
    }

    public static void releaseConnection(RemoteDisplayConnection connection) {
        if (connection != null) {
            connection.close();
        }
    }
}
