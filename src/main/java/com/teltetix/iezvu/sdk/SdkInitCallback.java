package com.teltetix.iezvu.sdk;

import com.teltetix.androidkit.ezcast.EzCastSdk;

import app.util.Logger;

/**
 * Result of starting the receiver SDK for a screen that starts it itself (EZChannelActivity):
 * the outcome goes to the app log, the screen goes on either way.
 */
public class SdkInitCallback implements EzCastSdk.InitCallback {
    @Override
    public void onInitialized(EzCastSdk sdk) {
        Logger.log("EzCastSdk", "initialized");
    }

    @Override
    public void onInitFailed(EzCastSdk sdk, Exception cause) {
        Logger.log("EzCastSdk", "init failed: " + cause);
    }
}
