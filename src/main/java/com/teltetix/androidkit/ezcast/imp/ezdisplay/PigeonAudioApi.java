/*
 * Streams encoded audio to a projector by handing the input stream to the connection held in the
 * shared base class. The call does nothing until connect has opened that connection, and nothing
 * after disconnect.
 */
package com.teltetix.androidkit.ezcast.imp.ezdisplay;

import com.teltetix.androidkit.ezcast.AudioApi;
import com.teltetix.androidkit.ezcast.AudioApiBuilder;

import java.io.IOException;
import java.io.InputStream;

public class PigeonAudioApi extends PigeonBaseApi implements AudioApi {
    public PigeonAudioApi(AudioApiBuilder audioApiBuilder) {
        super(audioApiBuilder);
    }

    @Override
    public void sendAudioEncodedData(InputStream input, int size, int durationUsec) throws IllegalArgumentException, IOException {
        {
            if (session != null) {
                session.sendAudioEncodedData(input);
            }
        }
    }
}
