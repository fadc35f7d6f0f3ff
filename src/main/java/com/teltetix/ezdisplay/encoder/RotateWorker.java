/*
 * First pipeline stage: enqueue() stamps caller data with the pipeline's frame size and puts it on
 * an internal one-slot queue. The worker thread takes each frame, flips type-1 frames horizontally
 * in place, rotates the NV21 data into a reused buffer by 0, 90, 180 or 270 degrees, clones the
 * result, shows it to the listener and puts it on the output queue. If the buffer can't be
 * allocated, frames pass through unrotated. stop() interrupts the worker thread so a waiting poll
 * ends at once.
 */
package com.teltetix.ezdisplay.encoder;

import com.teltetix.ezdisplay.utils.YuvUtils;
import com.teltetix.stats.FpsProber;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.jcodec.common.model.Size;

/**
 * Rotates incoming frames and passes them on to the next stage.
 */
public class RotateWorker implements Runnable {

    private static final String threadName = "d";
    private volatile boolean stopped = false;
    /**
     * Captured in run() so stop() can interrupt a thread blocked in take().
     */
    private volatile Thread workerThread;
    private final FrameQueue outputQueue;
    private final FpsProber copyTimer = new FpsProber();
    private final FpsProber rotateTimer = new FpsProber();
    /**
     * Reused across frames and reallocated only when the needed byte count changes.
     */
    private ByteBuffer buffer;
    private byte[] rotated;
    private final FramePipeline.FrameListener listener;
    private final FrameQueue inputQueue;

    public RotateWorker(FrameQueue outputQueue, FramePipeline.FrameListener listener) {
        this.listener = listener;
        this.outputQueue = outputQueue;
        // The internal queue shares the output queue's size, which enqueue() attaches to every
        // incoming frame.
        inputQueue = new FrameQueue(outputQueue.getSize());
        copyTimer.reset();
        rotateTimer.reset();
    }

    public void enqueue(byte[] data, int type, int rotation) {
        // Callers must pass data laid out for the pipeline's frame size, since that size is
        // attached here whatever the array holds.
        Size roatedSize = outputQueue.getSize();
        Frame inFrame = new Frame(data, roatedSize, type, rotation);
        try {
            inputQueue.put(inFrame);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void ensureBuffer(int bufSize) {
        if (buffer == null || buffer.capacity() != bufSize) {
            try {
                // An OutOfMemoryError leaves buffer null, and run() then forwards the unrotated
                // data with its original size.
                buffer = ByteBuffer.allocate(bufSize);
            } catch (OutOfMemoryError err) {
                buffer = null;
            }
        }
    }

    private void copyFrame(byte[] data, Size decodedSize) {
        copyTimer.begin();
        YuvUtils.flipNV21Horizontal(data, decodedSize);
        copyTimer.end();
    }

    /**
     * Rotation 0 copies via put(), which depends on the rewind done in run(). 90 and 270 swap
     * width and height, so 1280x720 becomes 720x1280. Any other value writes nothing and returns
     * the queue's size.
     */
    private Size rotateFrame(byte[] data, int rotation) {
        Size frameSize = outputQueue.getSize();
        Size rotatedSize = outputQueue.getSize();
        rotateTimer.begin();
        if (rotation == 0) {
            buffer.put(data);
            rotatedSize = new Size(frameSize.getWidth(), frameSize.getHeight());
        } else if (rotation == 90) {
            YuvUtils.rotateNV21(data, buffer.array(), frameSize.getWidth(), frameSize.getHeight(), 90);
            rotatedSize = new Size(frameSize.getHeight(), frameSize.getWidth());
        } else if (rotation == 180) {
            YuvUtils.rotateNV21(data, buffer.array(), frameSize.getWidth(), frameSize.getHeight(), 180);
            rotatedSize = new Size(frameSize.getWidth(), frameSize.getHeight());
        } else if (rotation == 270) {
            YuvUtils.rotateNV21(data, buffer.array(), frameSize.getWidth(), frameSize.getHeight(), 270);
            rotatedSize = new Size(frameSize.getHeight(), frameSize.getWidth());
        }
        rotateTimer.end();
        return rotatedSize;
    }

    public void run() {
        workerThread = Thread.currentThread();
        Thread.currentThread().setName(threadName);
        Frame inFrame = null;
        while (!stopped) {
            try {
                inFrame = inputQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
                stopped = true;
                break;
            }
            if (inFrame != null) {
                Size decodedSize = inFrame.getSize();
                int type = inFrame.getType();
                byte[] data = inFrame.getData();
                int rotation = inFrame.getRotation();
                Size rotatedSize = decodedSize;


                // NV21 takes 1.5 bytes per pixel, so 1280x720 needs 1382400 bytes.
                ensureBuffer((int) (decodedSize.getWidth() * decodedSize.getHeight() * 1.5));
                if (type == 1) {
                    // The flip uses the pipeline size and modifies the caller's array directly.
                    copyFrame(data, outputQueue.getSize());
                }

                if (buffer != null) {
                    ((Buffer) buffer).rewind();
                    rotatedSize = rotateFrame(data, rotation);
                    // Each frame sent downstream gets its own copy of the rotated data.
                    rotated = buffer.array().clone();
                } else {
                    rotated = data;
                }

                Frame outFrame = new Frame(rotated, rotatedSize, type, rotation);
                if (listener != null) {
                    // The listener runs on this worker thread, before the frame is queued
                    // downstream.
                    listener.onFrame(outFrame);
                }

                try {
                    outputQueue.put(outFrame);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void stop() {
        // The interrupt makes a waiting poll throw InterruptedException, which ends the loop
        // through its break.
        stopped = true;
        Thread worker = workerThread;
        if (worker != null) {
            worker.interrupt();
        }
    }

}
