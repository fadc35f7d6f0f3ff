/*
 * Runs as the middle stage of the frame pipeline, repeatedly taking frames from an input queue.
 * For devices that accept H.264 from images, it scales each NV21 frame to the device's video size
 * in the encoder's color layout and hands the result to the output queue. Otherwise it sends the
 * frame straight to the player as an NV21 YuvImage with the argument 70. Polls wait at most the
 * queue's timeout, so stop() takes effect once the current poll returns, and an interrupt also
 * ends the loop.
 */
package app.encoding;

import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.media.MediaCodecInfo;

import app.auth.ScreenSizeUtil;
import app.control.MediaPlayerManager;
import app.timing.Stopwatch;
import app.util2.VideoSizeUtils;

import com.teltetix.ezdisplay.utils.YuvUtils;

import org.jcodec.common.model.Size;

public class FrameConverter implements Runnable {

    private static final String TAG = FrameConverter.class.getSimpleName();
    private final FrameQueue inputQueue;
    private final FrameQueue outputQueue;

    private volatile boolean stopped;

    private Stopwatch convertTimer = new Stopwatch();
    private Stopwatch scaleTimer = new Stopwatch();

    public FrameConverter(FrameQueue inputQueue, FrameQueue outputQueue) {
        this.inputQueue = inputQueue;
        this.outputQueue = outputQueue;

        convertTimer.reset();
        scaleTimer.reset();
    }

    /**
     * Writes the scaled frame into returnByte, choosing I420 or NV12 output by the color format
     * ScreenSizeUtil reports; any other format writes nothing. The size comes back unchanged, so
     * callers get back the target they passed in.
     */
    private Size convertFrame(Frame frame, byte[] returnByte, Size scaledSize) {
        convertTimer.start();
        byte[] data = frame.getData();
        Size frameSize = frame.getSize();

        long t = System.currentTimeMillis();

        // scale NV21 into the encoder's color format
        switch (ScreenSizeUtil.getColorFormat()) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                YuvUtils.scaleNV21ToI420(data, returnByte, frameSize.getWidth(), frameSize.getHeight(), scaledSize.getWidth(), scaledSize.getHeight());
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                YuvUtils.scaleNV21toNV12(data, returnByte, frameSize.getWidth(), frameSize.getHeight(), scaledSize.getWidth(), scaledSize.getHeight());
                break;
            default:
        }

        convertTimer.stop();
        return scaledSize;
    }

    @Override
    public void run() {
        Thread.currentThread().setName(TAG);

        Frame frame = null;
        while (!stopped) {
            try {
                frame = inputQueue.poll();
            } catch (InterruptedException e){
                e.printStackTrace();
                stopped = true;
            }

            if (frame != null) {
                // Checked for every frame, so the branch follows the current device info.
                if (MediaPlayerManager.getInstance().getDeviceInfo().supportImageToH264()) {
                    Size targetSize = VideoSizeUtils.deviceVideoSize(MediaPlayerManager.getInstance().getDeviceInfo(), frame.getSize().getWidth(), frame.getSize().getHeight(), frame.getRotation());

                    // 4:2:0 YUV needs a full luma plane plus two quarter-size chroma planes, so
                    // 1.5 bytes per pixel: 1280x720 gives 1382400 bytes.
                    byte[] scaledData = new byte[targetSize.getWidth() * targetSize.getHeight() * 3 / 2];

                    targetSize = this.convertFrame(frame, scaledData, targetSize);
                    Frame scaledFrame = new Frame(scaledData, targetSize);
                    try {
                        outputQueue.offer(scaledFrame);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    Size size = frame.getSize();
                    YuvImage image = new YuvImage(frame.getData(), ImageFormat.NV21, size.getWidth(), size.getHeight(), null);
                    MediaPlayerManager.getInstance().getPlayer().sendYuvImage(image, 70);
                }
            }
        }
    }

    public void stop() {
        stopped = true;
    }
}
