package com.teltetix.androidkit.ezcast;

/**
 * JSON-RPC messages to and from the receiver. A received message reaches the listener as
 * "JSONRPC:&lt;version&gt;:&lt;json&gt;".
 */
public interface MessageApi extends Api {
    int DEFAULT_VERSION = 2;

    interface MessageListener {
        void onReceiveMessage(MessageApi api, String message);
    }

    interface ConnectionManager extends com.teltetix.androidkit.ezcast.ConnectionManager {
        void onDisconnect(MessageApi api);
    }

    void sendJSONRPC(String json);

    void sendJSONRPC(int version, String json);
}
