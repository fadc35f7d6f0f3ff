/*
 * Turns a tap on the preview into a focus and metering area for the camera driver and shows the
 * focus indicator at the tapped point. onTouch builds both area lists and asks the listener to
 * apply parameters, then either starts an auto focus, whose end arrives through onAutoFocus, or
 * schedules the reset at once. The reset runnable clears the areas and asks the listener to apply
 * parameters again. getFocusMode picks the mode from the override, the touched area and the
 * supported modes read by initializeParameters. Touches are ignored until onPreviewStarted, and
 * onPreviewStopped drops any area and pending focus.
 */
package com.android.camera;

import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.android.camera.ui.FaceView;
import com.android.camera.ui.RotateLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Tap-to-focus for the live camera: a tap sets a focus and metering area around the touched point
 * (camera coordinates -1000..1000), the listener applies it and starts an auto focus; the area is
 * dropped again some seconds after the focus ends.
 */
public class FocusManager {

    /**
     * FocusManager calls setFocusParameters after a tap sets the areas and after the delayed reset
     * clears them, and calls autoFocus only when the chosen mode is auto.
     */
    public interface Listener {
        boolean capture();
        void autoFocus();
        void cancelAutoFocus();
        void setFocusParameters();
        void playSound(int soundId);
        void startFaceDetection();
        void stopFaceDetection();
    }

    /**
     * Milliseconds an area stays after its focus ends, or after the tap when the mode is not auto;
     * AREA_SIZE is the half-width in driver units, so an area spans 200 by 200 unless clamped at
     * an edge.
     */
    private static final int RESET_TOUCH_FOCUS_DELAY = 3000;
    private static final int AREA_SIZE = 100;

    private final String[] defaultFocusModes;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper; it clears the areas and hides the indicator, then has the listener
     * apply the parameters without them.
     */
    private final Runnable resetTouchFocus = new Runnable() {
        @Override
        public void run() {
            resetTouchFocus();
            if (listener != null)
                listener.setFocusParameters();
        }
    };

    private Listener listener;
    private RotateLayout focusIndicator;
    private View previewView;
    private boolean mirror;
    private int displayOrientation;
    /**
     * previewing gates onTouch; focusing is true from the auto focus onTouch starts until
     * onAutoFocus or a preview stop, so a stale focus result is ignored.
     */
    private boolean previewing;
    private boolean focusing;
    private String overrideFocusMode;
    private List<String> supportedFocusModes;
    private List<Camera.Area> focusAreas;
    private List<Camera.Area> meteringAreas;

    public FocusManager(String[] defaultFocusModes) {
        this.defaultFocusModes = defaultFocusModes;
    }

    /**
     * Without this call getFocusMode returns only the override or auto, since every isSupported
     * check fails on a null list.
     */
    public void initializeParameters(Camera.Parameters parameters) {
        supportedFocusModes = parameters.getSupportedFocusModes();
    }

    public void initialize(RotateLayout focusIndicator, View previewView, FaceView faceView, Listener listener,
                           boolean mirror, int displayOrientation) {
        this.focusIndicator = focusIndicator;
        this.previewView = previewView;
        this.listener = listener;
        this.mirror = mirror;
        this.displayOrientation = displayOrientation;
    }

    /**
     * Returns false and does nothing before the preview runs, before initialize, or while the
     * preview view has no size; otherwise it consumes the tap.
     */
    public boolean onTouch(MotionEvent e) {
        if (!previewing || listener == null || previewView == null)
            return false;
        int w = previewView.getWidth(), h = previewView.getHeight();
        if (w == 0 || h == 0)
            return false;
        float x = e.getX(), y = e.getY();
        // view coordinates to the driver's -1000..1000 space, undoing display rotation, then mirror
        float nx = x / w * 2000f - 1000f, ny = y / h * 2000f - 1000f;
        // Each 90 degrees of display orientation turns (nx, ny) into (ny, -nx). Example: a tap at
        // the view's top-left gives (-1000, -1000); at orientation 90 that becomes (-1000, 1000),
        // and with mirror (1000, 1000).
        for (int r = displayOrientation; r > 0; r -= 90) {
            float t = nx;
            nx = ny;
            ny = -t;
        }
        if (mirror)
            nx = -nx;
        int cx = Math.round(nx), cy = Math.round(ny);
        // Each edge is clamped on its own, so near a border the area shrinks: centre (950, 0)
        // gives left 850 and right 1000.
        Rect rect = new Rect(clamp(cx - AREA_SIZE), clamp(cy - AREA_SIZE), clamp(cx + AREA_SIZE), clamp(cy + AREA_SIZE));
        focusAreas = new ArrayList<Camera.Area>();
        focusAreas.add(new Camera.Area(rect, 1));
        meteringAreas = new ArrayList<Camera.Area>();
        // The metering area gets its own Rect copy, so the two lists share no Rect object.
        meteringAreas.add(new Camera.Area(new Rect(rect), 1));
        if (focusIndicator != null) {
            // The indicator is centred on the tap in view coordinates, before rotation or
            // mirroring.
            focusIndicator.setTranslationX(x - focusIndicator.getWidth() / 2f);
            focusIndicator.setTranslationY(y - focusIndicator.getHeight() / 2f);
            focusIndicator.setVisibility(View.VISIBLE);
        }
        // Cancels a reset still pending from an earlier tap so it cannot clear the area just set.
        handler.removeCallbacks(resetTouchFocus);
        listener.setFocusParameters();
        // focusAreas is now set, so getFocusMode gives auto whenever the camera supports it and no
        // override is set; the reset is then scheduled by onAutoFocus instead.
        if (Camera.Parameters.FOCUS_MODE_AUTO.equals(getFocusMode())) {
            focusing = true;
            listener.autoFocus();
        } else {
            handler.postDelayed(resetTouchFocus, RESET_TOUCH_FOCUS_DELAY);
        }
        return true;
    }

    private static int clamp(int v) {
        return Math.max(-1000, Math.min(1000, v));
    }

    /**
     * Does nothing unless an auto focus started by onTouch is outstanding. The sound is played
     * only on success, and the reset is scheduled only if the areas were not already dropped.
     */
    public void onAutoFocus(boolean focused) {
        if (!focusing)
            return;
        focusing = false;
        if (focused && listener != null)
            listener.playSound(0);
        if (focusAreas != null)
            handler.postDelayed(resetTouchFocus, RESET_TOUCH_FOCUS_DELAY);
    }

    /**
     * A non-null mode wins over every other choice in getFocusMode; null restores the normal
     * choice.
     */
    public void overrideFocusMode(String focusMode) {
        overrideFocusMode = focusMode;
    }

    /** The override if set; auto while a touched area is set; else the first default mode the camera supports. */
    public String getFocusMode() {
        if (overrideFocusMode != null)
            return overrideFocusMode;
        if (focusAreas != null && isSupported(Camera.Parameters.FOCUS_MODE_AUTO))
            return Camera.Parameters.FOCUS_MODE_AUTO;
        // Example: with no override or area, defaults {continuous-picture, auto} and supported
        // [auto, macro], this loop returns auto; with no default supported, the camera's first
        // mode is used.
        if (defaultFocusModes != null) {
            for (String mode : defaultFocusModes) {
                if (isSupported(mode))
                    return mode;
            }
        }
        if (supportedFocusModes != null && !supportedFocusModes.isEmpty())
            return supportedFocusModes.get(0);
        return Camera.Parameters.FOCUS_MODE_AUTO;
    }

    private boolean isSupported(String mode) {
        return supportedFocusModes != null && supportedFocusModes.contains(mode);
    }

    public List<Camera.Area> getFocusAreas() {
        return focusAreas;
    }

    public List<Camera.Area> getMeteringAreas() {
        return meteringAreas;
    }

    /**
     * Clears the areas without applying parameters; the delayed runnable adds that step, while
     * onPreviewStopped calls this directly.
     */
    public void resetTouchFocus() {
        focusAreas = null;
        meteringAreas = null;
        if (focusIndicator != null)
            focusIndicator.setVisibility(View.INVISIBLE);
    }

    public void onPreviewStarted() {
        previewing = true;
    }

    /**
     * Clearing focusing makes a late onAutoFocus do nothing.
     */
    public void onPreviewStopped() {
        previewing = false;
        focusing = false;
        resetTouchFocus();
    }

    public void onCameraReleased() {
        onPreviewStopped();
    }

    /**
     * Drops a pending reset, so the areas stay until the next tap or preview stop.
     */
    public void removeMessages() {
        handler.removeCallbacks(resetTouchFocus);
    }
}
