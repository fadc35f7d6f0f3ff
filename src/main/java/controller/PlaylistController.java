package controller;

import java.util.List;

import media.MediaPlaylist;
import response.PlaylistItem;

/**
 * Walks a playlist one entry at a time for receivers that do not play a whole playlist
 * themselves. Each chosen entry with a source goes to the listener to be played; an entry with no
 * source is reported as error "10000" (no source could be had for it), so the listener can skip
 * it. Listeners also take an entry as JSON and a cleared playlist, which come from the receiver
 * side; this controller sends neither.
 */
public class PlaylistController {
    public static final String ERROR_NO_SOURCE = "10000";

    public interface PlaylistControllerListener {
        /** Play one entry given as entry JSON. */
        void playItemJson(String entryJson);

        void playMedia(String url, String page, String title, String thumbnail, String subtitle, String type);

        /** The playlist was replaced or emptied; id is the playlist's raw JSON. */
        void onPlaybackCleared(String id);

        void onPlaylistError(PlaylistController controller, String errorCode, String reason);
    }

    private final MediaPlaylist playlist;
    private final PlaylistControllerListener listener;
    private int position;

    public PlaylistController(MediaPlaylist playlist, PlaylistControllerListener listener) {
        this.playlist = playlist;
        this.listener = listener;
        this.position = playlist.getStart_index();
    }

    public MediaPlaylist getPlaylist() {
        return playlist;
    }

    public int getPosition() {
        return position;
    }

    /**
     * The current entry's own "index" field, or its position when the entry has none.
     */
    public String getItemIndex() {
        List<PlaylistItem> entries = playlist.getPlaylist();
        if (position >= 0 && position < entries.size() && entries.get(position).getIndex() != null) {
            return entries.get(position).getIndex();
        }
        return String.valueOf(position);
    }

    public boolean hasNext() {
        return position + 1 < playlist.getPlaylist().size();
    }

    public void playIndex(int index) {
        List<PlaylistItem> entries = playlist.getPlaylist();
        if (index < 0 || index >= entries.size()) {
            return;
        }
        position = index;
        PlaylistItem entry = entries.get(index);
        if (entry.getSrc() == null || entry.getSrc().isEmpty()) {
            listener.onPlaylistError(this, ERROR_NO_SOURCE, entry.getPage());
            return;
        }
        listener.playMedia(entry.getSrc(), entry.getPage(), entry.getTitle(), entry.getImage(), "",
                entry.getType() == null ? "stream" : entry.getType());
    }

    /**
     * Does nothing at the last entry: the list does not wrap.
     */
    public void next() {
        if (hasNext()) {
            playIndex(position + 1);
        }
    }

    public void previous() {
        if (position > 0) {
            playIndex(position - 1);
        }
    }
}
