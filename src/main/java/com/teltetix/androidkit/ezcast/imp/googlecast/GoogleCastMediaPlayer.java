/*
 * Media player commands are forwarded to the current cast session obtained from the base class,
 * and their results come back unchanged. The session is fetched afresh on every call, so each
 * command goes to whichever session is current at that moment. The state listener supplied by the
 * builder is kept and attached to a session through the attachStateListener hook.
 */
package com.teltetix.androidkit.ezcast.imp.googlecast;

import android.content.Context;

import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.androidkit.ezcast.MediaPlayerApiBuilder;

import java.io.InputStream;

public class GoogleCastMediaPlayer extends CastApiBase implements MediaPlayerApi{
    private MediaPlayerStateListener mediaPlayerStateListener;

    public GoogleCastMediaPlayer(MediaPlayerApiBuilder builder) {
        super(builder);
        this.mediaPlayerStateListener = builder.getMediaPlayerStateListener();
    }

    @Override
    public void uploadSubtitle(InputStream inputStream, String fileType) throws Exception {
        getSession().uploadSubtitle(inputStream, fileType);
    }

    @Override
    public State getState() {
        return getSession().getState();
    }

    @Override
    public boolean pause() {
        return getSession().pause();
    }

    @Override
    public boolean resume() {
        return getSession().resume();
    }

    @Override
    public boolean increaseVolume() {
        return getSession().increaseVolume();
    }

    @Override
    public boolean decreaseVolume() {
        return getSession().decreaseVolume();
    }

    @Override
    public boolean seek(int delta) {
        return getSession().seek(delta);
    }

    @Override
    public boolean stop() {
        return getSession().stop();
    }

    @Override
    public boolean play(Context context, String url, String mimeType,
                        Long startPosition, String subtitleURL) throws Exception {
        // startPosition is a boxed Long and is handed on without a default, so null reaches the
        // session unchanged.
        return getSession().play(context, url, mimeType, startPosition, subtitleURL);
    }


    @Override
    protected void attachStateListener(CastSession session) {
        // The same stored listener is set on every session passed in, so state changes from that
        // session reach the builder's listener.
        session.setStateListener(mediaPlayerStateListener);
    }

}
