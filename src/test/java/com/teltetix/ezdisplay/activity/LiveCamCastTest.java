/*
 * Opens the camera service screen against a StandInReceiver with camera and storage permissions,
 * starts the preview by hand and keeps feeding preview frames until the receiver has written a
 * non-empty .yuv file. The test registers a back-facing camera and calls each surface callback
 * itself, because Robolectric creates no surface. It reaches the fragment's previewView and
 * currentCamera fields by reflection, so renaming those fields breaks it.
 */
package com.teltetix.ezdisplay.activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import app.service2.ServiceBitmask;
import testsupport.StandInReceiver;

/** Job 12: a frame of the phone's camera, opened from the main screen's grid, reaches the receiver. */
@RunWith(RobolectricTestRunner.class)
public class LiveCamCastTest {
    @Test
    public void aCameraFrameReachesTheReceiver() throws Exception {
        // Registers camera 0 as back-facing, so a back camera is there to be opened.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        try (StandInReceiver receiver = new StandInReceiver()) {
            Activity activity = receiver.open(ServiceBitmask.ServiceType.SERVICE_CAMERA, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Object fragment = activity.getFragmentManager().findFragmentById(com.teltetix.ezcastpro.R.id.ezcast_main);
            // the system creates the preview's surface (Robolectric creates none)
            android.view.SurfaceView preview = ReflectionHelpers.getField(fragment, "previewView");
            org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
            // Iterates over a copy of the callback list, so a callback that adds or removes
            // callbacks while running does not disturb the loop.
            for (android.view.SurfaceHolder.Callback callback : new java.util.ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
            Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(fragment, "currentCamera"), "camera");
            Camera.Size size = camera.getParameters().getPreviewSize();
            // Width x height x 3/2 bytes is the size of a YUV 4:2:0 frame; for example, 640 x 480
            // gives 460800 bytes.
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            for (int i = 0; i < frame.length; i++) frame[i] = (byte) i;
            // A new frame is pushed on every poll, so the receiver keeps getting frames until its
            // .yuv file appears with data, however long setup takes.
            StandInReceiver.await(() -> {
                shadowOf(camera).invokePreviewCallback(frame);
                File[] got = receiver.out.listFiles((d, n) -> n.endsWith(".yuv"));
                return got != null && got.length > 0 && got[0].length() > 0;
            }, 10000);
        }
    }
}
