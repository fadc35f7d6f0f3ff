/*
 * Multi-room tab that opens no screen of its own. connectWithOptions shows a MultiRoomListDialog
 * for the given device, while start and connect do nothing.
 */
package com.teltetix.iezvu.f.launcher;

import android.app.Activity;
import android.os.Bundle;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.iezvu.ControlEvent;
import com.teltetix.iezvu.activity.IEzVuMainActivity;
import com.teltetix.iezvu.mode.DisplayMode;
import com.teltetix.iezvu.mode.ModeDescriptor;
import com.teltetix.iezvu.f.service.MultiRoomService;
import com.teltetix.iezvu.multiroom.MultiRoomListDialog;

public class MultiRoomTab extends DisplayMode {
    private MultiRoomService page = new MultiRoomService();

    @Override
    public ModeDescriptor getDescriptor() {
        return page;
    }

    @Override
    public void start(Activity activity, Bundle bundle, DeviceInfo info) {
    }

    @Override
    public void connectWithOptions(final IEzVuMainActivity activity, DeviceInfo info, ControlEvent targetEvent) {
        MultiRoomListDialog multiroom = new MultiRoomListDialog();
        // A fresh Bundle carries the device info to the dialog under the multiroom deviceinfo key.
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.teltetix.iezvu.multiroom.deviceinfo", info);
        multiroom.setArguments(bundle);
        // Shown through the activity's fragment manager with an empty tag; each call creates and
        // shows a new dialog instance.
        multiroom.show(activity.getFragmentManager(), "");
    }

    @Override
    public void connect(final IEzVuMainActivity activity, DeviceInfo info) {
        //nop
    }
}
