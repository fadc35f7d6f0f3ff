/*
 * Web viewer mode for the help page, with settings taken from the activity's getHelpUrl.
 * connectWithOptions passes those settings and the descriptor's mode id to connectWithSettings
 * instead of a direct connection. Its startFragment override shows the page in a
 * DemoHelpWebViewFragment, which it shares with DemoHelpMode, after WebViewerMode.start has filled
 * the bundle.
 */
package com.teltetix.iezvu.f.launcher;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.ControlEvent;
import com.teltetix.iezvu.DemoHelpWebViewFragment;
import com.teltetix.iezvu.activity.IEzVuMainActivity;
import com.teltetix.iezvu.f.service.AirViewService;
import com.teltetix.iezvu.mode.ModeDescriptor;
import com.teltetix.iezvu.mode.ModeSettings;
import com.teltetix.iezvu.mode.WebViewerMode;

public class HelpMode extends WebViewerMode {
    private AirViewService descriptor = new AirViewService();

    @Override
    public ModeDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public void connectWithOptions(IEzVuMainActivity activity, DeviceInfo deviceInfo, ControlEvent controlEvent) {
        ModeSettings modeSettings = createSettings(activity);
        activity.connectWithSettings(deviceInfo, getDescriptor().getModeId(), modeSettings);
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
        // Same flags as the demo page: display and browser on, full screen and enabled off.
        return new ModeSettings(
                activity.getHelpUrl(),
                true,
                true,
                false,
                false,
                false,
                false
        );
    }

    /**
     * Only the fragment type and the tag differ from the base flow. No controller, sketch listener
     * or player listener is set, and alwaysFullScreen is carried only inside the bundle. When the
     * tag is already in use, that fragment is reattached untouched.
     */
    @Override
    protected void startFragment(Activity activity, Bundle bundle, boolean alwaysFullScreen, DeviceInfo deviceInfo) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        DemoHelpWebViewFragment tabFragment = (DemoHelpWebViewFragment) fragmentManager.findFragmentByTag(getDescriptor().getTag());
        if (tabFragment == null) {
            tabFragment = new DemoHelpWebViewFragment();
            bundle = prepareArguments(bundle);
            tabFragment.setArguments(bundle);
            transaction.add(R.id.ezcast_main, tabFragment, getDescriptor().getTag());
        } else {
            transaction.attach(tabFragment);
        }
        transaction.commit();
    }
}
