package source;

import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.media.item.MediaItem;

import java.util.ArrayList;

import provider.PlaylistProvider;

/**
 * What the floating player and the playlist service drive: a list of items played through the
 * shared receiver player, with state events going to one state listener and playlist events to
 * one playlist listener.
 */
public interface MediaSource {
    ArrayList<MediaItem> getPlaylistItems();

    void setItemProvider(PlaylistProvider provider);

    /**
     * Whether the items are videos, so the player view is worth showing.
     */
    boolean showsVideo();

    void loadPlaylist(String json);

    void playIndex(int index);

    int getCurrentIndex();

    long getDuration();

    MediaPlayerApi.State getState();

    void next();

    void previous();

    boolean pause();

    boolean resume();

    void seek(int positionMs);

    void stop();

    void increaseVolume();

    void decreaseVolume();

    void setPlayerStateListener(MediaPlayerApi.MediaPlayerStateListener listener);

    void setPlaybackListener(MediaPlaylistListener listener);

    void release();
}
