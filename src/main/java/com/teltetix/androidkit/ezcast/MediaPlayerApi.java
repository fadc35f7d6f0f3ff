/*
 * Contract for remote media playback: play() starts a URL with an optional title, start position
 * and MIME type, each control call returns a boolean result, and the listener reports start, stop
 * with its cause, failure, duration and time.
 */
package com.teltetix.androidkit.ezcast;

import android.content.Context;

import java.io.InputStream;

/**
 * Has the receiver play a media URL, and reports its playback state. Times are in seconds.
 */
public interface MediaPlayerApi extends Api {

    enum State {
        UNKNOWN, PLAYING, PAUSED, STOPPED
    }

    /**
     * MediaLink chooses USER only when the stop event's cause is "user"; anything else counts as
     * REMOTE.
     */
    enum Cause {
        USER, REMOTE
    }

    interface MediaPlayerStateListener {
        void mediaPlayerDidStart(MediaPlayerApi api);

        void mediaPlayerDidStop(MediaPlayerApi api, Cause cause);

        void mediaPlayerDidFailed(MediaPlayerApi api, int errorCode, String message);

        /** The form players that have no message call. */
        default void mediaPlayerDidFailed(MediaPlayerApi api, int errorCode) {
            // Delegates with a null message, so implementers only need to write the three-argument
            // form.
            mediaPlayerDidFailed(api, errorCode, null);
        }

        void mediaPlayerDurationIsReady(MediaPlayerApi api, long duration);

        void mediaPlayerTimeDidChange(MediaPlayerApi api, long time);
    }

    State getState();

    boolean play(Context context, String url, String title, Long position, String mimeType) throws Exception;

    boolean pause();

    boolean resume();

    boolean stop();

    boolean seek(int position);

    boolean increaseVolume();

    boolean decreaseVolume();

    void uploadSubtitle(InputStream subtitle, String name) throws Exception;
}
