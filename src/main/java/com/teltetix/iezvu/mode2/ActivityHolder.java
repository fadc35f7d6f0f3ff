/*
 * Holds the main activity reference passed at construction and returns it unchanged through
 * getActivity.
 */
package com.teltetix.iezvu.mode2;

import com.teltetix.iezvu.activity.IEzVuMainActivity;

public class ActivityHolder {
    private IEzVuMainActivity activity;

    public ActivityHolder(IEzVuMainActivity activity) {
        this.activity = activity;
    }

    public IEzVuMainActivity getActivity() {
        return activity;
    }
}
