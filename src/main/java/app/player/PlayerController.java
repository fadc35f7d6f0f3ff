/*
 * Declares a player contract extending PlayerControl with setup from a context and playlist,
 * state-listener registration, track stepping and a mode check.
 */
package app.player;

import android.content.Context;

import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import media.format.PlayerControl;
import media.MediaPlaylist;

public interface PlayerController extends PlayerControl
{
    void init ( Context context, MediaPlaylist mediaPlaylist) throws Exception;

    void setPlayerStateListener(MediaPlayerApi mediaPlayerApi, MediaPlayerApi.MediaPlayerStateListener mediaPlayerStateListener);

    void next();

    void previous();

    boolean supportsMode(int i);
}
