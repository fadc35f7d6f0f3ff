/*
 * Shows or pauses a standby picture on the current cast device through the shared
 * MediaPlayerManager session. Both methods first check the session and return without acting while
 * H.264 streaming is current or was the previous state, when capture was the previous state, or
 * while media is playing. showStandbyImage opens the image stream before connecting and uses it
 * only in the authorization callbacks.
 */
package com.teltetix.ezdisplay.utils;

import android.content.Context;

import com.teltetix.androidkit.ezcast.AuthorizationApi;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.StandByImages;
import app.control.MediaPlayerManager;
import com.teltetix.iezvu.screencast.ApiManager;

import java.io.IOException;
import java.io.InputStream;

public class StandbyImageUtils {
    public static void showStandbyImage(final Context context) {
        if ((MediaPlayerManager.getInstance().getPlayerSession().getCurrentState() == ApiManager.ManagerState.H264_STREAMING)
                || (MediaPlayerManager.getInstance().getPlayerSession().getPreviousState() == ApiManager.ManagerState.H264_STREAMING)
                || (MediaPlayerManager.getInstance().getPlayerSession().getPreviousState() == ApiManager.ManagerState.CAPTURE)
                || (MediaPlayerManager.getInstance().getPlayerSession().isMediaPlaying())) {
            return;
        }

        final DeviceInfo deviceInfo = MediaPlayerManager.getInstance().getDeviceInfo();
        // Opened before connect so that both callbacks can reach it: the grant path sends it, and
        // the denial path closes it. The last argument is built from the device's name.
        final InputStream standbyStream = StandByImages.openStandByImage(context, R.raw.ezcast_startstreaming, "adverImage", "com.teltetix.remote.WifiDisplayFragment.standByImageResID_" + deviceInfo.getName());

        MediaPlayerManager.getInstance().getPlayerSession().connect(deviceInfo, new AuthorizationApi.AuthorizationListener() {
            @Override
            public void authorizationIsGranted(AuthorizationApi manager, final int videoWidth, final int videoHeight) {
                applyStandbyImage();
            }

            private void applyStandbyImage() {
                // Devices that support image-to-H.264 get the picture through displayImage; all
                // others receive the stream through sendStream with a 0 argument.
                if(deviceInfo.supportImageToH264()){
                    MediaPlayerManager.getInstance().getPlayerSession().displayImage(standbyStream, deviceInfo);
                } else {
                    MediaPlayerManager.getInstance().getPlayerSession().sendStream(standbyStream, 0L);
                }
            }

            @Override
            public void authorizationIsDenied(AuthorizationApi manager, DeniedReason reason) {
                // The session is told of the denial first. The stream that was already opened is
                // then closed, since it will not be sent.
                MediaPlayerManager.getInstance().getPlayerSession().onAuthorizationDenied();
                if (standbyStream != null) {
                    try {
                        standbyStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Pauses mirroring unless a stream, a capture or playback is in progress. Any exception from
     * the pause is printed and swallowed.
     */
    public static void stopStandbyImage(){
        if ((MediaPlayerManager.getInstance().getPlayerSession().getCurrentState() == ApiManager.ManagerState.H264_STREAMING)
                || (MediaPlayerManager.getInstance().getPlayerSession().getPreviousState() == ApiManager.ManagerState.H264_STREAMING)
                || (MediaPlayerManager.getInstance().getPlayerSession().getPreviousState() == ApiManager.ManagerState.CAPTURE)
                || (MediaPlayerManager.getInstance().getPlayerSession().isMediaPlaying())) {
            return;
        }

        try
        {
            MediaPlayerManager.getInstance().getPlayerSession().pauseMirror();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
