package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for Crashlytics (com.crashlytics.android), which no registry serves: the crash-report kit the
 * app starts through Fabric.with. No report leaves this machine; an uncaught crash still goes to the
 * handler that was there before.
 */
public class Crashlytics extends Kit {
}
