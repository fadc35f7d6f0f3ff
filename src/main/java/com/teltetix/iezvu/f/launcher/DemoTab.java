/*
 * Demo tab that runs either a demo session or a normal mode connection, depending on the type of
 * DeviceInfo it receives. start and connect can both reach activity.startDemo, while
 * connectWithOptions only opens the connection flow.
 */
package com.teltetix.iezvu.f.launcher;

import android.app.Activity;
import android.os.Bundle;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.iezvu.ControlEvent;
import com.teltetix.iezvu.activity.IEzVuMainActivity;
import com.teltetix.iezvu.demo.DemoDeviceInfo;
import com.teltetix.iezvu.mode.DisplayMode;
import com.teltetix.iezvu.mode.ModeDescriptor;
import com.teltetix.iezvu.mode.service.DemoService;

public class DemoTab extends DisplayMode {

    private DemoService page = new DemoService();

    @Override
    public ModeDescriptor getDescriptor() {
        return page;
    }

    /**
     * Requires the activity to be an IEzVuMainActivity; any other Activity fails the cast with a
     * ClassCastException.
     */
    @Override
    public void start(Activity activity, Bundle bundle, DeviceInfo info) {
        ((IEzVuMainActivity)activity).startDemo(info);
    }

    @Override
    public void connectWithOptions(final IEzVuMainActivity activity, DeviceInfo info, ControlEvent targetEvent) {
        activity.startConnection();
    }

    @Override
    public void connect(final IEzVuMainActivity activity, DeviceInfo info) {
        // A DemoDeviceInfo starts the demo directly; any other device is connected with this tab
        // passed as its mode.
        if (info instanceof DemoDeviceInfo) {
            activity.startDemo(info);
        } else {
            activity.connectWithMode(info, this);
        }
    }
}
