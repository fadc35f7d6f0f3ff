/*
 * Sends a standby image through the player manager's ApiManager, skipping it during H.264
 * streaming or just after streaming or capture.
 */
package com.teltetix.ezdisplay.helper;

import android.content.Context;

import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.StandbyImageUtils;
import app.control.MediaPlayerManager;
import app.mirror2.ApiManager;

import java.io.InputStream;

public class StandbyImageHelper {
    public static void sendStandByImage(Context ctx)
    {
        // Only send the standby image while neither streaming nor capturing
        if(MediaPlayerManager.getInstance().getApiManager().getCurrentState() == ApiManager.State.H264_STREAMING
                ||MediaPlayerManager.getInstance().getApiManager().getPreviousState()== ApiManager.State.H264_STREAMING
                || MediaPlayerManager.getInstance().getApiManager().getPreviousState()== ApiManager.State.CAPTURE)
        {

        }else {
            // Reads the image file path saved in the "adverImage" preferences under this key, or
            // the bundled ezcast_startstreaming resource when none opens.
            InputStream inOpenStream = StandbyImageUtils.openStandByImage(ctx, R.raw.ezcast_startstreaming, "adverImage",
                    "com.teltetix.remote.WifiDisplayFragment.standByImageResID");
            // Sending is skipped when the current state is H264_STREAMING or the previous state is
            // H264_STREAMING or CAPTURE; otherwise this branch runs.
            MediaPlayerManager.getInstance().getApiManager().sendImage(inOpenStream,0);
        }
    }
}
