package com.google.firebase.analytics;

import android.os.Bundle;

/**
 * Stand-in for FirebaseAnalytics (com.google.firebase:firebase-analytics), which no registry serves: only
 * the members the app calls. Nothing is sent anywhere; it keeps only whether collection is on.
 */
public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
    private volatile boolean collectionEnabled = true;

    public static FirebaseAnalytics getInstance(android.content.Context context) {
        return INSTANCE;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public boolean isAnalyticsCollectionEnabled() {
        return collectionEnabled;
    }

    public void logEvent(String name, Bundle params) {
    }
}
