/*
 * First pipeline stage: submit() wraps caller NV21 bytes in a Frame and queues it on a private
 * one-slot queue. The run() loop takes each frame, optionally mirrors it, and rotates it into a
 * reused buffer. It then passes a copy to the listener and then to the output queue. All
 * dimensions come from the output queue's size rather than from the data, so submitted arrays must
 * match that size. If the rotation buffer cannot be allocated, frames pass through unrotated.
 */
package app.encoding;

import app.timing.Stopwatch;

import com.teltetix.ezdisplay.utils.YuvUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.jcodec.common.model.Size;

public class FrameRotator implements Runnable {

    private static final String TAG = FrameRotator.class.getSimpleName();
    private final FrameQueue inputQueue;
    private final FrameQueue outputQueue;
    private final FramePipeline.FrameListener listener;
    private ByteBuffer rotatedBuffer;
    private byte[] rotatedData;
    private final Stopwatch normalizeTimer = new Stopwatch();
    private final Stopwatch rotateTimer = new Stopwatch();
    private volatile boolean stopped = false;

    public FrameRotator(FrameQueue outputQueue, FramePipeline.FrameListener listener) {
        this.listener = listener;
        this.outputQueue = outputQueue;
        this.inputQueue = new FrameQueue(outputQueue.getSize());

        normalizeTimer.reset();
        rotateTimer.reset();
    }

    private void normalizeFrame(byte[] yuvBytes, Size size) {
        normalizeTimer.start();
        YuvUtils.flipNV21Horizontal(yuvBytes, size);
        normalizeTimer.stop();
    }

    /**
     * Reallocates only when the needed byte count changes; on OutOfMemoryError the buffer becomes
     * null, and run() then forwards the unrotated data.
     */
    private void ensureBuffer(int targetSize) {
        if (rotatedBuffer == null || (rotatedBuffer.capacity() !=  targetSize)) {
            try {
                rotatedBuffer = ByteBuffer.allocate(targetSize);
            } catch (OutOfMemoryError oom) {
                rotatedBuffer = null;
            }
        }
    }

    /**
     * Reads width and height from the output queue. 90 and 270 swap them, so 1280x720 becomes
     * 720x1280; 0 copies the data as is, and any other angle writes nothing and returns the
     * queue's size.
     */
    private Size rotate(byte[] data, int angle) {
        Size frameSize = outputQueue.getSize();
        Size outputSize = outputQueue.getSize();
        rotateTimer.start();
        if (angle == 0) {
            rotatedBuffer.put(data);
            outputSize = new Size(frameSize.getWidth(), frameSize.getHeight());
        } else if (angle == 90) {
            YuvUtils.rotateNV21(data, rotatedBuffer.array(), frameSize.getWidth(), frameSize.getHeight(), 90);
            outputSize = new Size(frameSize.getHeight(), frameSize.getWidth());
        } else if (angle == 180) {
            YuvUtils.rotateNV21(data, rotatedBuffer.array(), frameSize.getWidth(), frameSize.getHeight(), 180);
            outputSize = new Size(frameSize.getWidth(), frameSize.getHeight());
        } else if (angle == 270) {
            YuvUtils.rotateNV21(data, rotatedBuffer.array(), frameSize.getWidth(), frameSize.getHeight(), 270);
            outputSize = new Size(frameSize.getHeight(), frameSize.getWidth());
        }

        rotateTimer.stop();
        return outputSize;
    }

    /**
     * Does not copy data; the Frame and later the in-place mirroring in run() use the caller's
     * array.
     */
    public void submit(byte[] data, int format, int rotation) {
        Size s = outputQueue.getSize();
        Frame frame = new Frame(data, s, format, rotation);

        try {
            inputQueue.offer(frame);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        Thread.currentThread().setName(TAG);

        Frame frame = null;

        while (!stopped) {
            try {
                frame = inputQueue.poll();
            } catch (InterruptedException e) {
                e.printStackTrace();
                stopped = true;
            }

            if (frame != null) {
                Size size = frame.getSize();
                int format = frame.getFormat();

                byte[] data = frame.getData();

                int rotation = frame.getRotation();

                // prepare rotated buffer
                int targetSize = (int) (size.getWidth() * size.getHeight() * 1.5);
                // NV21 needs 1.5 bytes per pixel: 1280x720 needs 1382400 bytes.
                ensureBuffer(targetSize);

                // normalize yuv image
                if (format == 1) {
                    // Format code 1 mirrors the frame horizontally in place, before rotation.
                    normalizeFrame(data, outputQueue.getSize());
                }

                // rotatedData is a copy of the reused backing array, so each outgoing frame owns
                // memory that the next rotation does not overwrite.
                if (rotatedBuffer != null) {
                    ((Buffer) rotatedBuffer).rewind();
                    // The angle-0 path uses a relative put, so without the rewind above the second
                    // frame would overflow the buffer.
                    Size rotatedSize = rotate(data, rotation);
                    rotatedData = rotatedBuffer.array().clone();

                    size = rotatedSize;
                } else {
                    rotatedData = data;
                }

                // The frame keeps its original rotation value even though the data is already
                // rotated; FrameConverter passes it to VideoSizeUtils.
                Frame convertedFrame = new Frame(rotatedData, size, format, rotation);

                if (listener != null) {
                    // Runs on this thread before the frame is queued.
                    listener.onFrame(convertedFrame);
                }

                try {
                    outputQueue.offer(convertedFrame);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void stop() {
        stopped = true;
    }
}
