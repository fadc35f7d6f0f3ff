/*
 * Holder for one frame's pixel bytes, size, type and rotation as it moves between pipeline queues.
 * The two-argument constructor leaves type and rotation at 0.
 */
package com.teltetix.ezdisplay.encoder;

import org.jcodec.common.model.Size;

public class Frame {

    private byte[] data;
    private Size size;
    /**
     * A type of 1 makes RotateWorker flip the frame horizontally.
     */
    private int type;
    private int rotation;


    public Frame(byte[] data, Size size) {
        this.data = data;
        this.size = size;
    }

    public Frame(byte[] data, Size frameSize, int type, int rotation) {
        this.data = data;
        this.size = frameSize;
        this.type = type;
        this.rotation = rotation;
    }

    public byte[] getData() {
        return data;
    }

    public Size getSize() {
        return size;
    }

    public int getType() {
        return type;
    }


    public int getRotation() {
        return rotation;
    }
}
