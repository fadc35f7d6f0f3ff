/*
 * Sends analytics events and screen views through one shared tracker. Any hit whose tracker id is
 * the production id or the default id is refused unless AdVoiceControlService allows that kind of
 * tracking. setTracker stores the tracker that sendEvent and sendScreen pick up. sendEvent and
 * DongleTracker both go through sendHit, which applies shouldTrack and tags every event with a
 * label for the connected device's protocol. Until setTracker is given a non-null tracker,
 * sendEvent and sendScreen do nothing.
 */
package app.analytics;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.androidkit.ezcast.imp.androidrx.AndroidRxInfo;
import com.teltetix.androidkit.ezcast.imp.dlna.DlnaDeviceInfo;
import com.teltetix.androidkit.ezcast.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.androidkit.ezcast.imp.googlecast.GoogleCastDeviceInfo;
import com.teltetix.iezvu.app.Application;
import com.teltetix.iezvu.demo.DemoDeviceInfo;

import app.auth.AdVoiceControlService;
import app.control.MediaPlayerManager;
import com.teltetix.iezvu.config.FeatureFlags;

public class Analytics {
    private static i8.b_2 tracker = null;

    /**
     * Null trackers are rejected. A tracker whose id equals neither the production id nor the
     * default id is always allowed, so only those two ids depend on their permission check.
     */
    public static boolean shouldTrack(i8.b_2 tracker) {
        if (tracker == null)
            return false;

        if (isProductionId(tracker) && !AdVoiceControlService.isProductionTrackingAllowed(Application.getInstance()))
            return false;
        if (isDefaultId(tracker) && !AdVoiceControlService.isDefaultTrackingAllowed(Application.getInstance()))
            return false;
        return true;
    }

    /**
     * A null device or an unmatched device type falls through to "Unknown", since instanceof is
     * false for null.
     */
    private static String getDeviceLabel() {
        DeviceInfo device = MediaPlayerManager.getInstance().getDeviceInfo();
        if (device instanceof PigeonDeviceInfo) {
            return "EZCast";
        } else if (device instanceof AndroidRxInfo) {
            return "EZScreen";
        } else if (device instanceof DlnaDeviceInfo) {
            return "DLNA";
        } else if (device instanceof AirPlayDeviceInfo) {
            return "Airplay";
        } else if (device instanceof GoogleCastDeviceInfo) {
            return "Chromecast";
        } else if (device instanceof DemoDeviceInfo) {
            return "Demo";
        }

        return "Unknown";
    }

    public synchronized static i8.b_2 getTracker() {
        return tracker;
    }

    private static String getTrackingId(i8.b_2 tracker) {
        return ((l8.c_2) tracker).m().v();
    }

    private static boolean isProductionId(i8.b_2 tracker) {
        return getTrackingId(tracker).equals(FeatureFlags.getProductionTrackingId());
    }

    private static boolean isDefaultId(i8.b_2 tracker) {
        return getTrackingId(tracker).equals(getDefaultTrackingId());
    }

    public synchronized static void setTracker(i8.b_2 tracker) {
        Analytics.tracker = tracker;
    }

    public static void sendEvent(String event, String remark, String extra) {
        i8.b_2 tracker = getTracker();
        // This check is needed here because sendEventWith calls i0 on the tracker before
        // shouldTrack can reject a null tracker.
        if (tracker == null)
            return;

        sendEventWith(event, remark, extra, tracker);
    }

    public static void sendEventWith(String event, String remark, String extra, i8.b_2 tracker) {
        sendHit(event, remark, extra, tracker, tracker.i0());
    }

    public static void sendHit(String event, String remark, String extra, i8.b_2 tracker, m8.b_2 builder) {
        if (!shouldTrack(tracker))
            return;

        // The device label is passed to the builder's e call with index 1. DongleTracker passes
        // the app version with index 2 on its own builder before it gets here.
        builder.z(event).y(remark).A(extra).e(1, getDeviceLabel()).q();
    }

    public static void sendScreen(String name) {
        i8.b_2 tracker = getTracker();
        if (tracker == null)
            return;
        if (!shouldTrack(tracker))
            return;

        tracker.D().y(name).q();
    }

    public static String getDefaultTrackingId() {
        return "UA-XXXXXXXXX-X";
    }
}
