/*
 * MediaPlayerApi over a LinkApi session, whose commands go through a MediaLink that is attached on
 * connect and detached on disconnect. play() begins media usage tracking, then plays either the
 * given URL or, for a local file, a URL served from the phone by a StreamServer that lives until
 * the next play, a stop or a disconnect.
 */
package com.teltetix.androidkit.ezcast.imp;

import android.content.Context;
import android.net.Uri;

import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.androidkit.ezcast.MediaPlayerApiBuilder;
import com.teltetix.stream.RemoteDisplayConnection;

import java.io.InputStream;

import stream.StreamServer;

/**
 * A media player on a LAN receiver's link.
 */
public class LinkMediaPlayer extends LinkApi implements MediaPlayerApi {
    private final MediaLink link;
    private StreamServer server;

    public LinkMediaPlayer(MediaPlayerApiBuilder builder) {
        super(builder);
        // The listener is read only here, so changing the builder's listener later has no effect
        // on this player.
        link = new MediaLink(this, builder.getMediaPlayerStateListener());
    }

    @Override
    protected void onConnected(RemoteDisplayConnection session) {
        link.attach(session);
    }

    @Override
    protected void onDisconnected(RemoteDisplayConnection session) {
        stopServer();
        link.detach();
    }

    @Override
    public State getState() {
        return link.getState();
    }

    @Override
    public boolean play(Context context, String url, String title, Long position, String mimeType) throws Exception {
        beginMediaUsageTracking(context, url, title, mimeType);
        // With no session attached, the link's play returns false, although usage tracking has
        // already begun.
        return link.play(localFileUrl(context, url), title, position, mimeType);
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
        // The server stops before the stop command is sent, even if the send then fails.
        stopServer();
        return link.command("stop");
    }

    /**
     * A local file (a path, file or content Uri) is served to the receiver by a StreamServer on the phone's
     * address on the link, and its URL is played instead; any other URL as it is.
     */
    private String localFileUrl(Context context, String url) throws java.io.IOException {
        // Each call stops any previous server first, so at most one file is served at a time.
        stopServer();
        Uri uri = url == null ? null : url.startsWith("/") ? Uri.fromFile(new java.io.File(url)) : Uri.parse(url);
        if (uri == null || !"file".equals(uri.getScheme()) && !"content".equals(uri.getScheme())) return url;
        java.net.InetAddress phone = session != null ? session.getLocalAddress() : null;
        server = new StreamServer(context, uri, phone != null ? phone.getHostAddress() : null, 0);
        server.start();
        return server.getBaseUrl() + "/" + Uri.encode(uri.getLastPathSegment());
    }

    private void stopServer() {
        if (server != null) server.stop();
        server = null;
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
