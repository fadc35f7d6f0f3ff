/*
 * Runs a screen-mirroring session that streams captured frames to the device reported by the
 * MediaPlayerManager singleton. createDisplayApi builds the display session, connects it and
 * starts displaying at once. Its listener drives the attached CaptureView (start, pause, stop)
 * before passing each remote request on to the optional displayListener. Captured bitmaps flow
 * from the CaptureView delegate into an ImageSender bound to the current session, so each path
 * that replaces the session or the view stops the old sender and makes a new one. Frame-sending
 * methods rebuild the session on demand once it has been released, and posted invalidations run on
 * the main looper.
 */
package com.teltetix.iezvu.api;

import android.graphics.Bitmap;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Looper;

import com.teltetix.androidkit.ezcast.Api;
import com.teltetix.androidkit.ezcast.ConnectionManager;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.DisplayApi;
import com.teltetix.androidkit.ezcast.DisplayApiBuilder;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.androidkit.ezcast.helper.ImageSender;
import com.teltetix.ezdisplay.view.CaptureView;
import app.control.MediaPlayerManager;

import java.io.InputStream;

public class ScreenMirrorController {
    private DisplayApi displayApi;
    private DisplayApi.DisplayListener displayListener;
    private ConnectionManager connectionManager;
    private CaptureView captureView;
    private ImageSender imageSender;
    private DisplayState state = DisplayState.INIT;
    /**
     * Bound to the main looper so that invalidate calls posted here run on the UI thread,
     * whichever thread calls into this controller.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public void setDisplayListener(DisplayApi.DisplayListener displayListener) {
        this.displayListener = displayListener;
    }

    public enum DisplayState {
        INIT,
        PAUSED,
        DISPLAY
    }

    public ScreenMirrorController() {
        // Building the session here means a controller connects and starts displaying as soon as
        // it is constructed, before any CaptureView is attached.
        createDisplayApi();
    }

    public void startCapture() {
        if (this.displayApi == null) {
            this.createDisplayApi();
        }
        if (captureView != null) {
            captureView.startCapture();
        }
    }

    public void sendH264Frame(byte[] bytes, int offset, int length) {
        // A session released by release is rebuilt here, so sending a frame after release
        // reconnects to the device the singleton currently reports.
        if (this.displayApi == null) {
            this.createDisplayApi();
        }
        // Exceptions from the send are printed and swallowed, so one failed frame does not end the
        // caller's stream.
        if (this.displayApi != null) {
            try {
                this.displayApi.sendH264EncodedScreenData(bytes, offset, length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void sendJpegFrame(InputStream bitmap, long offset) {
        if (displayApi == null) {
            createDisplayApi();
        }
        if (displayApi != null) {
            try {
                displayApi.sendJpegEncodedScreenData(bitmap, offset);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public void sendYuvFrame(YuvImage yuvImage, int offset) {
        if (displayApi == null) {
            createDisplayApi();
        }
        if (displayApi != null) {
            try {
                displayApi.sendYuvScreenData(yuvImage, offset);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void resendLastImage() {
        if (this.displayApi == null) {
            this.createDisplayApi();
        }
        if (this.displayApi != null) {
            try {
                this.displayApi.resendLastImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void restartSession() {
        // Stops the sender and disconnects the old session before a new one is built, so the old
        // session is not left connected alongside the new one.
        releaseSession();
        releaseSender();

        createDisplayApi();

        if (captureView != null) {
            // connectAndStart, run from createDisplayApi, has already made a sender when a view is
            // attached; that one is stopped here before a replacement is bound to the new session.
            releaseSender();
            imageSender = new ImageSender(displayApi, captureView);
            captureView.invalidate();
        }
    }

    public void attachCaptureView(CaptureView captureView) {
        // The previous view is released, not just replaced, so its capture stops before the new
        // view takes over.
        releaseCaptureView();
        releaseSender();

        this.captureView = captureView;
        captureView.setDrawingCacheEnabled(false);
        // Each captured bitmap goes to whichever sender is current when it arrives, so frames
        // captured while no sender exists are dropped.
        captureView.setCaptureDelegate(new CaptureView.CaptureDelegate() {
            @Override
            public void onBitmapCaptured(Bitmap bitmap) {
                if (imageSender != null) {
                    imageSender.sendImage(bitmap);
                }
            }
        });

        if (this.displayApi == null) {
            createDisplayApi();
        }
        // createDisplayApi above may already have made a sender for this view through
        // connectAndStart; stopping it first leaves one sender running.
        releaseSender();
        imageSender = new ImageSender(this.displayApi, this.captureView);

        // Posting the invalidate runs it on the main looper, which lets this method be called off
        // the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ScreenMirrorController.this.captureView.invalidate();
            }
        });
    }

    private void connectAndStart() {
        if (displayApi != null) {
            displayApi.connect();
            displayApi.startDisplaying();
            
            if (captureView != null) {
                // Bound to the freshly connected session so that frames from the attached view
                // reach the new device.
                imageSender = new ImageSender(displayApi, captureView);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        captureView.invalidate();
                    }
                });
            }
        }
    }

    public void resumeDisplaying() {
        if (this.displayApi != null) {
            this.displayApi.startDisplaying();
        }
    }
    /**
     * Overwrites displayApi without disconnecting the previous one, so each caller here either
     * checks that it is null or releases the session first.
     */
    private void createDisplayApi() {
        this.displayApi = (DisplayApi) new DisplayApiBuilder(EzCastSdk.getSharedSdk(), getDeviceInfo())
                .setDisplayListener(new DisplayApi.DisplayListener() {
                    @Override
                    public void remoteRequestToStartDisplaying(DisplayApi display, int deviceInSplitScreen, int position) {
                        // A remote start resumes capture before the outer listener hears of it, so
                        // frames are already flowing when that listener reacts.
                        if (captureView != null) {
                            captureView.startCapture();
                        }
                        if (displayListener != null) {
                            displayListener.remoteRequestToStartDisplaying(display, deviceInSplitScreen, position);
                        }
                    }

                    @Override
                    public void remoteRequestToStopDisplaying (DisplayApi display){
                        if (captureView != null) {
                            captureView.pauseCapture();
                        }
                        if (displayListener != null) {
                            displayListener.remoteRequestToStopDisplaying(display);
                        }
                    }

                    @Override
                    public void remoteRequestToDisconnect (DisplayApi api){
                        if (captureView != null) {
                            captureView.stopCapture();
                        }
                        if (displayListener != null) {
                            displayListener.remoteRequestToDisconnect(api);
                        }
                    }

                    @Override
                    public void positionDidChange (DisplayApi api, int deviceInSplitScreen, int position){
                        try {
                            // After the device moves this session to a new split-screen position,
                            // the last image is sent again rather than waiting for the next
                            // captured frame.
                            api.resendLastImage();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (displayListener != null) {
                            displayListener.positionDidChange(api, deviceInSplitScreen, position);
                        }
                    }

                    @Override
                    public void roleDidChange (DisplayApi api, DisplayApi.Role newRole){
                        if (displayListener != null) {
                            displayListener.roleDidChange(api, newRole);
                        }
                    }
                })
                .setConnectionManager(new ConnectionManager() {
                    @Override
                    public void onConnectionFailed(Api api, Exception e) {
                        // A failed connection stops capture, and the failure is passed on only
                        // when connectionManager is non-null.
                        if (captureView != null) {
                            captureView.stopCapture();
                        }
                        if (connectionManager != null) {
                            connectionManager.onConnectionFailed(api, e);
                        }
                    }
                })
                .build();

        connectAndStart();
    }

    public void pauseCapture() {
        if (captureView != null) {
            captureView.pauseCapture();
        }
    }

    public void resumeCapture() {
        if (captureView != null) {
            captureView.startCapture();
        }
    }

    public void stopDisplaying() {
        // Unlike release, this keeps the connection and the sender, and resumeDisplaying can
        // restart displaying on the same session.
        if (this.displayApi != null) {
            this.displayApi.stopDisplaying();
        }
    }

    public void release() {
        // The view is released before the session. Afterwards displayApi is null, so any later
        // send call builds a fresh session.
        releaseCaptureView();
        releaseSession();
    }

    private void releaseSession() {
        releaseSender();
        disconnectDisplay();
    }

    private void disconnectDisplay() {
        if (this.displayApi != null) {
            this.displayApi.stopDisplaying();
            this.displayApi.disconnect();
            this.displayApi = null;
        }
    }

    private void releaseCaptureView() {
        if (captureView != null) {
            captureView.release();
            captureView = null;
        }
    }

    private void releaseSender() {
        if (imageSender != null) {
            imageSender.stop();
            imageSender = null;
        }
    }

    private DeviceInfo getDeviceInfo() {
        // Read on each session build, so a rebuilt session targets whichever device the singleton
        // reports at that moment.
        return MediaPlayerManager.getInstance().getDeviceInfo();
    }

}
