/*
 * Sends playback commands to a receiver as JSON text on the connection's MEDIA channel. JSON
 * arriving on the MEDIA_EVENT channel becomes listener calls. play() installs the listener that
 * incoming events and send failures both report to, and later commands keep using it. A command is
 * a JSON object with a "cmd" field plus its arguments. close() hands the connection back to the
 * manager.
 */
package airplay;

import com.teltetix.androidkit.ezcast.MediaPlayerApi;
import com.teltetix.stream.RemoteDisplayConnection;
import com.teltetix.stream.RemoteDisplayManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Plays URLs on an AirPlay receiver over its link; the receiver's playback events (times in
 * seconds) go to the listener of the last play().
 */
public class AirPlayClient {

    public interface PlaybackListener {
        void onError(int code);

        void onDurationReady(float seconds);

        void onTimeChanged(float seconds);

        void onPaused();

        void onStopped(MediaPlayerApi.Cause cause);

        void onStarted();

        void onResumed();
    }

    protected final RemoteDisplayConnection connection;
    /**
     * Written by play() and read from the data listener and the send-failure path, so it is
     * volatile; each reader copies it to a local once so the null check and the call see the same
     * listener.
     */
    private volatile PlaybackListener playbackListener;

    public AirPlayClient(InetAddress address, int port) {
        connection = RemoteDisplayManager.createConnection(address, port, null);
        connection.addDataListener((c, type, payload) -> {
            PlaybackListener l = playbackListener;
            if (type == RemoteDisplayConnection.MEDIA_EVENT && l != null) {
                try {
                    // Text that does not parse as a JSON object is dropped by the catch below.
                    onEvent(l, new JSONObject(new String(payload, StandardCharsets.UTF_8)));
                } catch (JSONException ignored) {
                    // not a media event
                }
            }
        });
    }

    private static void onEvent(PlaybackListener l, JSONObject event) {
        // A missing or non-numeric "value" gives 0, and error codes are truncated:
        // {"event":"error","value":3.7} reports 3.
        float value = (float) event.optDouble("value", 0);
        // A missing "event" reads as "", so it and any unknown name fall to default and are
        // ignored.
        switch (event.optString("event")) {
            case "start":
                l.onStarted();
                break;
            case "duration":
                l.onDurationReady(value);
                break;
            case "time":
                l.onTimeChanged(value);
                break;
            case "pause":
                l.onPaused();
                break;
            case "resume":
                l.onResumed();
                break;
            case "stop":
                // Only the cause "user" maps to USER; any other or missing cause is reported as
                // REMOTE.
                l.onStopped("user".equals(event.optString("cause")) ? MediaPlayerApi.Cause.USER : MediaPlayerApi.Cause.REMOTE);
                break;
            case "error":
                l.onError((int) value);
                break;
            default:
                break;
        }
    }

    public void play(String url, PlaybackListener listener) {
        // Set before sending, so a failure to send this very command reaches the new listener.
        playbackListener = listener;
        try {
            command(new JSONObject().put("cmd", "play").put("url", url));
        } catch (JSONException ignored) {
            // a plain string always goes into JSON
        }
    }

    public void pause() {
        command("pause");
    }

    public void resume() {
        command("resume");
    }

    public void stop() {
        command("stop");
    }

    public void seek(int position) {
        try {
            command(new JSONObject().put("cmd", "seek").put("position", position));
        } catch (JSONException ignored) {
            // a number always goes into JSON
        }
    }

    private void command(String cmd) {
        try {
            command(new JSONObject().put("cmd", cmd));
        } catch (JSONException ignored) {
            // a plain string always goes into JSON
        }
    }

    /**
     * Every command ends here; an IOException is not retried but reported as onError(-1) to the
     * current listener, if any.
     */
    private void command(JSONObject command) {
        try {
            connection.send(RemoteDisplayConnection.MEDIA, command.toString());
        } catch (IOException e) {
            PlaybackListener l = playbackListener;
            if (l != null) {
                l.onError(-1);
            }
        }
    }

    public void close() {
        RemoteDisplayManager.releaseConnection(connection);
    }
}
