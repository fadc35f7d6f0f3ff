/*
 * Adapts the AirPlay client returned by getApi() to the MediaPlayerApi contract. play() opens a
 * media-usage record, then passes the URL and a callback listener to the client; those callbacks
 * update currentState, fill in the usage record and forward events to the optional state listener.
 * The stop callback commits the usage record. pause, resume, seek and stop only forward the
 * request and report true at once, so the state changes only when the matching callback arrives.
 */
package com.teltetix.androidkit.ezcast.imp.airplay;

import android.content.Context;

import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.androidkit.ezcast.MediaPlayerApiBuilder;

import java.io.InputStream;

import airplay.AirPlayClient;
import app.connection.WifiDisplayApi;

public class AirPlayMediaPlayer extends WifiDisplayApi implements MediaPlayerApi {

    /**
     * Taken from the builder and may be null, so every callback checks it before use.
     */
    private MediaPlayerStateListener stateListener;
    /**
     * Changed only by the playback callbacks, so it stays UNKNOWN until the first event arrives.
     */
    private State currentState = State.UNKNOWN;

    public AirPlayMediaPlayer(MediaPlayerApiBuilder builder) {
        super(builder);
        stateListener = builder.getMediaPlayerStateListener();
    }

    @Override
    public State getState() {
        return currentState;
    }

    @Override
    public boolean decreaseVolume() {
        // Reports false, since no volume request is sent to the client.
        return false;
    }

    @Override
    public boolean increaseVolume() {
        return false;
    }

    @Override
    public boolean pause() {
        getApi().pause();
        return true;
    }

    @Override
    public boolean play(Context context, String url, String title, Long duration, String mimeType) throws Exception {
        // Opens the usage record before playback starts, so that later error, duration and stop
        // callbacks have a record to update.
        beginMediaUsageTracking(context, url, title, mimeType);

        getApi().play(url, new AirPlayClient.PlaybackListener() {

            @Override
            public void onError(int i) {
                // Stores the raw client code as text, together with the mapped code passed to the
                // listener.
                setMediaUsageResultCode(String.valueOf(i), toErrorCode(i));
                if (stateListener != null)
                    stateListener.mediaPlayerDidFailed(AirPlayMediaPlayer.this, toErrorCode(i), "");
            }

            @Override
            public void onDurationReady(float v) {
                // The float duration is truncated, so 12.9 is recorded as 12.
                setMediaUsageDuration((int) v);
                if (stateListener != null)
                    stateListener.mediaPlayerDurationIsReady(AirPlayMediaPlayer.this, (long) v);
            }

            @Override
            public void onTimeChanged(float v) {
                if (stateListener != null)
                    stateListener.mediaPlayerTimeDidChange(AirPlayMediaPlayer.this, (long) v);
            }

            @Override
            public void onPaused() {
                // Pause and resume update the state without notifying the listener.
                currentState = State.PAUSED;
            }

            @Override
            public void onStopped(Cause cause) {
                // Commits the usage record before the state changes and the listener is told, so
                // each stop closes the record opened by play.
                commitMediaUsageTracking();
                currentState = State.STOPPED;
                if (stateListener != null)
                    stateListener.mediaPlayerDidStop(AirPlayMediaPlayer.this, cause);
            }

            @Override
            public void onStarted() {
                currentState = State.PLAYING;
                if (stateListener != null)
                    stateListener.mediaPlayerDidStart(AirPlayMediaPlayer.this);
            }

            @Override
            public void onResumed() {
                currentState = State.PLAYING;
            }
        });
        // Returns as soon as the request is handed off; start or failure is reported later through
        // the listener.
        return true;
    }

    @Override
    public boolean resume() {
        getApi().resume();
        return true;
    }

    @Override
    public boolean seek(int ms) {
        // The value is passed through unchanged as milliseconds.
        getApi().seek(ms);
        return true;
    }

    @Override
    public boolean stop() {
        getApi().stop();
        return true;
    }

    /**
     * Maps a client error code to a listener error code: -11828 gives 5, and every other value,
     * including 0, gives 1.
     */
    private static final int toErrorCode(int errorCode) {
        switch (errorCode) {
            case -11828:
                return 5;
            default:
                return 1;
        }
    }

    @Override
    public void uploadSubtitle(InputStream inputStream, String mimeType) throws Exception {
        //Not implemented

    }
}
