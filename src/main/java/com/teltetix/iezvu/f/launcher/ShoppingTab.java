/*
 * Shopping tab in web-viewer mode that builds its settings from the activity's shopping URL, adds
 * serverinfo to the launch bundle and reports no category. Connections go through WebViewerMode
 * only when the click check passes.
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
import com.teltetix.iezvu.f.service.ShoppingService;

public class ShoppingTab extends WebViewerMode {

    private ShoppingService page = new ShoppingService();

    @Override
    public void connectWithOptions(final IEzVuMainActivity activity, DeviceInfo info, ControlEvent targetEvent) {
        // A false result from isClickAllowed(500) skips the base flow and calls onClickRejected.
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

    /**
     * Returns null as its category, unlike tabs such as radio or tv that name one.
     */
    @Override
    public String getCategory() {
        return null;
    }

    @Override
    public Bundle prepareArguments(Bundle bundle) {
        bundle.putBoolean("serverinfo", true);
        return bundle;
    }

    @Override
    public ModeSettings createSettings(IEzVuMainActivity mainActivity) {
        return new ModeSettings(mainActivity.getShoppingUrl(), true, true, false, false, false, false);
    }
}
