/*
 * Second pipeline stage: pulls rotated NV21 frames from its input queue and, when the device info
 * reports image-to-H.264 support, scales each one into a new buffer in the encoder's color format
 * and puts it on the output queue. Otherwise it wraps the NV21 bytes in a YuvImage and sends them
 * straight to the mirror client. The loop runs until stop() sets the volatile flag or take() is
 * interrupted. Because take() returns null after a one-second timeout, a stop request is seen
 * within about a second even when no frames arrive.
 */
package com.teltetix.ezdisplay.encoder;

import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.media.MediaCodecInfo;

import com.teltetix.ezdisplay.helper.VideoCodecHelper;
import com.teltetix.ezdisplay.utils.YuvUtils;
import com.teltetix.stats.FpsProber;
import app.control.MediaPlayerManager;

import org.jcodec.common.model.Size;

/**
 * Scales frames into the encoder's color format, or sends them as still images
 * when H.264 is not supported.
 */
public class ColorConvertWorker implements Runnable {
    private static final String threadName = "b";
    private final FrameQueue inputQueue;
    private final FrameQueue outputQueue;
    private volatile boolean stopped;
    /**
     * scaleTimer brackets convertFrame; outputTimer is only reset here.
     */
    private FpsProber scaleTimer = new FpsProber();
    private FpsProber outputTimer = new FpsProber();

    public ColorConvertWorker(FrameQueue inputQueue, FrameQueue outputQueue) {
        this.inputQueue = inputQueue;
        this.outputQueue = outputQueue;
        scaleTimer.reset();
        outputTimer.reset();
    }

    public void run() {
        Thread.currentThread().setName(threadName);
        Frame frame = null;
        while (!stopped) {
            try {
                // A null result means the one-second poll timed out, so the null check below skips
                // processing and the loop rechecks the stop flag.
                frame = inputQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
                stopped = true;
            }
            if (frame != null) {
                if (MediaPlayerManager.getInstance().getDeviceInfo().supportImageToH264()) {


                    // Output dimensions come from the device info and the frame's rotation, not
                    // directly from the input size.
                    Size outFrameSize = YuvUtils.getScaledSize(MediaPlayerManager.getInstance().getDeviceInfo(), frame.getSize().getWidth(), frame.getSize().getHeight(), frame.getRotation());
                    // YUV 4:2:0 needs one luma byte per pixel plus half as much again for chroma:
                    // a 640x360 target gives 230400 * 3 / 2 = 345600 bytes.
                    byte[] outData = new byte[outFrameSize.getWidth() * outFrameSize.getHeight() * 3 / 2];
                    convertFrame(frame, outData, outFrameSize);
                    Frame outFrame = new Frame(outData, outFrameSize);
                    try {
                        // If the encoding stage hasn't taken the previous frame yet, put()
                        // discards it, so this stage doesn't wait on the encoder.
                        outputQueue.put(outFrame);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    Size s = frame.getSize();

                    // Frames on this path are sent at the size they arrived with, without scaling
                    // or color conversion.
                    YuvImage image = new YuvImage(frame.getData(),
                            ImageFormat.NV21, s.getWidth(),
                            s.getHeight(), null);

                    MediaPlayerManager.getInstance().getMirrorClient().sendImage(image, 70);
                }
            }
        }
    }

    private Size convertFrame(Frame frame, byte outFrame[], Size outSize) {
        scaleTimer.begin();
        byte[] inData = frame.getData();
        Size inSize = frame.getSize();
        long s = System.currentTimeMillis();

        // The codec's supported format picks the layout: planar gives I420 (separate U and V
        // planes), and semi-planar gives NV12 (interleaved UV, the reverse byte order of NV21).
        // Any other format leaves outFrame as allocated.
        switch (VideoCodecHelper.getSupportedColorFormat()) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                YuvUtils.scaleNV21ToI420(inData, outFrame, inSize.getWidth(), inSize.getHeight(), outSize.getWidth(),
                        outSize.getHeight());
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                YuvUtils.scaleNV21toNV12(inData, outFrame, inSize.getWidth(), inSize.getHeight(), outSize.getWidth(),
                        outSize.getHeight());
                break;
        }
        scaleTimer.end();
        // The returned size is the one passed in, and run() uses outSize directly.
        return outSize;
    }

    public void stop() {
        stopped = true;
    }
}
