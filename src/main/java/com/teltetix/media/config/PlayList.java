package com.teltetix.media.config;

import com.teltetix.media.control.MediaPlayListListener;
import com.teltetix.media.item.MediaItem;

import media.MediaPlaylist;
import source.MediaPlaylistListener;

/**
 * The playlist (media.MediaPlaylist) as the MediaPlayerController family names it. Its listener is
 * wrapped so that whoever reports on a MediaPlaylist reaches it too.
 */
public class PlayList extends MediaPlaylist {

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
            public void onPlaylistLoaded(MediaPlaylist playlist) {
                listener.setPlayList(PlayList.this);
            }
        });
    }
}
