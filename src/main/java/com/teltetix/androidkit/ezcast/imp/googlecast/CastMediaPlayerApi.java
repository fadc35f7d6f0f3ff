/*
 * Media player facade that passes each playback, volume, seek and subtitle call to the CastSession
 * from getSession and returns its result unchanged. The state listener from the builder is handed
 * to sessions through the attachStateListener override. Every method dereferences getSession
 * directly, so a session must be active before any of them is called.
 */
package com.teltetix.androidkit.ezcast.imp.googlecast;

import android.content.Context;

import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.androidkit.ezcast.MediaPlayerApiBuilder;

import java.io.InputStream;

public class CastMediaPlayerApi extends CastApiBase implements MediaPlayerApi{

    private MediaPlayerStateListener stateListener;

    public CastMediaPlayerApi(MediaPlayerApiBuilder builder) {
        super(builder);
        stateListener = builder.getMediaPlayerStateListener();
    }

    @Override
    public boolean decreaseVolume() {
        return getSession().decreaseVolume();
    }

    @Override
    public State getState() {
        return getSession().getState();
    }

    @Override
    protected void attachStateListener(CastSession session) {
        // Attaches the listener to the session passed in, not to the one from getSession.
        session.setStateListener(stateListener);
    }

    @Override
    public boolean increaseVolume() {
        return getSession().increaseVolume();
    }

    @Override
    public boolean pause() {
        return getSession().pause();
    }

    @Override
    public boolean play(Context context, String url, String mimeType, Long startPosition, String subtitlePath) throws Exception{
        // Any exception thrown by the session's play propagates to the caller unchanged.
        return getSession().play(context, url, mimeType, startPosition, subtitlePath);
    }

    @Override
    public boolean resume() {
        return getSession().resume();
    }

    @Override
    public boolean seek(int millis) {
        // The position is in milliseconds and goes to the session as is.
        return getSession().seek(millis);
    }

    @Override
    public boolean stop() {
        return getSession().stop();
    }

    @Override
    public void uploadSubtitle(InputStream inputStream, String subtitleName) throws Exception {
        // The stream is handed to the session as is; this class neither reads nor closes it.
        getSession().uploadSubtitle(inputStream, subtitleName);
    }
}
