/*
 * Reacts to the system volume-changed broadcast by steering the shared media player. Raising the
 * volume or reaching the maximum calls releasePlayerState, while lowering it or reaching zero
 * pauses playback. The previous and new levels come from the broadcast extras, and the maximum is
 * looked up for the stream type the broadcast names.
 */
package com.teltetix.ezdisplay.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import app.control.MediaPlayerManager;
import app.util.Logger;

/**
 * Media control event receiver
 */
public class MediaControlReceiver extends BroadcastReceiver {

    private static final String TAG = MediaControlReceiver.class.getSimpleName();

    public static String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log(TAG, "onReceive = " + intent.getAction());
        if (VOLUME_CHANGED_ACTION.equals(intent.getAction())) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int maxVolume = audioManager.getStreamMaxVolume(intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_SYSTEM));
            // Missing level extras default to 0, so a broadcast without them reads as 0 to 0 and
            // takes the pause branch.
            int newVolume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
            int oldVolume = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 0);
            MediaPlayerManager mediaPlayerManager = MediaPlayerManager.getInstance();
            Logger.log(TAG, "oldVolume = " + oldVolume);
            Logger.log(TAG, "newVolume = " + newVolume);
            // Reaching the maximum counts as an increase, so with a maximum of 15 a change from 15
            // to 15 still releases state. An unchanged level strictly between the bounds, such as
            // 7 to 7, matches neither branch.
            if (newVolume > oldVolume || newVolume==maxVolume) {
                Logger.log(TAG,"Increase volume");
                if (mediaPlayerManager.getPlayer()!=null)
                    mediaPlayerManager.releasePlayerState();
            } else if (newVolume < oldVolume || newVolume == 0) {
                Logger.log(TAG,"Decrease volume");
                if (mediaPlayerManager.getPlayer()!=null)
                    mediaPlayerManager.pause();
            }
        }
    }
}
