package media;

import java.util.ArrayList;
import java.util.List;

import response.PlaylistItem;
import source.MediaPlaylistListener;

/**
 * A playlist as the receiver takes it: {"start_index": n, "playlist": [entries]}. The raw JSON it
 * was read from and the listener that hears of its progress are kept with it but never written
 * back out.
 */
public class MediaPlaylist {
    private int start_index;
    private List<PlaylistItem> playlist = new ArrayList<>();
    private transient String rawJson;
    private transient MediaPlaylistListener mediaPlayListListener;

    public List<PlaylistItem> getPlaylist() {
        return playlist;
    }

    public int getStart_index() {
        return start_index;
    }

    public void setStart_index(int start_index) {
        this.start_index = start_index;
    }

    public String getRawJson() {
        return rawJson;
    }

    public void setRawJson(String rawJson) {
        this.rawJson = rawJson;
    }

    public MediaPlaylistListener getMediaPlayListListener() {
        return mediaPlayListListener;
    }

    public void setMediaPlayListListener(MediaPlaylistListener listener) {
        this.mediaPlayListListener = listener;
    }
}
