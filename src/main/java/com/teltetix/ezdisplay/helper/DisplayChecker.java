package com.teltetix.ezdisplay.helper;

import android.app.Activity;

import app.util.UsbTethering;

/**
 * Whether the wired receiver can be reached: the phone can tether over USB, and the tethered link
 * is up. waitForConnection asks the user to turn tethering on and answers at once whether it is on.
 */
public class DisplayChecker {

    private final Activity activity;
    private final UsbTethering tethering;

    public DisplayChecker(Activity activity) {
        this.activity = activity;
        this.tethering = new UsbTethering(activity);
    }

    public boolean isAvailable() {
        return tethering.isAvailable();
    }

    public boolean isConnected() {
        return UsbTethering.isUsbTethered(activity);
    }

    public boolean waitForConnection(boolean enable) {
        return tethering.requestEnable(enable);
    }
}
