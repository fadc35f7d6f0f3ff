package com.teltetix.androidkit.ezcast.imp;

import android.content.Context;

import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.androidkit.ezcast.MediaPlayerApiBuilder;
import com.teltetix.stream.RemoteDisplayConnection;

import java.io.InputStream;

/**
 * A media player on a LAN receiver's link.
 */
public class LinkMediaPlayer extends LinkApi implements MediaPlayerApi {
    private final MediaLink link;

    public LinkMediaPlayer(MediaPlayerApiBuilder builder) {
        super(builder);
        link = new MediaLink(this, builder.getMediaPlayerStateListener());
    }

    @Override
    protected void onConnected(RemoteDisplayConnection session) {
        link.attach(session);
    }

    @Override
    protected void onDisconnected(RemoteDisplayConnection session) {
        link.detach();
    }

    @Override
    public State getState() {
        return link.getState();
    }

    @Override
    public boolean play(Context context, String url, String title, Long position, String mimeType) throws Exception {
        beginMediaUsageTracking(context, url, title, mimeType);
        return link.play(url, title, position, mimeType);
    }

    @Override
    public boolean pause() {
        return link.command("pause");
    }

    @Override
    public boolean resume() {
        return link.command("resume");
    }

    @Override
    public boolean stop() {
        return link.command("stop");
    }

    @Override
    public boolean seek(int position) {
        return link.seek(position);
    }

    @Override
    public boolean increaseVolume() {
        return link.command("volume_up");
    }

    @Override
    public boolean decreaseVolume() {
        return link.command("volume_down");
    }

    @Override
    public void uploadSubtitle(InputStream subtitle, String name) throws Exception {
        link.uploadSubtitle(subtitle, name);
    }
}
