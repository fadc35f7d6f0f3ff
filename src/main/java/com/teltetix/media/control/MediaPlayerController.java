/*
 * Declares playback over a playlist: loading items or a JSON playlist, choosing and stepping
 * between items, transport control, and listeners for player state and playlist events.
 */
package com.teltetix.media.control;

import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.media.config.PlayList;
import com.teltetix.media.item.MediaItem;
import com.teltetix.media.items.MediaItemList;

import java.util.ArrayList;

/**
 * A playlist played through the shared player session (local files or a JSON playlist).
 */
public interface MediaPlayerController {
    void selectItem(int index);

    void open(String json);

    void play();

    boolean isPlaying();

    boolean isPaused();

    void seekTo(int milliseconds);

    void resume();

    void pause();

    void stop();

    void skipToPrevious();

    long getDuration();

    MediaPlayerApi.State getState();

    ArrayList<MediaItem> getMediaItems();

    void setStateListener(MediaPlayerApi.MediaPlayerStateListener listener);

    /**
     * Takes the MediaPlayListListener form, whose events PlayList maps from
     * source.MediaPlaylistListener.
     */
    void setPlayListListener(MediaPlayListListener listener);

    int getCurrentIndex();

    void skipToNext();

    void setMediaItems(MediaItemList mediaItems);

    boolean isAvailable();
}
