/*
 * Live-camera tab. start adds a LiveCamViewerFragment to the main container, or reattaches the one
 * already registered under the descriptor's tag, and connect opens this mode by id.
 * connectWithOptions starts the connection and notifies MediaPlayerManager for every device type,
 * whereas the gallery tab does so only for Google Cast.
 */
package com.teltetix.iezvu.f.launcher;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.LiveCamViewerFragment;
import app.control.MediaPlayerManager;
import com.teltetix.iezvu.ControlEvent;
import com.teltetix.iezvu.activity.EzCastActivity;
import com.teltetix.iezvu.activity.IEzVuMainActivity;
import com.teltetix.iezvu.mode.DisplayMode;
import com.teltetix.iezvu.mode.ModeDescriptor;
import com.teltetix.iezvu.f.service.CameraService;

public class LiveCamTab extends DisplayMode {
    private CameraService page = new CameraService();

    @Override
    public ModeDescriptor getDescriptor() {
        return page;
    }

    @Override
    public void start(Activity activity, Bundle bundle, DeviceInfo info) {
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        // Written to the bundle before the lookup, but only a newly created fragment receives this
        // bundle as its arguments.
        bundle.putParcelable("com.teltetix.LiveCamViewerFragment.device_info", info);
        LiveCamViewerFragment webViewFragment = (LiveCamViewerFragment) fm.findFragmentByTag(getDescriptor().getTag());
        if (webViewFragment == null) {
            LiveCamViewerFragment fragment = new LiveCamViewerFragment();
            fragment.setArguments(bundle);
            // The cast requires an EzCastActivity; any other Activity throws a ClassCastException.
            fragment.setMainActivity((EzCastActivity) activity);
            transaction.add(R.id.ezcast_main, fragment, getDescriptor().getTag());
        } else {
            transaction.attach(webViewFragment);
        }

        transaction.commit();
    }

    @Override
    public void connectWithOptions(final IEzVuMainActivity activity, DeviceInfo info, ControlEvent targetEvent) {
        activity.startConnection();
        // Runs after startConnection, so the connection flow has already been requested when the
        // player manager is notified.
        MediaPlayerManager.getInstance().onModeStarted(activity);
    }

    @Override
    public void connect(final IEzVuMainActivity activity, DeviceInfo info) {
        activity.openMode(info, getDescriptor().getModeId(), null);
    }
}
