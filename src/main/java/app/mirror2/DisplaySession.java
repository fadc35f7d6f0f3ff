package app.mirror2;

import android.graphics.Bitmap;
import android.graphics.YuvImage;

import com.teltetix.androidkit.ezcast.ConnectionManager;
import com.teltetix.androidkit.ezcast.DisplayApi;
import com.teltetix.androidkit.ezcast.DisplayApiBuilder;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.androidkit.ezcast.helper.ImageSender;
import com.teltetix.ezdisplay.view.CaptureView;

import java.io.InputStream;

import app.control.MediaPlayerManager;

/**
 * The engine's display link to the current device: images, YUV and H.264 frames go out through
 * its DisplayApi, opened on first use; a capture view's bitmaps go out through an ImageSender.
 * The live camera is paused by dropping its frames until it is resumed.
 */
public class DisplaySession {
    private DisplayApi.DisplayListener displayListener;
    private ConnectionManager connectionManager;
    private DisplayApi displayApi;
    private boolean displaying;
    private boolean liveCamStopped;
    private CaptureView captureView;
    private ImageSender imageSender;

    public void setDisplayListener(DisplayApi.DisplayListener listener) {
        this.displayListener = listener;
    }

    public void setConnectionManager(ConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    private DisplayApi api() {
        if (displayApi == null) {
            displayApi = new DisplayApiBuilder(EzCastSdk.getSharedSdk(), MediaPlayerManager.getInstance().getDeviceInfo())
                    .setDisplayListener(displayListener)
                    .setConnectionManager(connectionManager)
                    .build();
            if (displayApi != null) {
                displayApi.connect();
            }
        }
        return displayApi;
    }

    public boolean isDisplaying() {
        return displaying;
    }

    public void startDisplay() {
        if (api() != null) {
            displayApi.startDisplaying();
            displaying = true;
        }
    }

    public void stopDisplay() {
        if (displayApi != null) {
            displayApi.stopDisplaying();
        }
        displaying = false;
    }

    /** Shows the last image again. */
    public void refresh() {
        if (displayApi != null) {
            try {
                displayApi.resendLastImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void sendImage(InputStream stream, long length) {
        if (api() == null) {
            return;
        }
        if (!displaying) {
            startDisplay();
        }
        try {
            displayApi.sendJpegEncodedScreenData(stream, length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendFrame(byte[] data, int offset, int length) {
        if (api() == null) {
            return;
        }
        if (!displaying) {
            startDisplay();
        }
        try {
            displayApi.sendH264EncodedScreenData(data, offset, length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendYuvImage(YuvImage image, int rotation) {
        if (liveCamStopped || api() == null) {
            return;
        }
        try {
            displayApi.sendYuvScreenData(image, rotation);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stopLiveCam() {
        liveCamStopped = true;
    }

    public void resumeLiveCam() {
        liveCamStopped = false;
        startDisplay();
    }

    public void setCaptureView(CaptureView view) {
        stopCapture();
        captureView = view;
    }

    public void startCapture() {
        if (captureView == null || api() == null) {
            return;
        }
        if (imageSender == null) {
            imageSender = new ImageSender(displayApi, captureView);
        }
        final ImageSender sender = imageSender;
        captureView.setCaptureDelegate(new CaptureView.CaptureDelegate() {
            @Override
            public void onBitmapCaptured(Bitmap bitmap) {
                sender.sendImage(bitmap);
            }
        });
        captureView.startCapture();
    }

    public void stopCapture() {
        if (captureView != null) {
            captureView.stopCapture();
        }
        if (imageSender != null) {
            imageSender.stop();
            imageSender = null;
        }
    }

    public void release() {
        stopCapture();
        captureView = null;
        if (displayApi != null) {
            displayApi.stopDisplaying();
            displayApi.disconnect();
            displayApi = null;
        }
        displaying = false;
    }
}
