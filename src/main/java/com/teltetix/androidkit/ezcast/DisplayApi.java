/*
 * Contract for mirroring the screen: the caller starts displaying, pushes frames in one of three
 * encodings and stops, while the receiver's disconnect, start (with a size) and stop requests,
 * position changes and host/guest role changes come back through DisplayListener.
 */
package com.teltetix.androidkit.ezcast;

import android.graphics.YuvImage;

import java.io.InputStream;

/**
 * Sends the phone's screen (JPEG, YUV or H.264 frames) to the receiver and hears its requests.
 */
public interface DisplayApi extends Api {

    enum Role {
        HOST, GUEST
    }

    interface DisplayListener {
        void remoteRequestToDisconnect(DisplayApi api);

        void remoteRequestToStartDisplaying(DisplayApi api, int width, int height);

        void remoteRequestToStopDisplaying(DisplayApi api);

        void positionDidChange(DisplayApi api, int position, int length);

        void roleDidChange(DisplayApi api, Role role);
    }

    void startDisplaying();

    void stopDisplaying();

    void resendLastImage() throws Exception;

    /**
     * ImageSender passes a timeout of 0 with each frame.
     */
    void sendJpegEncodedScreenData(InputStream jpeg, long timeout) throws Exception;

    void sendYuvScreenData(YuvImage image, int rotation) throws Exception;

    void sendH264EncodedScreenData(byte[] data, int offset, int length) throws Exception;
}
