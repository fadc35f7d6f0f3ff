/*
 * Declares a callback-driven codec abstraction whose methods match MediaCodec's asynchronous
 * buffer API, where buffers are addressed by integer index.
 */
package com.teltetix.airplay.airtunes;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public interface CodecWrapper {
    /**
     * Indices delivered here are the ones getInputBuffer/queueInputBuffer and
     * getOutputBuffer/releaseOutputBuffer take back.
     */
    abstract class Callback {
        public abstract void onInputBufferAvailable (CodecWrapper codec, int index);
        public abstract void onOutputBufferAvailable (CodecWrapper codec, int index, MediaCodec.BufferInfo info);
    }
    void setCallback (Callback c);
    ByteBuffer getInputBuffer (int index);
    void queueInputBuffer (int index, int offset, int size, long presentationTimeUs, int flags);
    void releaseOutputBuffer (int index, boolean render);
    ByteBuffer getOutputBuffer (int index);
    void start();
    void stop();
}
