package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Stand-in for FirebaseMessaging (com.google.firebase:firebase-messaging), which no registry serves: only
 * the members the app calls. The push token is this install's, kept by the FirebaseInstanceId stand-in:
 * getToken gives it (made on the first request), deleteToken drops it; auto-init is only remembered.
 */
public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private volatile boolean autoInitEnabled = true;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    public boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }

    public Task<String> getToken() {
        return Tasks.forResult(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken());
    }

    public Task<Void> deleteToken() {
        FirebaseInstanceId.getInstance().deleteInstanceId();
        return Tasks.forResult(null);
    }
}
