package source;

import com.teltetix.media.item.MediaItem;

import media.MediaPlaylist;

/**
 * Hears what a playlist does: its items changed, playback ran out, another item became current,
 * or the player finished loading it.
 */
public interface MediaPlaylistListener {
    void notifyPlaylistChanged();

    void notifyPlaybackStopped();

    void notifyItemChanged(MediaItem item, int index);

    void onPlaylistLoaded(MediaPlaylist playlist);
}
