/*
 * Connect tab as a plain DisplayMode that creates no screen in start and only forwards to the
 * activity. connectWithOptions starts the connection flow, and connect hands the chosen device to
 * connectDevice.
 */
package com.teltetix.iezvu.f.launcher;

import android.app.Activity;
import android.os.Bundle;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.iezvu.ControlEvent;
import com.teltetix.iezvu.activity.IEzVuMainActivity;
import com.teltetix.iezvu.mode.DisplayMode;
import com.teltetix.iezvu.mode.ModeDescriptor;
import com.teltetix.iezvu.mode.service.ConnectService;

public class ConnectTab extends DisplayMode {

    private ConnectService page = new ConnectService();

    @Override
    public ModeDescriptor getDescriptor() {
        return page;
    }

    /**
     * No fragment or view is created here, unlike the document, gallery and camera tabs.
     */
    @Override
    public void start(Activity activity, Bundle bundle, DeviceInfo info) {
    }

    @Override
    public void connectWithOptions(final IEzVuMainActivity activity, DeviceInfo info, ControlEvent targetEvent) {
        activity.startConnection();
    }

    @Override
    public void connect(final IEzVuMainActivity activity, DeviceInfo info) {
        activity.connectDevice(info);
    }
}
