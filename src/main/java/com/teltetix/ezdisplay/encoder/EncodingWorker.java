/*
 * Last pipeline stage: takes converted frames from the queue, lazily creates a VideoEncoder sized
 * to each frame, and feeds it the bytes, while both encoder callbacks forward output to the mirror
 * client. Encoding and release() share the instance lock, so a release() from another thread waits
 * for an encode in progress. The stop flag is rechecked under that lock, so once stop() has been
 * seen, no further frame reaches the encoder.
 */
package com.teltetix.ezdisplay.encoder;

import android.media.MediaCodec;

import com.teltetix.ezdisplay.codec.VideoEncoder;
import com.teltetix.stats.FpsProber;
import app.control.MediaPlayerManager;

import org.jcodec.common.model.Size;

/**
 * Takes converted frames from the queue, encodes them and hands the output to the mirror client.
 */
public class EncodingWorker implements Runnable {
    private static final String threadName = "a";
    private final FrameQueue frameQueue;
    private volatile boolean stopped;
    private FpsProber feedTimer = new FpsProber();
    private FpsProber encodeTimer = new FpsProber();
    private VideoEncoder encoder;

    public EncodingWorker(FrameQueue frameQueue) {
        this.frameQueue = frameQueue;
        feedTimer.reset();
        encodeTimer.reset();

    }

    public void run() {
        Thread.currentThread().setName(threadName);
        Frame frame = null;
        while (!stopped) {
            try {
                frame = frameQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
                stopped = true;
            }
            // Holding the lock keeps release() from nulling encoder between ensureEncoder and
            // encode.
            synchronized (this) {
                if (frame != null && !stopped) {
                    Size s = frame.getSize();
                    ensureEncoder(s.getWidth(), s.getHeight());

                    encodeTimer.begin();
                    encoder.encode(frame.getData());
                }
            }
        }

    }

    /**
     * Runs only under the instance lock taken in run(). The encoder's input size is compared with
     * the 4:2:0 byte count (1280x720 gives 1382400), and a mismatch releases it so a new one is
     * built below.
     */
    private void ensureEncoder(final int width, final int height) {

        // Recreate the encoder when the frame size changes
        if (encoder != null && encoder.getInputSize() != width * height * 3 / 2) {
            release();
        }
        encodeTimer.begin();
        if (encoder == null) {
            encoder = new VideoEncoder();
            // The 24 and 3840000 are fixed settings passed to configure and don't vary with frame
            // size.
            encoder.configure(width, height, 24, 3840000);
            // Both callbacks send each frame's bytes from its start.
            encoder.setRawFrameCallback(new VideoEncoder.RawFrameCallback() {
                @Override
                public void onRawFrame(byte[] frame) {
                    MediaPlayerManager.getInstance().getMirrorClient().sendH264Frame(frame, 0, frame.length);
                }
            });
            encoder.setEncodedFrameCallback(new VideoEncoder.EncodedFrameCallback() {

                @Override
                public void onEncodedFrame(byte[] frame, int frameSize, int flags,
                              MediaCodec.BufferInfo bufferInfo) {
                    // The timer ends on the encoder's output callback, pairing with the begin()
                    // before encode().
                    encodeTimer.end();
                    long ts = System.currentTimeMillis();
                    MediaPlayerManager.getInstance().getMirrorClient().sendH264Frame(frame, 0, frameSize);
                }
            });
        }
    }

    /**
     * Synchronized so it can't run in the middle of an encode in run(). Afterwards encoder is
     * null, so a later frame would make ensureEncoder build a fresh one.
     */
    public synchronized void release() {
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
    }

    public void stop() {
        stopped = true;
    }
}
