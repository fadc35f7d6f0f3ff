/*
 * Single-slot frame buffer between pipeline threads that keeps only the newest frame and carries
 * the frame size its stages share.
 */
package app.encoding;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jcodec.common.model.Size;

public class FrameQueue {
    private ArrayBlockingQueue<Frame> frames;
    private Size size;

    public FrameQueue(Size size) {
        this.frames = new ArrayBlockingQueue<Frame>(1);
        this.size = size;
    }

    /**
     * Waits up to one second and returns null on timeout, which lets consumer loops recheck their
     * stopped flags.
     */
    public Frame poll() throws InterruptedException {
        return frames.poll(1, TimeUnit.SECONDS);
    }

    public Size getSize() {
        return size;
    }

    public void offer(Frame frame) throws InterruptedException {
        // drop the pending frame so only the newest one is kept
        if (frames.size() == 1) {
            ArrayList<Frame> list = new ArrayList<Frame>();
            frames.drainTo(list);
        }
        long currentTime = System.currentTimeMillis();

        frames.put(frame);
    }
}
