/*
 * Runs two actions on the shared player behind the same idle test. The test needs a current state
 * and a previous state that are not H264_STREAMING, a previous state that is not CAPTURE, and a
 * streamer that is not playing. When the player is idle, stopStreamingIfIdle stops the capture
 * session. startStandbyImage opens a standby image for the current device, asks the player for
 * authorization and sends the image once authorization is granted.
 */
package app.util2;

import android.content.Context;

import com.teltetix.androidkit.ezcast.AuthorizationApi;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.StandByImageHelper;

import app.control.MediaPlayerManager;
import app.mirror2.ApiManager;

import java.io.IOException;
import java.io.InputStream;

public class StreamingStandby {

    public static void stopStreamingIfIdle() {

        if (MediaPlayerManager.getInstance().getPlayer().getCurrentState() != ApiManager.State.H264_STREAMING &&
            MediaPlayerManager.getInstance().getPlayer().getPreviousState() != ApiManager.State.H264_STREAMING &&
            MediaPlayerManager.getInstance().getPlayer().getPreviousState() != ApiManager.State.CAPTURE) {

            if (!MediaPlayerManager.getInstance().getPlayer().isStreamerPlaying()) {
                try {
                    // Failures while stopping are printed and otherwise ignored.
                    MediaPlayerManager.getInstance().getPlayer().stopCaptureSession();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void startStandbyImage(Context context) {
        if (MediaPlayerManager.getInstance().getPlayer().getCurrentState() != ApiManager.State.H264_STREAMING &&
            MediaPlayerManager.getInstance().getPlayer().getPreviousState() != ApiManager.State.H264_STREAMING &&
            MediaPlayerManager.getInstance().getPlayer().getPreviousState() != ApiManager.State.CAPTURE) {

            if (!MediaPlayerManager.getInstance().getPlayer().isStreamerPlaying()) {
                // The device name is appended to the key passed to openStandByImage, so each
                // device gets its own entry. A null device throws there.
                final DeviceInfo deviceInfo = MediaPlayerManager.getInstance().getDeviceInfo();
                // The stream is opened before authorization and is read only in the granted
                // callback. On denial it is closed.
                final InputStream inputStream = StandByImageHelper.openStandByImage(
                        context,
                        R.raw.ezcast_startstreaming,
                        "adverImage",
                        "com.teltetix.remote.WifiDisplayFragment.standByImageResID_" + deviceInfo.getName());
                // The callbacks run after this method returns, which is why the stream and the
                // device are held in final locals.
                MediaPlayerManager.getInstance().getPlayer().authorize(deviceInfo, new AuthorizationApi.AuthorizationListener() {
                    @Override
                    public void authorizationIsGranted(AuthorizationApi authorizationApi, int playTimeout, int pauseTimeout) {
                        sendStandByImage();
                    }

                    @Override
                    public void authorizationIsDenied(AuthorizationApi authorizationApi, DeniedReason reason) {
                        // The player handles the denial first, and then the unread stream is
                        // closed.
                        MediaPlayerManager.getInstance().getPlayer().handleAuthDenied();
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    private void sendStandByImage() {
                        // Devices that support image-to-H.264 receive the image through showPhoto
                        // along with their device info. Other devices receive it through
                        // sendImageStream.
                        if (deviceInfo.supportImageToH264()) {
                            MediaPlayerManager.getInstance().getPlayer().showPhoto(inputStream, deviceInfo);
                        } else {
                            MediaPlayerManager.getInstance().getPlayer().sendImageStream(inputStream, 0L);
                        }
                    }
                });
            }
        }
    }
}
