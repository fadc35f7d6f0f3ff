/*
 * Sends and receives JSON-RPC text over the projector link. On connect it registers two listeners.
 * The first passes JSONRPC_REPLY payloads to the MessageListener with a "JSONRPC:" prefix. The
 * second reports a remote disconnect request to the connection manager. Both callbacks are posted
 * to the main looper. Sending writes "version:json" on the current session and reports an
 * IOException as a connection failure.
 */
package com.teltetix.androidkit.ezcast.imp.ezdisplay;

import android.os.Handler;
import android.os.Looper;

import com.teltetix.androidkit.ezcast.MessageApi;
import com.teltetix.androidkit.ezcast.MessageApiBuilder;
import com.teltetix.stream.RemoteDisplayConnection;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * JSON-RPC messages over the projector link; messages are heard on the main thread.
 */
public class PigeonMessageApi extends PigeonBaseApi implements MessageApi {
    private final MessageListener messageListener;
    /**
     * Both callbacks are posted through this handler, so the listeners run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RemoteDisplayConnection.DataListener dataListener;
    private RemoteDisplayConnection.ConnectionListener disconnectListener;

    public PigeonMessageApi(MessageApiBuilder builder) {
        super(builder);
        messageListener = builder.getMessageListener();
    }

    @Override
    protected void onConnected(RemoteDisplayConnection session) {
        dataListener = (connection, type, payload) -> {
            // Other payload types are ignored, and nothing is decoded when no listener is set.
            if (type == RemoteDisplayConnection.JSONRPC_REPLY && messageListener != null) {
                final String message = "JSONRPC:" + new String(payload, StandardCharsets.UTF_8);
                handler.post(() -> messageListener.onReceiveMessage(PigeonMessageApi.this, message));
            }
        };
        disconnectListener = new RemoteDisplayConnection.ConnectionListener() {
            @Override
            public void requestToDisconnect(RemoteDisplayConnection connection) {
                // Only a manager that implements MessageApi.ConnectionManager is told; otherwise
                // the request is dropped.
                if (connectionManager instanceof MessageApi.ConnectionManager) {
                    handler.post(() -> ((MessageApi.ConnectionManager) connectionManager).onDisconnect(PigeonMessageApi.this));
                }
            }
        };
        session.addDataListener(dataListener);
        session.addListener(disconnectListener);
    }

    @Override
    protected void onDisconnected(RemoteDisplayConnection session) {
        session.removeDataListener(dataListener);
        session.removeListener(disconnectListener);
    }

    @Override
    public void sendJSONRPC(String json) {
        sendJSONRPC(DEFAULT_VERSION, json);
    }

    @Override
    public void sendJSONRPC(int version, String json) {
        // Read once into a local so the null check and the send use the same session even if the
        // field changes in between.
        RemoteDisplayConnection s = session;
        if (s != null) {
            try {
                // For example, version 2 and {"a":1} go out as 2:{"a":1}.
                s.send(RemoteDisplayConnection.JSONRPC, version + ":" + json);
            } catch (IOException e) {
                onConnectionFailed(s, e);
            }
        }
    }
}
