package com.teltetix.media.config;

import com.teltetix.media.control.MediaPlayListListener;
import com.teltetix.media.item.MediaItem;

import media.MediaItem2;
import source.MediaPlaylistListener;

/**
 * The playlist (media.MediaItem2) as the MediaPlayerController family names it. Its listener is
 * wrapped so that whoever reports on a MediaItem2 reaches it too.
 */
public class PlayList extends MediaItem2 {

    public void setMediaPlayListListener(final MediaPlayListListener listener) {
        setMediaPlayListListener(listener == null ? null : new MediaPlaylistListener() {
            @Override
            public void notifyPlaylistChanged() {
                listener.onPlayStarted();
            }

            @Override
            public void notifyPlaybackStopped() {
                listener.onPlayStopped();
            }

            @Override
            public void notifyItemChanged(MediaItem item, int index) {
                listener.onItemSelected(item, index);
            }

            @Override
            public void onPlaylistLoaded(MediaItem2 playlist) {
                listener.setPlayList(PlayList.this);
            }
        });
    }
}
