/*
 * Web viewer mode for the page from the activity's getExtendedWebUrl, using its own descriptor. It
 * leaves the bundle unchanged, sets no category and connects directly when options are given.
 */
package com.teltetix.iezvu.f.launcher;

import android.os.Bundle;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.iezvu.ControlEvent;
import com.teltetix.iezvu.activity.IEzVuMainActivity;
import com.teltetix.iezvu.f.service.AirDiskService;
import com.teltetix.iezvu.mode.ModeDescriptor;
import com.teltetix.iezvu.mode.ModeSettings;
import com.teltetix.iezvu.mode.WebViewerMode;

public class ExtendedWebMode extends WebViewerMode {
    private AirDiskService descriptor = new AirDiskService();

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
        // Unlike BasicWebMode and CastWebMode, enabled is true here alongside full screen; secure
        // and persistent stay false.
        return new ModeSettings(
                activity.getExtendedWebUrl(),
                true,
                true,
                false,
                true,
                true,
                false
        );
    }
}
