/*
 * Wraps one link connection to a Chromecast and drives playback through a MediaLink. The link
 * exists only after setStateListener is called with an api that is a MediaPlayerApi. Until then
 * every command returns false or does nothing, and getState reports UNKNOWN. close detaches the
 * link.
 */
package com.teltetix.androidkit.ezcast.imp.googlecast;

import android.content.Context;

import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.androidkit.ezcast.imp.MediaLink;
import com.teltetix.stream.RemoteDisplayConnection;

import java.io.InputStream;

/**
 * A cast session on a Chromecast's link: ready once the receiver answered; media commands and
 * events go through it.
 */
public class CastSession {
    private final RemoteDisplayConnection connection;
    private final CastApiBase api;
    private MediaLink link;

    CastSession(CastApiBase api, RemoteDisplayConnection connection) {
        this.api = api;
        this.connection = connection;
    }

    public boolean isReady() {
        return connection.isReady();
    }

    public void setStateListener(MediaPlayerApi.MediaPlayerStateListener listener) {
        // Detaching the old link first keeps at most one link attached to the connection.
        if (link != null) {
            link.detach();
        }
        if (api instanceof MediaPlayerApi) {
            // The intersection cast hands MediaLink an object that is both the api base and a
            // media player.
            link = new MediaLink((CastApiBase & MediaPlayerApi) api, listener);
        }
        if (link != null) {
            link.attach(connection);
        }
    }

    void close() {
        if (link != null) {
            link.detach();
        }
    }

    public MediaPlayerApi.State getState() {
        return link != null ? link.getState() : MediaPlayerApi.State.UNKNOWN;
    }

    public boolean play(Context context, String url, String mimeType, Long startPosition, String subtitle) throws Exception {
        // MediaLink takes the subtitle before the start position and the mime type last.
        return link != null && link.play(url, subtitle, startPosition, mimeType);
    }

    public boolean pause() {
        // Pause, resume, stop and both volume steps go out as named commands, and each returns
        // what MediaLink reports.
        return link != null && link.command("pause");
    }

    public boolean resume() {
        return link != null && link.command("resume");
    }

    public boolean stop() {
        return link != null && link.command("stop");
    }

    public boolean seek(int position) {
        return link != null && link.seek(position);
    }

    public boolean increaseVolume() {
        return link != null && link.command("volume_up");
    }

    public boolean decreaseVolume() {
        return link != null && link.command("volume_down");
    }

    public void uploadSubtitle(InputStream subtitle, String name) throws Exception {
        if (link != null) {
            link.uploadSubtitle(subtitle, name);
        }
    }
}
