/*
 * TV tab in web-viewer mode: createSettings uses the activity's TV URL, the category is tv, and
 * the launch bundle passes through unchanged. Connections are delegated to WebViewerMode after a
 * click check.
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
import com.teltetix.iezvu.f.service.TvService;

public class TvTab extends WebViewerMode {

    private TvService page = new TvService();

    @Override
    public ModeDescriptor getDescriptor() {
        return page;
    }

    @Override
    public void connectWithOptions(final IEzVuMainActivity activity, DeviceInfo info, ControlEvent targetEvent) {
        // If AppUtils.isClickAllowed(500) returns false, the base flow is skipped and
        // onClickRejected is called instead.
        if (AppUtils.isClickAllowed(500)) {
            super.connectWithOptions(activity, info, targetEvent);
        } else {
            activity.onClickRejected();
        }
    }

    @Override
    public String getCategory() {
        return "tv";
    }

    /**
     * Returns the caller's bundle with nothing added.
     */
    @Override
    public Bundle prepareArguments(Bundle bundle) {
        return bundle;
    }

    @Override
    public ModeSettings createSettings(IEzVuMainActivity mainActivity) {
        return new ModeSettings(mainActivity.getTvUrl(), false, true, true, false, true, false);
    }
}
