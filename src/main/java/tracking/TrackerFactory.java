package tracking;

import android.content.Context;

/**
 * Makes the analytics tracker for a tracking id. The config names the id the app reports under when
 * it differs from the one given (the build's production id); an empty config keeps the given id.
 */
public class TrackerFactory {
    public static i8.b_2 create(Context context, String trackingId, String config) {
        return new l8.c_2(config != null && !config.isEmpty() ? config : trackingId);
    }
}
