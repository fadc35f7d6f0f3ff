/*
 * Entry point that owns one DeviceFinder and a synchronized usage log, and makes itself the static
 * shared instance that TrackableApi records into. Both init overloads run setup(), which rejects a
 * null or empty key or secret with IllegalStateException, then registers a projector finder
 * (optionally filtered) and a Bonjour finder with the DeviceFinder and sets initialized. The
 * overloads differ only in how failure surfaces: one swallows it, the other reports it to the
 * callback.
 */
package com.teltetix.androidkit.ezcast;

import android.content.Context;
import android.os.Handler;

import com.teltetix.androidkit.ezcast.imp.bonjour.BonjourDeviceFinder;
import com.teltetix.androidkit.ezcast.imp.ezdisplay.PigeonDeviceFinder;
import com.teltetix.falcon.Falcon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.filter.Predicate;

/**
 * The receiver sdk: made once with the app's key and secret, then initialized; only an
 * initialized sdk searches for receivers.
 */
public class EzCastSdk {
    private static EzCastSdk sharedSdk;

    public interface InitCallback {
        void onInitialized(EzCastSdk sdk);

        void onInitFailed(EzCastSdk sdk, Exception cause);
    }

    private final Context context;
    private final String key;
    private final String secret;
    private final DeviceFinder deviceFinder = new DeviceFinder(this);
    private final List<String> usageRecords = Collections.synchronizedList(new ArrayList<String>());
    /**
     * This is volatile because setup() writes it under the sdk's lock while isInitialized() reads
     * it without locking.
     */
    private volatile boolean initialized;

    public EzCastSdk(Context context, String key, String secret) {
        this.context = context;
        this.key = key;
        this.secret = secret;
        // The most recently constructed sdk replaces any earlier one as the shared instance, so
        // usage records go to the newest sdk.
        sharedSdk = this;
    }

    public static EzCastSdk getSharedSdk() {
        return sharedSdk;
    }

    public Context getContext() {
        return context;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Projectors are reported only when the filter accepts them; callbacks run on the handler
     * (the main thread when null).
     */
    public void init(Handler handler, Predicate<Falcon.ProjectorInfo> filter) {
        try {
            setup(handler, filter);
        } catch (IllegalStateException e) {
            // The exception is swallowed, so callers learn of the failure only through
            // isInitialized().
            initialized = false;
        }
    }

    public void init(Handler handler, InitCallback callback) {
        try {
            // This overload adds no projector filter.
            setup(handler, null);
            if (callback != null) {
                callback.onInitialized(this);
            }
        } catch (IllegalStateException e) {
            if (callback != null) {
                callback.onInitFailed(this, e);
            }
        }
    }

    private synchronized void setup(Handler handler, Predicate<Falcon.ProjectorInfo> filter) {
        if (key == null || key.isEmpty() || secret == null || secret.isEmpty()) {
            throw new IllegalStateException("no sdk key or secret");
        }
        PigeonDeviceFinder projectors = new PigeonDeviceFinder(deviceFinder);
        if (filter != null) {
            projectors.addFilter(filter);
        }
        deviceFinder.setup(handler, Arrays.asList(projectors, new BonjourDeviceFinder(deviceFinder)));
        initialized = true;
    }

    public DeviceFinder getDeviceFinder() {
        return deviceFinder;
    }

    void addUsageRecord(String record) {
        usageRecords.add(record);
    }

    public List<String> getUsageRecords() {
        // Returns a copy, so callers can iterate it while apis keep adding records.
        return new ArrayList<>(usageRecords);
    }
}
