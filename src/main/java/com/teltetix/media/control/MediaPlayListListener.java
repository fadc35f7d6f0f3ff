package com.teltetix.media.control;

import com.teltetix.media.config.PlayList;
import com.teltetix.media.item.MediaItem;

/**
 * The playlist listener of the MediaPlayerController family (the same events as
 * source.MediaPlaylistListener under other names; PlayList passes them on).
 */
public interface MediaPlayListListener {
    void onItemSelected(MediaItem item, int index);

    void onPlayStarted();

    void onPlayStopped();

    void setPlayList(PlayList playList);
}
