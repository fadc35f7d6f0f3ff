/*
 * Photo gallery tab. start adds or reattaches a GalleryFragment in the main container under the
 * descriptor's tag, connectWithOptions opens the connection flow, and connect opens this mode by
 * id. For Google Cast devices, connectWithOptions also notifies the shared MediaPlayerManager.
 */
package com.teltetix.iezvu.f.launcher;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.imp.googlecast.GoogleCastDeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.GalleryFragment;
import app.control.MediaPlayerManager;
import com.teltetix.iezvu.ControlEvent;
import com.teltetix.iezvu.activity.EzCastActivity;
import com.teltetix.iezvu.activity.IEzVuMainActivity;
import com.teltetix.iezvu.mode.DisplayMode;
import com.teltetix.iezvu.mode.ModeDescriptor;
import com.teltetix.iezvu.f.service.PhotoService;

public class GalleryTab extends DisplayMode {
    private PhotoService page = new PhotoService();

    @Override
    public ModeDescriptor getDescriptor() {
        return page;
    }

    @Override
    public void start(Activity activity, Bundle bundle, DeviceInfo info) {
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        bundle.putParcelable("device_info", info);
        // Stores the container id R.id.ezcast_main under photo_pager_bundle_key; the fragment is
        // added to this same container below.
        bundle.putInt("photo_pager_bundle_key", R.id.ezcast_main);
        GalleryFragment galleryFragment = (GalleryFragment)fm.findFragmentByTag(getDescriptor().getTag());
        // Only a new fragment receives the bundle and the activity. An existing fragment found by
        // tag is reattached as it was, so the device info and container id written above do not
        // reach it.
        if (galleryFragment == null) {
            galleryFragment = new GalleryFragment();
            galleryFragment.setMainActivity((EzCastActivity)activity);
            galleryFragment.setArguments(bundle);
            galleryFragment.setOnFinishListener(new GalleryFragment.OnFinishListener() {
                @Override
                public void onFinish() {}
            });
            transaction.add(R.id.ezcast_main, galleryFragment, getDescriptor().getTag());
        } else {
            transaction.attach(galleryFragment);
        }
        transaction.commit();
    }

    @Override
    public void connectWithOptions(final IEzVuMainActivity activity, DeviceInfo info, ControlEvent targetEvent) {
        activity.startConnection();

        // Only Google Cast devices trigger onModeStarted; other device types get just the
        // connection flow.
        if(info instanceof GoogleCastDeviceInfo)
            MediaPlayerManager.getInstance().onModeStarted(activity);
    }

    @Override
    public void connect(final IEzVuMainActivity activity, DeviceInfo info) {
        activity.openMode(info, getDescriptor().getModeId(), null);
    }
}
