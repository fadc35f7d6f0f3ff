/*
 * Wraps one remote media player session at a time and relays its state callbacks to a listener the
 * caller supplies. connectPlayer builds the player with this object as its state listener, so each
 * start, stop, failure, time and duration event passes through the overrides below before reaching
 * the stored listener. Playback, volume and subtitle calls go to the current player. When no
 * player is held, most of them do nothing or return false or UNKNOWN. connectPlayer must run first
 * for play and the callbacks to reach anything.
 */
package com.teltetix.iezvu.api;

import android.content.Context;
import android.widget.VideoView;

import com.teltetix.androidkit.ezcast.ConnectionManager;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.androidkit.ezcast.MediaPlayerApiBuilder;
import com.teltetix.iezvu.demo.VideoMediaPlayer;

import java.io.InputStream;

public class MediaPlayerController implements MediaPlayerApi.MediaPlayerStateListener {
    /**
     * Null before the first connectPlayer and after disconnectPlayer; the null checks in the
     * forwarding methods key off this field.
     */
    private MediaPlayerApi mediaPlayerApi;
    private MediaPlayerApi.MediaPlayerStateListener listener;

    /**
     * Any existing session is disconnected first, so at most one player is held, and the new
     * player reports to this controller rather than to l directly.
     */
    public void connectPlayer(DeviceInfo deviceInfo, MediaPlayerApi.MediaPlayerStateListener l, ConnectionManager connectionManager) {
        if (mediaPlayerApi != null) {
            mediaPlayerApi.disconnect();
            mediaPlayerApi = null;
        }

        this.mediaPlayerApi = (MediaPlayerApi) new MediaPlayerApiBuilder(EzCastSdk.getSharedSdk(), deviceInfo)
                .setMediaPlayerStateListener(this)
                .setConnectionManager(connectionManager)
                .build();
        mediaPlayerApi.connect();
        this.listener = l;
    }

    public void disconnectPlayer() {
        if (mediaPlayerApi != null) {
            mediaPlayerApi.disconnect();
            mediaPlayerApi = null;
        }
    }

    public boolean play(Context context,
                        String uri,
                        String title,
                        long numberOfChapters,
                        String userAgent) {
        // With no connected player the call throws a NullPointerException, which the catch below
        // absorbs, so the method returns false just as for a failed play or any other exception.
        boolean result = false;
        try {
            result = mediaPlayerApi.play(context, uri, title, numberOfChapters, userAgent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void stop() {
        if (mediaPlayerApi != null) {
            mediaPlayerApi.stop();
        }
    }

    public boolean pause() {
        if (mediaPlayerApi != null) {
            return mediaPlayerApi.pause();
        }
        return false;
    }

    public boolean resume() {
        if (mediaPlayerApi != null) {
            return mediaPlayerApi.resume();
        }
        return false;
    }

    public void seek(int position) {
        if (mediaPlayerApi != null) {
            mediaPlayerApi.seek(position);
        }
    }

    public void decreaseVolume() {
        if (mediaPlayerApi != null) {
            mediaPlayerApi.decreaseVolume();
        }
    }

    public void increaseVolume() {
        if (mediaPlayerApi != null) {
            mediaPlayerApi.increaseVolume();
        }
    }

    public MediaPlayerApi.State getState() {
        if (mediaPlayerApi != null) {
            return mediaPlayerApi.getState();
        }
        // Returned while no player is held, so callers never get null from this method.
        return MediaPlayerApi.State.UNKNOWN;
    }

    public void uploadSubtitle(InputStream inputStream, String fileName) {
        if (mediaPlayerApi != null) {
            try {
                mediaPlayerApi.uploadSubtitle(inputStream, fileName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void mediaPlayerDidStart(MediaPlayerApi mediaPlayer) {
        // listener is the one passed to the latest connectPlayer; disconnectPlayer does not clear
        // it.
        listener.mediaPlayerDidStart(mediaPlayer);
    }

    @Override
    public void mediaPlayerDidStop(MediaPlayerApi mediaPlayer, MediaPlayerApi.Cause cause) {
        listener.mediaPlayerDidStop(mediaPlayer, cause);
    }

    @Override
    public void mediaPlayerDidFailed(MediaPlayerApi mediaPlayer, int code, String message) {
        listener.mediaPlayerDidFailed(mediaPlayer, code, message);
    }

    @Override
    public void mediaPlayerTimeDidChange(MediaPlayerApi mediaPlayer, long milliseconds) {
        listener.mediaPlayerTimeDidChange(mediaPlayer, milliseconds);
    }

    @Override
    public void mediaPlayerDurationIsReady(MediaPlayerApi mediaPlayer, long milliseconds) {
        listener.mediaPlayerDurationIsReady(mediaPlayer, milliseconds);
    }

    public void attachVideoView(VideoView videoView){
        // Only a player whose runtime type is VideoMediaPlayer accepts a view; for any other
        // player, or none, the call is ignored.
        if (mediaPlayerApi instanceof VideoMediaPlayer) {
            ((VideoMediaPlayer)mediaPlayerApi).setVideoView(videoView);
        }
    }
}
