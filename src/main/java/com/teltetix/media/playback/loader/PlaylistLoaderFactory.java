/*
 * Gives code outside the loader package a PlaylistLoader for a playlist and a listener.
 */
package com.teltetix.media.playback.loader;

import android.content.Context;

import com.teltetix.media.config.PlayList;

public class PlaylistLoaderFactory {

    public static PlaylistLoader create(Context context, PlayList playList, PlaylistLoader.PlaybackListener listener) {
        return new PlaylistLoader(playList, listener);
    }
}
