package com.teltetix.ezdisplay.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame whose drawing is captured while capture runs: after each draw, its content goes to the
 * capture delegate as a bitmap (which the sender then casts). Pausing keeps the delegate and
 * stops the bitmaps; stopping also forgets the last bitmap.
 */
public class CaptureView extends FrameLayout {

    public enum CaptureType {
        TYPE_IMAGE, TYPE_H264
    }

    public interface CaptureDelegate {
        void onBitmapCaptured(Bitmap bitmap);
    }

    private CaptureDelegate delegate;
    private CaptureType captureType = CaptureType.TYPE_IMAGE;
    private boolean capturing;
    private Bitmap bitmap;

    public CaptureView(Context context) {
        super(context);
        setWillNotDraw(false);
        setDrawingCacheEnabled(true); // SketchFragment saves the annotation from the drawing cache
    }

    public CaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setDrawingCacheEnabled(true); // SketchFragment saves the annotation from the drawing cache
    }

    public void setCaptureDelegate(CaptureDelegate delegate) {
        this.delegate = delegate;
    }

    public void setCatureType(CaptureType type) {
        this.captureType = type;
    }

    public CaptureType getCaptureType() {
        return captureType;
    }

    public void startCapture() {
        capturing = true;
        postInvalidate();
    }

    public void pauseCapture() {
        capturing = false;
    }

    public void stopCapture() {
        capturing = false;
        bitmap = null;
    }

    public void release() {
        stopCapture();
        delegate = null;
    }

    public boolean isCapturing() {
        return capturing;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!capturing || delegate == null || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        if (bitmap == null || bitmap.getWidth() != getWidth() || bitmap.getHeight() != getHeight()) {
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas capture = new Canvas(bitmap);
        capture.drawColor(0xFF000000);
        super.dispatchDraw(capture);
        delegate.onBitmapCaptured(bitmap);
    }
}
