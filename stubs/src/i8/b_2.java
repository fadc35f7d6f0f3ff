package i8;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the analytics library's tracker (not served by any registry; the app calls it under
 * its shipped short names): hits are built with i0() (event) or D() (screen) and kept here, nothing is
 * sent anywhere.
 */
public class b_2 {
    private final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<>());

    public m8.b_2 i0() {
        return new m8.b_2(this, "event");
    }

    public m8.b_2 D() {
        return new m8.b_2(this, "screenview");
    }

    public void send(Map<String, String> hit) {
        hits.add(hit);
    }

    /** The hits this tracker took, oldest first. */
    public List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}
