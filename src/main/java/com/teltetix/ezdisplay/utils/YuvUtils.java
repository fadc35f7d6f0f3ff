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
    public static native void rotateNV21(byte[] input, byte[] output, int srcWidth, int srcHeight, int rotate_degree);
    public static native void scaleNV21ToI420(byte[] input, byte[] output, int srcWidth, int srcHeight, int dstWidth, int dstHeight);
    public static native void scaleNV21toNV12(byte[] input, byte[] output, int srcWidth, int srcHeight, int dstWidth, int dstHeight);

    /**
     * For 90 or 270 degrees the source width and height are swapped. The requested dst size is
     * kept if it fits; otherwise dst is scaled by the smaller ratio. Both sides are then rounded
     * up to a multiple of 16. For example, src 1920x1080 with dst 1920x1080 gives 1920x1088.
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
    /**
     * NV21 holds height rows of luma followed by height/2 rows of interleaved chroma pairs, each
     * width bytes long. Luma bytes are reversed one by one. Chroma pairs are reversed as units, so
     * "V0 U0 V1 U1" becomes "V1 U1 V0 U0".
     */
    public static void flipNV21Horizontal(byte[] data, Size size) {
        int front, back, tmp;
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
                    back -= 2;
                    // Together with the loop's own j++, this steps two bytes per pair.
                    j++;
                }
            }
        }
    }
}
