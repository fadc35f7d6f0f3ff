package playlist;

import android.net.Uri;

import com.google.gson.Gson;
import com.teltetix.media.item.MediaItem;

import java.util.List;

import media.MediaPlaylist;
import response.PlaylistItem;

/**
 * Writes the playlist JSON that the player window and the receiver read:
 * {"start_index": n, "playlist": [{"src", "title", "image", "page", "index", "type"}, ...]}.
 */
public class PlaylistJson {

    public static String toJson(List<MediaItem> items, int startIndex) {
        MediaPlaylist playlist = new MediaPlaylist();
        playlist.setStart_index(startIndex);
        for (int i = 0; i < items.size(); i++) {
            MediaItem item = items.get(i);
            PlaylistItem entry = new PlaylistItem();
            entry.setSrc(item.getUrl());
            entry.setTitle(item.getTitle());
            entry.setImage(item.getImageUri());
            entry.setPage(item.getPage());
            entry.setIndex(String.valueOf(i));
            entry.setType(item.getType());
            playlist.getPlaylist().add(entry);
        }
        return new Gson().toJson(playlist);
    }

    /**
     * A playlist of plain URLs or file paths; each entry's title is the last path segment.
     */
    public static String build(List<String> urls, int startIndex) {
        MediaPlaylist playlist = new MediaPlaylist();
        playlist.setStart_index(startIndex);
        for (int i = 0; i < urls.size(); i++) {
            String url = urls.get(i);
            PlaylistItem entry = new PlaylistItem();
            entry.setSrc(url);
            String name = Uri.parse(url).getLastPathSegment();
            entry.setTitle(name != null ? name : url);
            entry.setIndex(String.valueOf(i));
            playlist.getPlaylist().add(entry);
        }
        return new Gson().toJson(playlist);
    }
}
