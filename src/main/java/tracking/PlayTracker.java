package tracking;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Times one playback for the player events sent to the web page: the start time (0 when not
 * started or reset) and an event with the time played so far.
 */
public class PlayTracker {
    private long startTime;

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public void reset() {
        startTime = 0;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /** {"event": name, "start_time": ms, "play_time": ms played since the start}. */
    public JSONObject buildEvent(String event) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("event", event);
        obj.put("start_time", startTime);
        obj.put("play_time", System.currentTimeMillis() - startTime);
        return obj;
    }
}
