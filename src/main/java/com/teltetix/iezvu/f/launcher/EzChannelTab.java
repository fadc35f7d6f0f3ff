/*
 * EzChannel tab in web-viewer mode. A single EzChannelService serves as its descriptor, and
 * createSettings builds settings from the activity's EzChannel URL. prepareArguments marks the
 * bundle with serverinfo, and connections go through WebViewerMode once the click check passes.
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
import com.teltetix.iezvu.f.service.EzChannelService;

public class EzChannelTab extends WebViewerMode {
    private EzChannelService page = new EzChannelService();

    @Override
    public void connectWithOptions(final IEzVuMainActivity activity, DeviceInfo info, ControlEvent targetEvent) {
        // If AppUtils.isClickAllowed(500) returns false, the base flow is skipped and
        // onClickRejected is called.
        if (AppUtils.isClickAllowed(500)) {
            super.connectWithOptions(activity, info, targetEvent);
        } else {
            activity.onClickRejected();
        }
    }

    @Override
    public ModeDescriptor getDescriptor() {
        return page;
    }

    @Override
    public String getCategory() {
        return "ezchannel";
    }

    @Override
    public Bundle prepareArguments(Bundle bundle) {
        // Writes into and returns the caller's own bundle rather than a copy.
        bundle.putBoolean("serverinfo", true);
        return bundle;
    }

    @Override
    public ModeSettings createSettings(IEzVuMainActivity mainActivity) {
        return new ModeSettings(mainActivity.getEzChannelUrl(), false, true, true, false, true, true);
    }
}
