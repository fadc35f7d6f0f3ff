package com.teltetix.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows one image stream (e.g. a stand-by picture) on a receiver through a passcode link.
 */
public class StreamPlayer {
    private final RemoteDisplayConnection connection;

    StreamPlayer(RemoteDisplayConnection connection) {
        this.connection = connection;
    }

    public void play(InputStream input) throws IOException {
        connection.sendJpegEncodedScreenData(input);
    }

    void close() {
        RemoteDisplayManager.releaseConnection(connection);
    }
}
