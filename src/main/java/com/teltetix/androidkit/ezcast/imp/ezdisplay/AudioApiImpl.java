/*
 * Forwards encoded audio to the display session held by the base class: AAC data from a
 * ByteBuffer, or other encoded audio read from an InputStream together with its duration in
 * microseconds. If no session is held, each call returns without sending.
 */
package com.teltetix.androidkit.ezcast.imp.ezdisplay;

import com.teltetix.androidkit.ezcast.AudioApi;
import com.teltetix.androidkit.ezcast.AudioApiBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import base.ApiBase;
import media.format.DisplaySession;

public class AudioApiImpl extends ApiBase implements AudioApi {
    public AudioApiImpl(AudioApiBuilder builder) {
        super(builder);
    }

    @Override
    public void sendAACAudioEncodedData(ByteBuffer encodedData, int size) throws IllegalArgumentException, IOException {
        // The field is read once into a local, so the null check and the send act on the same
        // reference even if the field changes in between.
        DisplaySession session = this.session;
        if (session != null) {
            session.sendAacEncodedData(encodedData, size);
        }
    }

    @Override
    public void sendAudioEncodedData(InputStream encodedData, int size, int durationUsec) throws IllegalArgumentException, IOException {
        DisplaySession session = this.session;
        if (session != null) {
            session.sendAudioEncodedData(encodedData, size, durationUsec);
        }
    }
}
