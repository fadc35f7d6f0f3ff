/*
 * Holds one video frame's pixel bytes with its size and, optionally, a format code and rotation
 * angle that the pipeline stages read back through getters.
 */
package app.encoding;

import org.jcodec.common.model.Size;

public class Frame {

    private Size size;
    private byte[] data;
    private int format;
    private int rotation;

    /**
     * Leaves format and rotation at 0.
     */
    public Frame(byte[] data, Size size) {
        this.data = data;
        this.size = size;
    }

    public byte[] getData() {
        return data;
    }

    public int getFormat() {
        return format;
    }

    public int getRotation() {
        return rotation;
    }

    public Size getSize() {
        return size;
    }

    public Frame(byte[] frameBytes, Size size, int format, int rotation) {
        this.data = frameBytes;
        this.size = size;
        this.format = format;
        this.rotation = rotation;
    }
}
