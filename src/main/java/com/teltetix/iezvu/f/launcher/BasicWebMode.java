/*
 * Web viewer mode that opens the URL from the activity's getBasicWebUrl. It reuses the start and
 * connect flow of WebViewerMode and supplies its own descriptor. It passes the bundle through
 * unchanged and returns no category, so the fragment arguments get no category entry. A connection
 * request with options becomes a direct connection.
 */
package com.teltetix.iezvu.f.launcher;

import android.os.Bundle;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.iezvu.ControlEvent;
import com.teltetix.iezvu.activity.IEzVuMainActivity;
import com.teltetix.iezvu.f.service.AirControlService;
import com.teltetix.iezvu.mode.ModeDescriptor;
import com.teltetix.iezvu.mode.ModeSettings;
import com.teltetix.iezvu.mode.WebViewerMode;

public class BasicWebMode extends WebViewerMode {
    private AirControlService descriptor = new AirControlService();

    @Override
    public ModeDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public void connectWithOptions(IEzVuMainActivity activity, DeviceInfo deviceInfo, ControlEvent controlEvent) {
        activity.connectDirect();
    }

    @Override
    public String getCategory() {
        return null;
    }

    @Override
    public Bundle prepareArguments(Bundle bundle) {
        return bundle;
    }

    @Override
    public ModeSettings createSettings(IEzVuMainActivity activity) {
        // Arguments follow the ModeSettings order: display wanted, browser shown, not secure, full
        // screen, not enabled, not persistent.
        return new ModeSettings(
                activity.getBasicWebUrl(),
                true,
                true,
                false,
                true,
                false,
                false
        );
    }
}
