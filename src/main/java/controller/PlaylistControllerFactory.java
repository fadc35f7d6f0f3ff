package controller;

import android.content.Context;

import media.MediaItem2;

public class PlaylistControllerFactory {

    public static PlaylistController create(Context context, MediaItem2 playlist, PlaylistController.PlaylistControllerListener listener) {
        return new PlaylistController(playlist, listener);
    }
}
