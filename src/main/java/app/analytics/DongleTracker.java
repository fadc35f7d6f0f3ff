/*
 * Reports connections to dongles whose names end in a separator plus eight hex digits, using its
 * own tracker rather than the one Analytics holds. init must run first. uploadRecord strips the
 * suffix, skips names without one, and sends the hit through Analytics.sendHit so the same
 * tracking checks apply.
 */
package app.analytics;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.teltetix.iezvu.config.FeatureFlags;
import tracking.TrackerFactory;

public class DongleTracker {
    private static i8.b_2 tracker = null;

    // Part of the name before a trailing 8-hex-digit suffix (separator included), or "" if there is none
    private static String stripDeviceSuffix(String str) {
        // For "EZCast-1A2B3C4D", group 1 is "EZCast-". Because ".+" needs at least one character
        // before the separator, "-1A2B3C4D" yields "".
        Matcher matcher = Pattern.compile("(.+[-_# ])[0-9A-Fa-f]{8}$").matcher(str);
        return (matcher.find() && matcher.group(1) != null) ? matcher.group(1) : "";
    }

    public static void init(Context application) {
        if (tracker == null) {
            tracker = TrackerFactory.create(application, Analytics.getDefaultTrackingId(), FeatureFlags.getTrackerConfig());
        }
    }

    public static boolean hasDeviceSuffix(String str) {
        return Pattern.compile("(.+[-_# ])[0-9A-Fa-f]{8}$").matcher(str).find();
    }

    public static void uploadRecord(String rawDeviceName, String playType, String os, String appVersion) {
        if (tracker == null)
            return;

        String deviceName = stripDeviceSuffix(rawDeviceName);
        if (deviceName.isEmpty())
            return;

        m8.b_2 builder = tracker.i0().b(deviceName).d(playType).c(os).e(2, appVersion);
        Analytics.sendHit("Dongle-Connected", "UploadRecord", "android", tracker, builder);
    }

}
