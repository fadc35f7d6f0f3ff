/*
 * Ties an already-open Camera to a SurfaceHolder's lifecycle. start() registers for surface
 * callbacks and begins the preview at once if the surface is already valid; otherwise
 * surfaceCreated does it. stop() unregisters and halts the preview. The field started records the
 * caller's intent and previewing whether the camera is running, which makes startPreview and
 * stopPreview safe to repeat.
 */
package app.auth;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Shows a camera's preview on a surface: starts the preview once the surface exists, hands each
 * frame to the callback, and reports the width the preview takes at the surface's height.
 */
public class PreviewDisplay implements SurfaceHolder.Callback {

    public interface PreviewSizeListener {
        void onPreviewSizeChanged(int width, int height);
    }

    private final Camera camera;
    private final SurfaceHolder holder;
    private final Camera.PreviewCallback callback;
    private final PreviewSizeListener sizeListener;
    private boolean started;
    private boolean previewing;

    public PreviewDisplay(Camera camera, SurfaceHolder holder, Camera.PreviewCallback callback, PreviewSizeListener sizeListener) {
        this.camera = camera;
        this.holder = holder;
        this.callback = callback;
        this.sizeListener = sizeListener;
    }

    public void start() {
        started = true;
        holder.addCallback(this);
        // Handles a surface that already exists, for which surfaceCreated will not fire again.
        if (holder.getSurface() != null && holder.getSurface().isValid()) {
            startPreview();
        }
    }

    public void stop() {
        started = false;
        holder.removeCallback(this);
        stopPreview();
    }

    private void startPreview() {
        if (previewing)
            return;
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            // An attach failure is rethrown unchecked before previewing is set, so it stays false.
            throw new RuntimeException(e);
        }
        camera.setPreviewCallback(callback);
        camera.startPreview();
        previewing = true;
    }

    private void stopPreview() {
        if (!previewing)
            return;
        // The callback is cleared before stopping so it receives no further frames.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        previewing = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (started)
            startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Size changes before start() or after stop() are ignored.
        if (!started)
            return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        if (sizeListener != null && size != null && size.height > 0) {
            // Keeps the preview's aspect at the surface height: a 640x480 preview on a 1080-high
            // surface gives 1080*640/480 = 1440. Integer division truncates, and the height check
            // avoids dividing by zero.
            sizeListener.onPreviewSizeChanged(height * size.width / size.height, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // started stays true here, so a later surfaceCreated restarts the preview.
        stopPreview();
    }
}
