package com.google.firebase.iid;

/**
 * Stand-in for InstanceIdResult of com.google.firebase:firebase-iid. The registry serves that library,
 * but it needs eight more Firebase AARs and a FirebaseApp set up from the vendor's project file (which
 * this build has not), and it then talks only to Google's servers.
 */
public interface InstanceIdResult {
    String getId();

    String getToken();
}
