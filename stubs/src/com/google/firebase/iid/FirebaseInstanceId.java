package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

/**
 * Stand-in for FirebaseInstanceId of com.google.firebase:firebase-iid (served, but it needs eight more
 * Firebase AARs and a FirebaseApp set up from the vendor's project file, which this build has not). No
 * messaging service is on this machine: getInstanceId fails with the SDK's SERVICE_NOT_AVAILABLE.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
