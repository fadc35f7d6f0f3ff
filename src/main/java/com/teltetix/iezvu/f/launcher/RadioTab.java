/*
 * Radio tab in web-viewer mode: its settings come from the activity's radio URL, and its launch
 * bundle is marked with serverinfo. Its connectWithOptions calls activity.startConnection directly
 * instead of going through the WebViewerMode flow.
 */
package com.teltetix.iezvu.f.launcher;

import android.os.Bundle;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.iezvu.AppUtils;
import com.teltetix.iezvu.ControlEvent;
import com.teltetix.iezvu.activity.IEzVuMainActivity;
import com.teltetix.iezvu.mode.ModeDescriptor;
import com.teltetix.iezvu.mode.ModeSettings;
import com.teltetix.iezvu.mode.WebViewerMode;
import com.teltetix.iezvu.f.service.RadioService;

public class RadioTab extends WebViewerMode {

    private RadioService page = new RadioService();

    @Override
    public ModeDescriptor getDescriptor() {
        return page;
    }

    @Override
    public void connectWithOptions(final IEzVuMainActivity activity, DeviceInfo info, ControlEvent targetEvent) {
        // When AppUtils.isClickAllowed(500) is false, the connection is not started and
        // onClickRejected is called.
        if (AppUtils.isClickAllowed(500)) {
            activity.startConnection();
        } else {
            activity.onClickRejected();
        }
    }

    @Override
    public String getCategory() {
        return "radio";
    }

    @Override
    public Bundle prepareArguments(Bundle bundle) {
        // Sets the flag on the caller's bundle and returns that same bundle.
        bundle.putBoolean("serverinfo", true);
        return bundle;
    }

    @Override
    public ModeSettings createSettings(IEzVuMainActivity mainActivity) {
        return new ModeSettings(mainActivity.getRadioUrl(), true, true, false, false, true, true);
    }
}
