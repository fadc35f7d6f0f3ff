package com.teltetix.androidkit.ezcast.helper;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.teltetix.androidkit.ezcast.DisplayApi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends captured bitmaps as JPEG frames, one at a time, and asks the capture view for the next
 * one after each frame. A bitmap that arrives while a frame is still going out is dropped.
 */
public class ImageSender {
    private static final int JPEG_QUALITY = 80;
    private final DisplayApi displayApi;
    private final View captureView;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile boolean busy;
    private volatile boolean stopped;

    public ImageSender(DisplayApi displayApi, View captureView) {
        this.displayApi = displayApi;
        this.captureView = captureView;
    }

    public void sendImage(Bitmap bitmap) {
        if (stopped || busy || displayApi == null || bitmap == null) {
            return;
        }
        busy = true;
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg);
        final byte[] data = jpeg.toByteArray();
        executor.execute(() -> {
            try {
                displayApi.sendJpegEncodedScreenData(new ByteArrayInputStream(data), 0);
            } catch (Exception e) {
                Log.w("ImageSender", "Frame send failed, requesting next frame", e);
            } finally {
                busy = false;
                if (!stopped && captureView != null) {
                    captureView.postInvalidate();
                }
            }
        });
    }

    public void stop() {
        stopped = true;
        executor.shutdown();
    }
}
