/*
 * Web viewer mode built like BasicWebMode, with its own descriptor, whose page URL comes from the
 * activity's getCastWebUrl. The bundle passes through unchanged and no category is set. A
 * connection request with options goes straight to a direct connection.
 */
package com.teltetix.iezvu.f.launcher;

import android.os.Bundle;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.iezvu.ControlEvent;
import com.teltetix.iezvu.activity.IEzVuMainActivity;
import com.teltetix.iezvu.f.service.AirSetupService;
import com.teltetix.iezvu.mode.ModeDescriptor;
import com.teltetix.iezvu.mode.ModeSettings;
import com.teltetix.iezvu.mode.WebViewerMode;

public class CastWebMode extends WebViewerMode {
    private AirSetupService descriptor = new AirSetupService();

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
        // In ModeSettings order: display wanted, browser shown, not secure, full screen, not
        // enabled, not persistent.
        return new ModeSettings(
                activity.getCastWebUrl(),
                true,
                true,
                false,
                true,
                false,
                false
        );
    }
}
