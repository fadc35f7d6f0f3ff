package com.teltetix.iezvu.config;

import android.os.Build;

/**
 * What the build and the phone's system say about sign-in and the OS (the receiver's system info is
 * app.update.SystemInfo).
 */
public class SystemInfo {

    public static boolean isLoginRequired() {
        return AppConfig.get().isLoginRequired();
    }

    /** Appended to "os=android" in the cloud's query strings. */
    public static String getOsVersionQuery() {
        return "&osver=" + Build.VERSION.RELEASE;
    }
}
