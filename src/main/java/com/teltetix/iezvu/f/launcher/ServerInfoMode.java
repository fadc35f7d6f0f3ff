/*
 * Web viewer mode for the server info page that gates connection on a readiness check and marks
 * its fragment arguments. connectWithOptions calls AppUtils.isReadyWithin(500). When that returns
 * true, it defers to WebViewerMode, which connects directly; otherwise the activity shows its
 * unavailable message. It keeps the base startFragment, so the page opens in a WebViewerFragment.
 */
package com.teltetix.iezvu.f.launcher;

import android.os.Bundle;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.iezvu.AppUtils;
import com.teltetix.iezvu.ControlEvent;
import com.teltetix.iezvu.activity.IEzVuMainActivity;
import com.teltetix.iezvu.f.service.AppsService;
import com.teltetix.iezvu.mode.ModeDescriptor;
import com.teltetix.iezvu.mode.ModeSettings;
import com.teltetix.iezvu.mode.WebViewerMode;

public class ServerInfoMode extends WebViewerMode {
    private AppsService descriptor = new AppsService();

    @Override
    public void connectWithOptions(IEzVuMainActivity activity, DeviceInfo deviceInfo, ControlEvent controlEvent) {
        if (AppUtils.isReadyWithin(500)) {
            super.connectWithOptions(activity, deviceInfo, controlEvent);
        } else {
            activity.showUnavailable();
        }
    }

    @Override
    public ModeDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public String getCategory() {
        return null;
    }

    @Override
    public Bundle prepareArguments(Bundle bundle) {
        // The base startFragment calls prepareArguments only when it creates a new
        // WebViewerFragment, so only a new fragment gets this flag.
        bundle.putBoolean("serverinfo", true);
        return bundle;
    }

    @Override
    public ModeSettings createSettings(IEzVuMainActivity activity) {
        return new ModeSettings(
                activity.getServerInfoUrl(),
                true,
                true,
                false,
                false,
                false,
                false
        );
    }
}
