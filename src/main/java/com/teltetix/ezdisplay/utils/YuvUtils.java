/*
 * Java routines for NV21 camera frames: rotation, nearest-sample scaling into I420 or NV12, and
 * in-place horizontal mirroring. An NV21 buffer holds width times height luma bytes, followed by
 * half-height rows of interleaved V,U bytes, so each routine handles the luma and chroma planes
 * separately. getScaledSize reads the device resolution from MediaPlayerManager and passes it to
 * computeFittedSize, which pads its result to multiples of 16.
 */
package com.teltetix.ezdisplay.utils;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import app.control.MediaPlayerManager;

import org.jcodec.common.model.Size;

public class YuvUtils {
    private static final String TAG = "YuvUtils";

    public static native void rgbToYuvBylibyuv(Object bitmap, byte[] pY);
    public static native void rgbToNV12Bylibyuv(Object bitmap, byte[] pY);
    public static native void allocateMemo(int srcWidth, int srcHeight, int size);
    public static native void releaseMemo();
    /**
     * Rotates an NV21 frame clockwise by 90, 180 or 270 degrees into output (same byte count; for
     * 90 and 270 the output is srcHeight wide). Done in Java: no native library is loaded.
     */
    public static void rotateNV21(byte[] input, byte[] output, int srcWidth, int srcHeight, int rotate_degree) {
        // dstW is the output row width: unchanged for 0 and 180 degrees, the source height for 90
        // and 270. Example: a 640x480 frame rotated 90 gives 480-byte rows.
        int w = srcWidth, h = srcHeight, frame = w * h;
        int dstW = rotate_degree % 180 == 0 ? w : h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int[] d = rotatePoint(x, y, w, h, rotate_degree);
                output[d[1] * dstW + d[0]] = input[y * w + x];
            }
        }
        // Chroma is rotated as a (w/2) by (h/2) grid of V,U pairs, and each pair keeps its byte
        // order. Offsets use dstW because a rotated chroma row still spans dstW bytes.
        for (int y = 0; y < h / 2; y++) {
            for (int x = 0; x < w / 2; x++) {
                int[] d = rotatePoint(x, y, w / 2, h / 2, rotate_degree);
                int src = frame + y * w + 2 * x;
                int dst = frame + d[1] * dstW + 2 * d[0];
                output[dst] = input[src];
                output[dst + 1] = input[src + 1];
            }
        }
    }

    /**
     * Maps a point in a w by h grid to its place after clockwise rotation; any degree other than
     * 90, 180 or 270 leaves it unchanged. Example: with w=4 and h=2 at 90, the point (0,0) goes to
     * (1,0).
     */
    private static int[] rotatePoint(int x, int y, int w, int h, int degree) {
        switch (degree) {
            case 90:
                return new int[]{h - 1 - y, x};
            case 180:
                return new int[]{w - 1 - x, h - 1 - y};
            case 270:
                return new int[]{y, w - 1 - x};
            default:
                return new int[]{x, y};
        }
    }
    /** Scales an NV21 frame (nearest sample) into I420: the Y plane, then U, then V. */
    public static void scaleNV21ToI420(byte[] input, byte[] output, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        scaleNV21(input, output, srcWidth, srcHeight, dstWidth, dstHeight, true);
    }
    /** Scales an NV21 frame (nearest sample) into NV12: the Y plane, then interleaved U and V. */
    public static void scaleNV21toNV12(byte[] input, byte[] output, int srcWidth, int srcHeight, int dstWidth, int dstHeight) {
        scaleNV21(input, output, srcWidth, srcHeight, dstWidth, dstHeight, false);
    }

    private static void scaleNV21(byte[] input, byte[] output, int srcWidth, int srcHeight, int dstWidth, int dstHeight, boolean planar) {
        for (int y = 0; y < dstHeight; y++) {
            // Integer division picks the nearest lower source row: scaling 480 rows to 240 reads
            // every second source row.
            int sy = y * srcHeight / dstHeight;
            for (int x = 0; x < dstWidth; x++) {
                output[y * dstWidth + x] = input[sy * srcWidth + x * srcWidth / dstWidth];
            }
        }
        // srcChroma and dstChroma mark where chroma starts in each buffer, right after luma.
        // quarter is the size of one I420 chroma plane, so V starts at dstChroma + quarter.
        int srcChroma = srcWidth * srcHeight, dstChroma = dstWidth * dstHeight, quarter = dstChroma / 4;
        for (int y = 0; y < dstHeight / 2; y++) {
            int sy = y * (srcHeight / 2) / (dstHeight / 2);
            for (int x = 0; x < dstWidth / 2; x++) {
                int src = srcChroma + sy * srcWidth + 2 * (x * (srcWidth / 2) / (dstWidth / 2));
                // NV21 stores V before U in each pair, and both output layouts write U first.
                byte v = input[src], u = input[src + 1];
                if (planar) {
                    output[dstChroma + y * (dstWidth / 2) + x] = u;
                    output[dstChroma + quarter + y * (dstWidth / 2) + x] = v;
                } else {
                    output[dstChroma + y * dstWidth + 2 * x] = u;
                    output[dstChroma + y * dstWidth + 2 * x + 1] = v;
                }
            }
        }
    }

    /**
     * Swaps the source dimensions for 90 and 270 degrees. Keeps dst when it fits inside; otherwise
     * shrinks dst by the tighter ratio. Both sides are then rounded up to multiples of 16.
     * Example: source 1920x1080 at 0 degrees with dst 2560x1440 gives a scale of 0.75, so
     * 1920x1080, padded to 1920x1088.
     */
    public static Size computeFittedSize(int srcW, int srcH, int dstW, int dstH, int rotation) {
        int[] newSize = new int[2];
        if (rotation % 180 == 0) {
            newSize[0] = srcW;
            newSize[1] = srcH;
        } else {
            // need to translate screen-based width/height to camera-based width/height
            newSize[0] = srcH;
            newSize[1] = srcW;
        }

        // Keeps the requested size if it fits, otherwise scales it down to fit
        if (dstW <= newSize[0] && dstH <= newSize[1]) {
            newSize[0] = dstW;
            newSize[1] = dstH;
        } else {
            float scale;
            if ((float) newSize[0] / (float) dstW > (float) newSize[1] / (float) dstH)
                scale = (float) newSize[1] / (float) dstH;
            else
                scale = (float) newSize[0] / (float) dstW;

            newSize[0] = (int) (dstW * scale);
            newSize[1] = (int) (dstH * scale);
        }

        // Rounds both dimensions up to a multiple of 16
        newSize[0] += newSize[0] % 16 == 0 ? 0 : 16 - newSize[0] % 16;
        newSize[1] += newSize[1] % 16 == 0 ? 0 : 16 - newSize[1] % 16;

        return new Size(newSize[0], newSize[1]);
    }

    public static Size getScaledSize(DeviceInfo deviceInfo, int cameraWidth, int cameraHeight, int orientation){
        int[] resolution = MediaPlayerManager.getInstance().getResolution(deviceInfo);

        Size scaleSize = YuvUtils.computeFittedSize(resolution[0], resolution[1],
                cameraWidth, cameraHeight, orientation);
        return scaleSize;
    }
    public static void flipNV21Horizontal(byte[] data, Size size) {
        int front, back, tmp;
        // (int)(height*1.5) covers the luma rows plus the half-height chroma plane: 480 rows gives
        // 720.
        for (int i = 0; i < (int) (size.getHeight() * 1.5); i++) {
            front = i * size.getWidth();
            back = (i + 1) * size.getWidth() - 1;
            for (int j = 0; j < size.getWidth() / 2; j++) {
                if (i < size.getHeight()) {
                    tmp = data[front];
                    data[front++] = data[back];
                    data[back--] = (byte) tmp;
                } else {
                    // Chroma rows hold interleaved pairs, so swap two bytes at a time
                    tmp = data[front];
                    data[front++] = data[back - 1];
                    data[back - 1] = (byte) tmp;
                    tmp = data[front];
                    data[front++] = data[back];
                    data[back] = (byte) tmp;
                    // back moves two bytes and j advances an extra step, so the inner loop still
                    // stops after width/2 bytes from each end.
                    back -= 2;
                    j++;
                }
            }
        }
    }
}
