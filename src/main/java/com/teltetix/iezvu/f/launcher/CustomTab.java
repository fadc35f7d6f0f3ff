/*
 * Web-viewer tab whose settings are supplied from outside through setOptions rather than read from
 * the activity.
 */
package com.teltetix.iezvu.f.launcher;

import android.os.Bundle;

import com.teltetix.iezvu.activity.IEzVuMainActivity;
import com.teltetix.iezvu.mode.ModeSettings;
import com.teltetix.iezvu.mode.WebViewerMode;

public class CustomTab extends WebViewerMode {
    private ModeSettings options;
    private String label;

    public void setOptions(ModeSettings options) {
        this.options = options;
    }

    @Override
    public String getCategory() {
        // An empty label is treated like a missing one, so both yield null.
        return (label == null || label.isEmpty()) ? null : label;
    }

    @Override
    public Bundle prepareArguments(Bundle bundle) {
        return bundle;
    }

    /**
     * Returns whatever setOptions last stored, or null if it was never called.
     */
    @Override
    public ModeSettings createSettings(IEzVuMainActivity mainActivity) {
        return options;
    }
}
