/*
 * Puts the microphone screen into the main container and routes connection requests to the
 * activity. The tag from getDescriptor lets start find an AirMicFragment added earlier, so
 * repeated starts reattach one instance instead of stacking new ones. connectWithOptions ignores
 * its arguments and asks the activity for a direct connection. connect hands over the descriptor's
 * mode id with no settings.
 */
package com.teltetix.iezvu.f.launcher;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.AirMicFragment;
import com.teltetix.iezvu.ControlEvent;
import com.teltetix.iezvu.activity.IEzVuMainActivity;
import com.teltetix.iezvu.f.service.AirMicService;
import com.teltetix.iezvu.mode.DisplayMode;
import com.teltetix.iezvu.mode.ModeDescriptor;

public class AirMicMode extends DisplayMode {
    private AirMicService descriptor = new AirMicService();

    @Override
    public ModeDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public void start(Activity activity, Bundle bundle, DeviceInfo deviceInfo) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // pass parameters
        bundle.putParcelable("com.teltetix.AirMicFragment.device_info", deviceInfo);

        // When a fragment with this tag already exists, it is only reattached and keeps the
        // arguments it was built with. The device info just put in the bundle reaches only a newly
        // created fragment.
        AirMicFragment airMicFragment = (AirMicFragment) fragmentManager.findFragmentByTag(getDescriptor().getTag());
        if (airMicFragment == null) {
            airMicFragment = new AirMicFragment();
            airMicFragment.setArguments(bundle);
            transaction.add(R.id.ezcast_main, airMicFragment, getDescriptor().getTag());
        } else {
            transaction.attach(airMicFragment);
        }
        transaction.commit();
    }

    @Override
    public void connectWithOptions(IEzVuMainActivity activity, DeviceInfo deviceInfo, ControlEvent controlEvent) {
        activity.connectDirect();
    }

    @Override
    public void connect(IEzVuMainActivity activity, DeviceInfo deviceInfo) {
        activity.connectMode(deviceInfo, getDescriptor().getModeId(), null);
    }
}
