/*
 * Base contract for a screen mode: each subclass supplies a ModeDescriptor and decides how to
 * start its fragment and how to connect. The shared helpers read the descriptor. launch and
 * launchWithId forward its category to ModeLauncher, and findFragment looks up a fragment by its
 * tag, the same tag the subclasses use when adding fragments.
 */
package com.teltetix.iezvu.mode;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.iezvu.ControlEvent;
import com.teltetix.iezvu.activity.IEzVuMainActivity;
import com.teltetix.iezvu.launch.ModeLauncher;

public abstract class DisplayMode {
    public abstract ModeDescriptor getDescriptor();
    public abstract void connect(IEzVuMainActivity activity, DeviceInfo deviceInfo);
    public abstract void start(Activity activity, Bundle bundle, DeviceInfo deviceInfo);
    public abstract void connectWithOptions(IEzVuMainActivity activity, DeviceInfo deviceInfo, ControlEvent controlEvent);

    public void launch(Context context, String who) {
        ModeLauncher.launch(context, who, getDescriptor().getCategory());
    }

    /**
     * The argument order differs from ModeLauncher.launchWithId: info comes second here but last
     * there.
     */
    public void launchWithId(Context context, Long info, String who) {
        ModeLauncher.launchWithId(context, who, getDescriptor().getCategory(), info);
    }

    /**
     * Returns null when no fragment is registered under the descriptor's tag.
     */
    public Fragment findFragment(FragmentManager fragmentManager) {
        return fragmentManager.findFragmentByTag(getDescriptor().getTag());
    }
}
