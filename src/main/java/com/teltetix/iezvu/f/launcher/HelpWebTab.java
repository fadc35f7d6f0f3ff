/*
 * Help-page tab that shows a DemoHelpWebViewFragment, passing it the URL from
 * DeviceUrlBuilder.getHelpUrl. start copies launch options from the activity's intent into the
 * bundle, then adds or reattaches the fragment under the descriptor's tag. connectWithOptions
 * opens the connection flow behind a click check, and connect opens the mode by id with explicit
 * blank settings.
 */
package com.teltetix.iezvu.f.launcher;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.ControlEvent;
import com.teltetix.iezvu.AppUtils;
import com.teltetix.iezvu.DemoHelpWebViewFragment;
import com.teltetix.iezvu.activity.IEzVuMainActivity;
import com.teltetix.iezvu.helper.DeviceUrlBuilder;
import com.teltetix.iezvu.mode.DisplayMode;
import com.teltetix.iezvu.mode.ModeDescriptor;
import com.teltetix.iezvu.mode.ModeSettings;
import com.teltetix.iezvu.f.service.HelpService;

public class HelpWebTab extends DisplayMode {

    private HelpService page = new HelpService();

    @Override
    public ModeDescriptor getDescriptor() {
        return page;
    }

    @Override
    public void connectWithOptions(final IEzVuMainActivity activity, DeviceInfo info, ControlEvent targetEvent) {
        // A refused click skips startConnection and calls onClickRejected instead.
        if (AppUtils.isClickAllowed(500)) {
            activity.startConnection();
        } else {
            activity.onClickRejected();
        }
    }

    private String getDefaultUrl(Activity activity) {
        return DeviceUrlBuilder.getHelpUrl(activity);
    }

    @Override
    public void start(Activity activity, Bundle bundle, DeviceInfo info) {
        // The wants_display extra defaults to true, so the device info is attached unless the
        // intent explicitly sets the extra to false. The same value is then copied into the bundle
        // on the next line.
        if (activity.getIntent().getBooleanExtra("com.teltetix.remote.WifiDisplayFragment.wants_display", true)) {
            bundle.putParcelable("com.teltetix.WifiDisplayFragment.device_info", info);
        }
        bundle.putBoolean("com.teltetix.remote.WifiDisplayFragment.wants_display", activity.getIntent().getBooleanExtra("com.teltetix.remote.WifiDisplayFragment.wants_display", true));
        bundle.putString("default_url", getDefaultUrl(activity));
        bundle.putBoolean("com.teltetix.iezvu.urldivertinfoclass.save_web_video", true);
        // alwaysFullScreen defaults to false when the intent lacks the extra.
        boolean alwaysFullScreen = activity.getIntent().getBooleanExtra("alwaysFullScreen", false);
        bundle.putBoolean("alwaysFullScreen", alwaysFullScreen);
        showHelpFragment(activity, bundle, alwaysFullScreen, info);
    }

    private void showHelpFragment(Activity activity, Bundle bundle, boolean alwaysFinish, DeviceInfo info) {
        FragmentManager fm = activity.getFragmentManager();

        FragmentTransaction transaction = fm.beginTransaction();

        DemoHelpWebViewFragment helpFragment = (DemoHelpWebViewFragment) fm.findFragmentByTag(getDescriptor().getTag());
        // Unlike the other fragment tabs, this one sets no main activity and no finish listener. A
        // fragment found by tag is reattached without the new bundle.
        if (helpFragment == null) {
            helpFragment = new DemoHelpWebViewFragment();
            helpFragment.setArguments(bundle);
            transaction.add(R.id.ezcast_main, helpFragment, getDescriptor().getTag());
        } else {
            transaction.attach(helpFragment);
        }
        transaction.commit();
    }

    @Override
    public void connect(final IEzVuMainActivity activity, DeviceInfo info) {
        // Passes a ModeSettings with a blank URL and all six flags false, instead of null as the
        // other fragment tabs do.
        activity.openMode(info, getDescriptor().getModeId(), new ModeSettings("", false, false, false, false, false, false));
    }
}
