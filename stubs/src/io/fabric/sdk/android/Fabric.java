package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric (io.fabric.sdk.android), which no registry serves: only the members the app calls.
 * with() starts each kit once; nothing is sent anywhere.
 */
public class Fabric {
    private static Fabric instance;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric();
            for (Kit kit : kits) {
                kit.onStart();
            }
        }
        return instance;
    }
}
