/*
 * Social tab in web-viewer mode whose settings come from the activity's social URL. It has no
 * click check, so every connectWithOptions call goes straight to activity.startConnection. It adds
 * nothing to the launch bundle and reports a null category.
 */
package com.teltetix.iezvu.f.launcher;

import android.os.Bundle;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.iezvu.ControlEvent;
import com.teltetix.iezvu.activity.IEzVuMainActivity;
import com.teltetix.iezvu.mode.ModeDescriptor;
import com.teltetix.iezvu.mode.ModeSettings;
import com.teltetix.iezvu.mode.WebViewerMode;
import com.teltetix.iezvu.f.service.SocialService;

public class SocialTab extends WebViewerMode {

    private SocialService page = new SocialService();

    @Override
    public ModeDescriptor getDescriptor() {
        return page;
    }

    /**
     * Without an isClickAllowed gate, repeated calls each reach startConnection.
     */
    @Override
    public void connectWithOptions(final IEzVuMainActivity activity, DeviceInfo info, ControlEvent targetEvent) {
        activity.startConnection();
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
    public ModeSettings createSettings(IEzVuMainActivity mainActivity) {
        return new ModeSettings(mainActivity.getSocialUrl(), true, true, true, false, true, false);
    }
}
