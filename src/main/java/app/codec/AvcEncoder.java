/*
 * Wraps a MediaCodec H.264 encoder that is fed byte arrays. configure must run before encode or
 * getFrameSize. encode queues one raw frame, stamped from a frame counter, then drains every
 * output buffer the codec has ready without waiting, and sends codec config and encoded frames to
 * different listeners. release stops and frees the codec; encoding again needs a new configure.
 */
package app.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

import app.auth.ScreenSizeUtil;

/**
 * H.264 encoder for YUV 4:2:0 frames (in the layout ScreenSizeUtil.getColorFormat names) over
 * MediaCodec. The codec config (SPS/PPS) goes to the config listener, every encoded frame to the
 * output listener, on the thread that calls encode.
 */
public class AvcEncoder {
    public interface ConfigListener {
        void onConfigData(byte[] buf);
    }

    public interface OutputListener {
        void onOutput(byte[] buf, int offset, int size, MediaCodec.BufferInfo bufferInfo);
    }

    private MediaCodec codec;
    private int frameSize;
    private int frameRate;
    private long frameCount;
    private ConfigListener configListener;
    private OutputListener outputListener;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    public void configure(int width, int height, int frameRate, int bitRate) {
        // YUV 4:2:0 uses 1.5 bytes a pixel: 1280 x 720 gives 921600 * 3 / 2 = 1382400 bytes.
        this.frameSize = width * height * 3 / 2;
        this.frameRate = frameRate;
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        int colorFormat = ScreenSizeUtil.getColorFormat();
        // A color format of 0 from ScreenSizeUtil falls back to YUV420 semi-planar.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat != 0 ? colorFormat : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // Asks for a key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            // A device without an AVC encoder fails here, before any codec state is set.
            throw new IllegalStateException("no H.264 encoder", e);
        }
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
    }

    /** Bytes of one input frame: width * height * 3 / 2. */
    public int getFrameSize() {
        return frameSize;
    }

    public void setConfigListener(ConfigListener configListener) {
        this.configListener = configListener;
    }

    public void setOutputListener(OutputListener outputListener) {
        this.outputListener = outputListener;
    }

    /** Queues one frame and hands out whatever output the codec has ready. */
    public void encode(byte[] frame) {
        // Waits up to 10 ms (10000 microseconds) for a free input buffer. If none frees up, this
        // frame is dropped, but ready output is still drained below.
        int in = codec.dequeueInputBuffer(10000);
        if (in >= 0) {
            ByteBuffer buffer = codec.getInputBuffer(in);
            buffer.clear();
            // A frame longer than the buffer is cut to fit; a shorter one fills only part of it.
            int length = Math.min(frame.length, buffer.remaining());
            buffer.put(frame, 0, length);
            // Timestamp in microseconds: at 30 fps, frame 3 gets 3 * 1000000 / 30 = 100000.
            // Multiplying as a long first keeps large frame counts from overflowing.
            codec.queueInputBuffer(in, 0, length, frameCount++ * 1000000L / frameRate, 0);
        }
        int out;
        // With a timeout of 0, any negative code, such as no output yet or a format change, ends
        // the loop; output for a frame may come out during a later encode call.
        while ((out = codec.dequeueOutputBuffer(info, 0)) >= 0) {
            ByteBuffer buffer = codec.getOutputBuffer(out);
            // A fresh copy, so the listener may keep the bytes after the codec buffer is released
            // below.
            byte[] data = new byte[info.size];
            buffer.position(info.offset);
            buffer.get(data, 0, info.size);
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                if (configListener != null) {
                    configListener.onConfigData(data);
                }
            } else if (outputListener != null) {
                // The offset and size refer to the copy. info is reused on the next dequeue, so
                // the listener must read it before returning.
                outputListener.onOutput(data, 0, data.length, info);
            }
            codec.releaseOutputBuffer(out, false);
        }
    }

    public void release() {
        if (codec != null) {
            try {
                // stop throws IllegalStateException in some codec states; it is ignored so that
                // release still frees the codec.
                codec.stop();
            } catch (IllegalStateException ignored) {
            }
            codec.release();
            codec = null;
        }
    }
}
