/*
 * Media player for the Android receiver; it adds nothing to LinkMediaPlayer and passes the builder
 * straight through.
 */
package com.teltetix.androidkit.ezcast.imp.androidrx;

import com.teltetix.androidkit.ezcast.MediaPlayerApiBuilder;
import com.teltetix.androidkit.ezcast.imp.LinkMediaPlayer;

/**
 * The Android receiver's media player.
 */
public class AndroidRxMediaPlayer extends LinkMediaPlayer {
    public AndroidRxMediaPlayer(MediaPlayerApiBuilder builder) {
        super(builder);
    }
}
