/*
 * Update tab in web-viewer mode. createSettings reads the activity's update URL each time it is
 * called. connectWithOptions calls activity.startConnection directly once the click check passes,
 * bypassing the WebViewerMode flow.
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
import com.teltetix.iezvu.f.service.UpdateService;

public class UpdateTab extends WebViewerMode {

    private UpdateService page = new UpdateService();

    @Override
    public ModeDescriptor getDescriptor() {
        return page;
    }

    @Override
    public void connectWithOptions(final IEzVuMainActivity activity, DeviceInfo info, ControlEvent targetEvent) {
        // A refused click calls onClickRejected and does not start the connection.
        if (AppUtils.isClickAllowed(500)) {
            activity.getUpdateUrl();

            activity.startConnection();
        } else {
            activity.onClickRejected();
        }
    }

    @Override
    public String getCategory() {
        return "update";
    }

    @Override
    public Bundle prepareArguments(Bundle bundle) {
        return bundle;
    }

    /**
     * The update URL is read from the activity on each call, so the settings carry its value at
     * that moment.
     */
    @Override
    public ModeSettings createSettings(IEzVuMainActivity mainActivity) {
        return new ModeSettings(mainActivity.getUpdateUrl(), true, false, false, true, true, true);
    }
}
