package com.teltetix.iezvu.app;

import android.content.Context;

import com.actions.gallery3d.data.DataManager;
import com.teltetix.iezvu.config.FeatureFlags;

import app.analytics.Analytics;
import app.analytics.DongleTracker;
import tracking.TrackerFactory;

/**
 * The app's Application: keeps the running instance so that helpers without a Context of their own can reach one.
 */
public class Application extends android.app.Application {

    private static Application instance;
    private DataManager dataManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // the app's tracker and the dongle tracker; what they send waits for the user's consent
        Analytics.setTracker(TrackerFactory.create(this, Analytics.getDefaultTrackingId(), FeatureFlags.getTrackerConfig()));
        DongleTracker.init(this);
    }

    public static Application getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static Context getContext() {
        return getAppContext();
    }

    /** The gallery's data layer (photos of MediaStore), made on first use. */
    public synchronized DataManager getDataManager() {
        if (dataManager == null) {
            dataManager = new DataManager(this);
        }
        return dataManager;
    }
}
