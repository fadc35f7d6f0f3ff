package com.teltetix.androidkit.ezcast;

import java.io.IOException;
import java.io.InputStream;

/**
 * Sends encoded audio to the receiver.
 */
public interface AudioApi extends Api {
    void sendAudioEncodedData(InputStream encodedData, int size, int durationUsec) throws IllegalArgumentException, IOException;
}
