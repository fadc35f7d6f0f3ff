/*
 * Wires three workers into a chain, each on its own thread of a three-thread pool. submitFrame
 * hands data to RotateWorker's internal queue, rotated frames travel through rawQueue to
 * ColorConvertWorker, and converted frames travel through encodeQueue to EncodingWorker. Every
 * queue holds one frame and drops the older one on put, so slow stages skip frames instead of
 * building a backlog.
 */
package com.teltetix.ezdisplay.encoder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jcodec.common.model.Size;

public class FramePipeline {
    public interface FrameListener {
        void onFrame(Frame inFrame);
    }
    private RotateWorker rotateWorker;
    private ColorConvertWorker convertWorker;
    private final EncodingWorker encodeWorker;
    private FrameQueue rawQueue;
    private FrameQueue encodeQueue;
    private ExecutorService executor = Executors.newFixedThreadPool(3);

    public FramePipeline(Size frameSize, FrameListener listener) {

        rawQueue = new FrameQueue(frameSize);
        encodeQueue = new FrameQueue(frameSize);

        rotateWorker = new RotateWorker(rawQueue, listener);
        convertWorker = new ColorConvertWorker(rawQueue, encodeQueue);
        encodeWorker = new EncodingWorker(encodeQueue);

        executor.execute(rotateWorker);
        executor.execute(convertWorker);
        executor.execute(encodeWorker);

    }

    /**
     * Returns at once after queuing, and when type is 1 the data array is later flipped in place.
     */
    public void submitFrame(byte[]data, int type, int rotation) {
        rotateWorker.enqueue(data, type, rotation);
    }

    /**
     * The encoder is stopped first, then released once any frame it is encoding is done. Each
     * worker exits only after its pending take() returns.
     */
    public void stop() {
        encodeWorker.stop();
        encodeWorker.release();
        rotateWorker.stop();
        convertWorker.stop();
        executor.shutdown();
    }
}
