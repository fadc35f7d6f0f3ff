package response;

import com.teltetix.media.playlist.PlaylistEntry;

/**
 * The playlist entry under the name most of the code uses for it (a playlist's getPlaylist() holds
 * these). The receiver's error description comes in the same shape, with its "ercode".
 */
public class PlaylistItem extends PlaylistEntry {
}
