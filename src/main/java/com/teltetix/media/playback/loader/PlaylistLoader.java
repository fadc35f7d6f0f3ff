/*
 * Adapts PlaylistController to a PlaybackListener. The constructor hands the controller its own
 * listener, which forwards each of the controller's four callbacks to one PlaybackListener method.
 * The public methods call controller methods under other names. The callbacks are matched by their
 * order in the listener, not by what their names suggest.
 */
package com.teltetix.media.playback.loader;

import com.teltetix.media.config.PlayList;

import controller.PlaylistController;

/**
 * controller.PlaylistController under the names the MediaPlayerController family uses.
 */
public class PlaylistLoader extends PlaylistController {

    public interface PlaybackListener {
        void onMediaChanged(String src, String page, String title, String image, String mediaType, String contentType);

        void onPlaylistReady(String playlist);

        void onPlaybackStarted(PlaylistLoader loader, String errorCode, String errorMessage);

        void onSingleItem(String entry);
    }

    /**
     * Package-private, so code in other packages gets a loader through
     * PlaylistLoaderFactory.create.
     */
    PlaylistLoader(PlayList playList, final PlaybackListener listener) {
        super(playList, new PlaylistControllerListener() {
            @Override
            public void playItemJson(String entryJson) {
                listener.onSingleItem(entryJson);
            }

            @Override
            public void playMedia(String url, String page, String title, String thumbnail, String subtitle, String type) {
                // Arguments keep their order, so the controller's subtitle arrives as mediaType
                // and its type arrives as contentType.
                listener.onMediaChanged(url, page, title, thumbnail, subtitle, type);
            }

            @Override
            public void onPlaybackCleared(String id) {
                // A cleared playback is reported as onPlaylistReady, with the same id string.
                listener.onPlaylistReady(id);
            }

            @Override
            public void onPlaylistError(PlaylistController controller, String errorCode, String reason) {
                // A playlist error is reported through onPlaybackStarted, passing this loader and
                // the error code and reason.
                listener.onPlaybackStarted((PlaylistLoader) controller, errorCode, reason);
            }
        });
    }

    public PlayList getPlayList() {
        return (PlayList) getPlaylist();
    }

    public void jumpTo(int index) {
        // Starts the item at the given index through the controller's playIndex.
        playIndex(index);
    }

    public int getCurrentIndex() {
        return getPosition();
    }

    public String getStartIndexString() {
        return getItemIndex();
    }
}
