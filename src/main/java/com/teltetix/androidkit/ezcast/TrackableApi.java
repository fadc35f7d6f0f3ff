/*
 * Base api that keeps its builder and a connected flag, and writes usage entries both to the log
 * and to the shared sdk's usage list. Wifi display time runs from the first
 * startTrackingWifiDisplay until a stop or a disconnect. Media usage is staged by
 * beginMediaUsageTracking, updated with a result and a duration, and written once by
 * commitMediaUsageTracking.
 */
package com.teltetix.androidkit.ezcast;

import android.content.Context;
import android.util.Log;

/**
 * Base of the apis: keeps the builder and records usage (wifi display time, one media usage
 * record per play) in the sdk's usage log.
 */
public class TrackableApi implements Api {
    private static final String TAG = "EzCastUsage";
    private final ApiBuilder<?> builder;
    private boolean connected;
    private long displayStart;
    private String mediaUrl;
    private String mediaTitle;
    private String mediaType;
    private String resultCode = "0";
    private int errorCode;
    private int duration;

    public TrackableApi(ApiBuilder<?> builder) {
        this.builder = builder;
    }

    protected ApiBuilder<?> getBuilder() {
        return builder;
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public void connect() {
        connected = true;
    }

    @Override
    public void disconnect() {
        stopTrackingWifiDisplay();
        connected = false;
    }

    public void startTrackingWifiDisplay() {
        // Zero means not tracking, so only the first start counts and a repeated start keeps the
        // earlier timestamp.
        if (displayStart == 0) {
            displayStart = System.currentTimeMillis();
        }
    }

    public void stopTrackingWifiDisplay() {
        if (displayStart != 0) {
            // Elapsed wall-clock time, e.g. started at 1000 and stopped at 4500 for a device named
            // TV gives "display TV 3500 ms".
            record("display " + deviceName() + " " + (System.currentTimeMillis() - displayStart) + " ms");
            displayStart = 0;
        }
    }

    public void beginMediaUsageTracking(Context context, String url, String title, String type) {
        mediaUrl = url;
        mediaTitle = title;
        mediaType = type;
        // Resets the result and duration so a new play does not inherit the previous play's
        // values.
        resultCode = "0";
        errorCode = 0;
        duration = 0;
    }

    public void setMediaUsageResultCode(String code, int error) {
        resultCode = code;
        errorCode = error;
    }

    public void setMediaUsageDuration(int seconds) {
        duration = seconds;
    }

    public void commitMediaUsageTracking() {
        // Clearing mediaUrl means a second commit, such as an error after a stop, writes nothing
        // until the next begin.
        if (mediaUrl != null) {
            record("media " + deviceName() + " url=" + mediaUrl + " title=" + mediaTitle + " type=" + mediaType
                    + " result=" + resultCode + "/" + errorCode + " duration=" + duration);
            mediaUrl = null;
        }
    }

    private String deviceName() {
        DeviceInfo device = builder != null ? builder.getDevice() : null;
        return device != null ? device.getName() : "";
    }

    private void record(String entry) {
        Log.i(TAG, entry);
        EzCastSdk sdk = EzCastSdk.getSharedSdk();
        // Without a shared sdk the entry is only logged.
        if (sdk != null) {
            sdk.addUsageRecord(entry);
        }
    }
}
