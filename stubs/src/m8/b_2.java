package m8;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the analytics library's hit builder: z/y/A set category, action and label (y alone
 * names a screen), b/d/c the device, play type and OS fields, e(index, value) a custom dimension;
 * q() hands the hit to its tracker.
 */
public class b_2 {
    private final i8.b_2 tracker;
    private final Map<String, String> hit = new HashMap<>();

    public b_2(i8.b_2 tracker, String type) {
        this.tracker = tracker;
        hit.put("type", type);
    }

    private b_2 put(String key, String value) {
        hit.put(key, value);
        return this;
    }

    public b_2 z(String category) { return put("category", category); }
    public b_2 y(String action) { return put("action", action); }
    public b_2 A(String label) { return put("label", label); }
    public b_2 b(String device) { return put("device", device); }
    public b_2 d(String playType) { return put("playType", playType); }
    public b_2 c(String os) { return put("os", os); }
    public b_2 e(int index, String value) { return put("cd" + index, value); }

    public void q() {
        tracker.send(new HashMap<>(hit));
    }
}
