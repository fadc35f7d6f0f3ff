/*
 * Binds the cloud-video page to the web-viewer mode. getDescriptor hands out the one
 * CloudVideoService created with the tab, and createSettings builds a ModeSettings from the
 * activity's cloud-video URL. Connection requests must pass a click check before they reach the
 * inherited WebViewerMode flow.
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
import com.teltetix.iezvu.f.service.CloudVideoService;

public class CloudVideoTab extends WebViewerMode {
    private CloudVideoService page = new CloudVideoService();

    @Override
    public ModeDescriptor getDescriptor() {
        return page;
    }

    @Override
    public void connectWithOptions(final IEzVuMainActivity activity, DeviceInfo info, ControlEvent targetEvent) {
        // When AppUtils.isClickAllowed(500) returns false, the base connection flow is skipped and
        // the activity is told through onClickRejected.
        if (AppUtils.isClickAllowed(500)) {
            super.connectWithOptions(activity, info, targetEvent);
        } else {
            activity.onClickRejected();
        }
    }

    @Override
    public String getCategory() {
        return "cloud_video";
    }

    /**
     * Adds two flags to the caller's own bundle and returns that same instance, not a copy.
     */
    @Override
    public Bundle prepareArguments(Bundle bundle) {
        bundle.putBoolean("show_whats_new", true);
        bundle.putBoolean("serverinfo", true);
        return bundle;
    }

    @Override
    public ModeSettings createSettings(IEzVuMainActivity mainActivity) {
        return new ModeSettings(mainActivity.getCloudVideoUrl(), false, true, true, false, true, true);
    }
}
