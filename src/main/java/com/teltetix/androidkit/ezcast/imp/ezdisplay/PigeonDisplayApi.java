/*
 * Mirrors a device's screen to a projector. Frame data in JPEG, YUV or H.264 form goes to the
 * connection opened by the base class. The projector's own requests to start, stop or disconnect,
 * and its position changes, go to the builder's display listener. The relay listener is created in
 * onConnected and removed in onDisconnected, so remote requests arrive only while connected.
 * startDisplaying and stopDisplaying only switch tracking in the superclass. Every send method
 * does nothing before connect or after disconnect.
 */
package com.teltetix.androidkit.ezcast.imp.ezdisplay;

import android.graphics.YuvImage;

import com.teltetix.androidkit.ezcast.DisplayApi;
import com.teltetix.androidkit.ezcast.DisplayApiBuilder;
import com.teltetix.stream.RemoteDisplayConnection;

import java.io.InputStream;

public class PigeonDisplayApi extends PigeonBaseApi implements DisplayApi {
    private DisplayListener displayListener;
    /**
     * Kept so that onDisconnected removes the same listener instance that onConnected added.
     */
    private RemoteDisplayConnection.ConnectionListener sessionListener;

    public PigeonDisplayApi(DisplayApiBuilder apiBuilder) {
        super(apiBuilder);
        displayListener = apiBuilder.getDisplayListener();
    }

    @Override
    public void startDisplaying() {
        {
            startTrackingWifiDisplay();
        }
    }

    @Override
    public void stopDisplaying() {
        {
            stopTrackingWifiDisplay();
        }
    }

    @Override
    protected void onConnected(final RemoteDisplayConnection session) {
        // A new relay is made on each connect and replaces the previous one, which disconnect has
        // already removed from its connection.
        sessionListener = new RemoteDisplayConnection.ConnectionListener() {
            @Override
            public void requestToStartDisplaying(RemoteDisplayConnection remoteDisplayConnection, int width, int height) {
                if (displayListener != null) {
                    // Callbacks pass this API rather than the raw connection, so the display
                    // listener receives the object the app holds.
                    displayListener.remoteRequestToStartDisplaying(PigeonDisplayApi.this, width, height);
                }
            }

            @Override
            public void requestToStopDisplaying(RemoteDisplayConnection connection) {
                if (displayListener != null) {
                    displayListener.remoteRequestToStopDisplaying(PigeonDisplayApi.this);
                }
            }

            @Override
            public void positionDidChange(RemoteDisplayConnection connection, int position, int length) {
                if (displayListener != null) {
                    // Position and length are forwarded as the connection reports them.
                    displayListener.positionDidChange(PigeonDisplayApi.this, position, length);
                }
            }

            @Override
            public void requestToDisconnect(RemoteDisplayConnection connection) {
                if (displayListener != null) {
                    displayListener.remoteRequestToDisconnect(PigeonDisplayApi.this);
                }
            }
        };
        session.addListener(sessionListener);
    }

    @Override
    protected void onDisconnected(RemoteDisplayConnection session) {
        // Uses the session passed in, because the base class clears its field only after this hook
        // returns.
        session.removeListener(sessionListener);
    }

    @Override
    public void resendLastImage() throws Exception {
        {
            if (session != null) {
                session.resendLastImage();
            }
        }
    }

    @Override
    public void sendJpegEncodedScreenData(InputStream input, long timeout) throws Exception {
        {
            if (session != null) {
                session.sendJpegEncodedScreenData(input);
            }
        }
    }

    @Override
    public void sendYuvScreenData(YuvImage image, int time) throws Exception {
        if (session != null) {
            // The time value reaches the connection as given, with the image.
            session.sendYuvScreenData(image, time);
        }
    }

    @Override
    public void sendH264EncodedScreenData(byte[] data, int offset, int length) throws Exception {
        {
            if (session != null) {
                session.sendH264EncodedScreenData(data, offset, length);
            }
        }
    }
}
