/*
 * Builds a PlaylistController that starts at the playlist's start index and reports to the given
 * listener.
 */
package controller;

import android.content.Context;

import media.MediaPlaylist;

public class PlaylistControllerFactory {

    public static PlaylistController create(Context context, MediaPlaylist playlist, PlaylistController.PlaylistControllerListener listener) {
        return new PlaylistController(playlist, listener);
    }
}
