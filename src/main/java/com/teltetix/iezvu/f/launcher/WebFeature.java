/*
 * Sets up a web viewer mode with the "web" category. Connecting is allowed only when
 * AppUtils.isAllowed(500) passes; otherwise the activity shows a mode-unavailable message. It also
 * puts a "show_whats_new" flag into the launch arguments and builds settings from a URL chosen by
 * country.
 */
package com.teltetix.iezvu.f.launcher;

import android.os.Bundle;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.iezvu.AppUtils;
import com.teltetix.iezvu.ControlEvent;
import com.teltetix.iezvu.activity.IEzVuMainActivity;
import com.teltetix.iezvu.mode.ModeSettings;
import com.teltetix.iezvu.mode.WebViewerMode;

import java.util.Locale;

public class WebFeature extends WebViewerMode {
    @Override
    public void connectWithOptions (IEzVuMainActivity parentActivity, DeviceInfo currentDeviceInfo, ControlEvent data) {
        // If the check fails, the base connect never runs.
        if (AppUtils.isAllowed(500)) {
            super.connectWithOptions(parentActivity, currentDeviceInfo, data);
        } else {
            parentActivity.showWebModeUnavailable();
        }
    }

    @Override
    public String getCategory () {
        return "web";
    }

    @Override
    public Bundle prepareArguments (Bundle buffer) {
        // Writes into the caller's bundle and returns that same object; a null buffer throws
        // NullPointerException.
        buffer.putBoolean("show_whats_new", true);
        return buffer;
    }

    @Override
    public ModeSettings createSettings(IEzVuMainActivity context) {
        // The country comes from the default locale, e.g. "DE" for a German locale, and is passed
        // to getCountryUrl.
        return new ModeSettings(context.getCountryUrl(Locale.getDefault().getCountry()), false, true, false, false, true, false);
    }

}
