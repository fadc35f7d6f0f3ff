/*
 * Shows one of two file-list fragments in the main container, chosen by a string option in the
 * bundle, and routes connection requests. start picks SafFragment when the option equals "SAF" in
 * any letter case and DropboxListFragment for any other non-null value; when the option is absent,
 * nothing is shown. The two paths store the device info under different bundle keys.
 * connectWithOptions opens the activity's cloud login, while connect passes the descriptor's mode
 * id with no settings.
 */
package com.teltetix.iezvu.f.launcher;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.SafFragment;
import com.teltetix.iezvu.ControlEvent;
import com.teltetix.iezvu.activity.EzCastActivity;
import com.teltetix.iezvu.activity.IEzVuMainActivity;
import com.teltetix.iezvu.f.service.CloudStorageService;
import com.teltetix.iezvu.fragment.DropboxListFragment;
import com.teltetix.iezvu.mode.DisplayMode;
import com.teltetix.iezvu.mode.ModeDescriptor;

public class CloudStorageMode extends DisplayMode {
    private CloudStorageService descriptor = new CloudStorageService();

    @Override
    public ModeDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public void start(Activity activity, Bundle bundle, DeviceInfo deviceInfo) {
        String option = bundle.getString("com.teltetix.iezvu.cloudstoragepakagename");
        // for SAF
        if (option != null) {
            if (option.equalsIgnoreCase("SAF")) {
                startSafList(activity, bundle, deviceInfo);
            } else {
                startDropboxList(activity, bundle, deviceInfo);
            }
        }
    }

    private void startDropboxList(Activity activity, Bundle bundle, DeviceInfo deviceInfo) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        bundle.putParcelable("DEVICE_INFO_KEY", deviceInfo);

        // The instanceof test yields null when the tag is unused or holds a fragment of another
        // type, such as a SafFragment added under the same tag. Either case falls through to
        // creating a new list fragment.
        DropboxListFragment dropboxListFragment = fragmentManager.findFragmentByTag(getDescriptor().getTag()) instanceof DropboxListFragment
                ? (DropboxListFragment) fragmentManager.findFragmentByTag(getDescriptor().getTag()) : null;
        if (dropboxListFragment == null) {
            dropboxListFragment = new DropboxListFragment();
            dropboxListFragment.setArguments(bundle);
            transaction.add(R.id.ezcast_main, dropboxListFragment, getDescriptor().getTag());
        } else {
            transaction.attach(dropboxListFragment);
        }
        transaction.commit();
    }

    private void startSafList(Activity activity, Bundle bundle, DeviceInfo deviceInfo) {
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        bundle.putParcelable("device info bundle key", deviceInfo);
        // Unlike the other path, this one always creates and adds a new fragment without looking
        // up the tag. The activity must be an EzCastActivity, or the cast throws
        // ClassCastException.
        SafFragment safFragment = new SafFragment();
        safFragment.setActivity((EzCastActivity) activity);
        safFragment.setArguments(bundle);
        transaction.add(R.id.ezcast_main, safFragment, getDescriptor().getTag());
        transaction.commit();
    }

    @Override
    public void connectWithOptions(IEzVuMainActivity activity, DeviceInfo deviceInfo, ControlEvent controlEvent) {
        activity.showCloudLogin();
    }

    @Override
    public void connect(IEzVuMainActivity activity, DeviceInfo deviceInfo) {
        activity.connectMode(deviceInfo, getDescriptor().getModeId(), null);
    }
}
