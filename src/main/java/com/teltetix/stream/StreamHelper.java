/*
 * Opens a link whose hello asks for the "stream" api with a passcode, and wraps it in a
 * StreamPlayer. close releases that link and accepts null.
 */
package com.teltetix.stream;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetAddress;

/**
 * Opens a passcode link for a StreamPlayer; null when the address is bad.
 */
public class StreamHelper {

    public static StreamPlayer connect(String ip, String password, int port) {
        try {
            JSONObject hello = new JSONObject().put("api", "stream").put("passcode", password);
            // An unresolvable ip throws UnknownHostException, which is an IOException, so the
            // caller gets null. A null password leaves the passcode key out, because org.json's
            // put removes a key given null.
            return new StreamPlayer(RemoteDisplayManager.createConnection(InetAddress.getByName(ip), port, hello));
        } catch (JSONException | java.io.IOException e) {
            return null;
        }
    }

    public static void close(StreamPlayer player) {
        if (player != null) {
            player.close();
        }
    }
}
