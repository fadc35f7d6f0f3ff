/*
 * Single-slot hand-off between pipeline stages: put() discards any frame still waiting so the
 * newest wins. take() waits up to one second and returns null on timeout, so consumer loops can
 * recheck their stop flags. The stored size is fixed at construction.
 */
package com.teltetix.ezdisplay.encoder;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jcodec.common.model.Size;

public class FrameQueue {

    private Size size;
    private ArrayBlockingQueue<Frame> queue = new ArrayBlockingQueue<Frame>(1);
    public FrameQueue(Size size) {
        this.size = size;
    }

    public Size getSize() {
        return size;
    }

    // Keeps only the newest frame: a pending one is dropped
    public void put(Frame frame) throws InterruptedException {
        if (queue.size() == 1) {
            ArrayList<Frame> list = new ArrayList<>();
            queue.drainTo(list);
        }
        long ts = System.currentTimeMillis();

        queue.put(frame);
    }

    public Frame take() throws InterruptedException {
        return queue.poll(1, TimeUnit.SECONDS);


    }
}
