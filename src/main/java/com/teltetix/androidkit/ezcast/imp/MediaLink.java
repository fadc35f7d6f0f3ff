/*
 * Bridges a MediaPlayerApi and one RemoteDisplayConnection. Commands are JSON objects with a "cmd"
 * field sent as MEDIA messages, subtitles go as a SUBTITLE message, and MEDIA_EVENT payloads are
 * parsed as JSON and dispatched on their "event" field. Each event updates the state and the api's
 * usage tracking where it arrives, then posts the listener callback to the main looper. Commands
 * return false until attach() and again after detach().
 */
package com.teltetix.androidkit.ezcast.imp;

import android.os.Handler;
import android.os.Looper;

import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.androidkit.ezcast.TrackableApi;
import com.teltetix.stream.RemoteDisplayConnection;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Media commands to a receiver over its link, and its media events (start, duration, time,
 * pause, resume, stop, error) to a state listener on the main thread. Times are in seconds.
 */
public class MediaLink {
    private final MediaPlayerApi api;
    private final MediaPlayerApi.MediaPlayerStateListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile so that getState() sees changes made on whatever thread delivers events.
     */
    private volatile MediaPlayerApi.State state = MediaPlayerApi.State.UNKNOWN;
    private RemoteDisplayConnection connection;
    /**
     * Payloads that are not valid JSON are dropped silently, and other data types are ignored.
     */
    private final RemoteDisplayConnection.DataListener events = (c, type, payload) -> {
        if (type == RemoteDisplayConnection.MEDIA_EVENT) {
            try {
                onEvent(new JSONObject(new String(payload, StandardCharsets.UTF_8)));
            } catch (JSONException ignored) {
                // not a media event
            }
        }
    };

    /**
     * The bound ensures the api is also a TrackableApi, which onEvent relies on when it casts it
     * to record usage.
     */
    public <T extends TrackableApi & MediaPlayerApi> MediaLink(T api, MediaPlayerApi.MediaPlayerStateListener listener) {
        this.api = api;
        this.listener = listener;
    }

    public void attach(RemoteDisplayConnection connection) {
        this.connection = connection;
        connection.addDataListener(events);
    }

    public void detach() {
        if (connection != null) {
            connection.removeDataListener(events);
            connection = null;
        }
    }

    public MediaPlayerApi.State getState() {
        return state;
    }

    /**
     * JSONObject.put with a null value removes the key, so a null title, position or mime is
     * simply left out of the command.
     */
    public boolean play(String url, String title, Long position, String mimeType) throws JSONException {
        return send(new JSONObject().put("cmd", "play").put("url", url).put("title", title)
                .put("position", position).put("mime", mimeType));
    }

    public boolean seek(int position) {
        try {
            return send(new JSONObject().put("cmd", "seek").put("position", position));
        } catch (JSONException e) {
            return false;
        }
    }

    public boolean command(String cmd) {
        try {
            return send(new JSONObject().put("cmd", cmd));
        } catch (JSONException e) {
            return false;
        }
    }

    public void uploadSubtitle(InputStream subtitle, String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first line carries the name and the raw subtitle bytes follow, e.g. name a.srt gives
        // "a.srt" plus a newline, then the file.
        out.write((name + "\n").getBytes(StandardCharsets.UTF_8));
        byte[] buf = new byte[8192];
        int n;
        // The stream is read to its end before the connection is checked, and it is not closed
        // here.
        while ((n = subtitle.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        RemoteDisplayConnection c = connection;
        if (c == null) {
            throw new IOException("not connected");
        }
        c.send(RemoteDisplayConnection.SUBTITLE, out.toByteArray(), 0, out.size());
    }

    private boolean send(JSONObject command) {
        // Reading the field once keeps a concurrent detach() from clearing it between the check
        // and the send.
        RemoteDisplayConnection c = connection;
        if (c == null) {
            return false;
        }
        try {
            c.send(RemoteDisplayConnection.MEDIA, command.toString());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void onEvent(final JSONObject event) {
        final TrackableApi tracked = (TrackableApi) api;
        // A missing or non-numeric value reads as 0.
        final long value = event.optLong("value");
        switch (event.optString("event")) {
            case "start":
                state = MediaPlayerApi.State.PLAYING;
                post(() -> listener.mediaPlayerDidStart(api));
                break;
            case "duration":
                // The duration in seconds is narrowed to int for the usage record.
                tracked.setMediaUsageDuration((int) value);
                post(() -> listener.mediaPlayerDurationIsReady(api, value));
                break;
            case "time":
                post(() -> listener.mediaPlayerTimeDidChange(api, value));
                break;
            // Pause and resume only change the state; no listener call is made.
            case "pause":
                state = MediaPlayerApi.State.PAUSED;
                break;
            case "resume":
                state = MediaPlayerApi.State.PLAYING;
                break;
            case "stop":
                state = MediaPlayerApi.State.STOPPED;
                tracked.commitMediaUsageTracking();
                // Any cause other than "user", including a missing one, counts as REMOTE.
                final MediaPlayerApi.Cause cause = "user".equals(event.optString("cause"))
                        ? MediaPlayerApi.Cause.USER : MediaPlayerApi.Cause.REMOTE;
                post(() -> listener.mediaPlayerDidStop(api, cause));
                break;
            case "error":
                state = MediaPlayerApi.State.STOPPED;
                // The numeric value serves as both the result and the error code, e.g. value 7
                // records result=7/7.
                tracked.setMediaUsageResultCode(String.valueOf(value), (int) value);
                tracked.commitMediaUsageTracking();
                post(() -> listener.mediaPlayerDidFailed(api, (int) value, event.optString("message")));
                break;
            default:
                break;
        }
    }

    private void post(Runnable r) {
        // With no listener nothing is posted, but the state and the tracking are still updated.
        if (listener != null) {
            handler.post(r);
        }
    }
}
