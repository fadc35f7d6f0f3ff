/*
 * Sets up the video display mode and hands out a single VideoService as its mode descriptor. start
 * sends a standby image to the device, then opens VideoSelectActivity for a result with request
 * code 430 and the DeviceInfo as an extra. connect asks the main activity to connect using the
 * descriptor's mode id. connectWithOptions skips the device and event and just calls
 * startVideoMode.
 */
package com.teltetix.iezvu.f.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.activity.StandbyImageUtils;
import com.teltetix.iezvu.ControlEvent;
import com.teltetix.iezvu.activity.IEzVuMainActivity;
import com.teltetix.iezvu.mode.DisplayMode;
import com.teltetix.iezvu.mode.ModeDescriptor;
import com.teltetix.iezvu.f.service.VideoService;
import com.teltetix.iezvu.video.VideoSelectActivity;

public class VideoFeature extends DisplayMode {
    /**
     * Created once per feature, so every getDescriptor call returns the same VideoService
     * instance.
     */
    private VideoService service = new VideoService();
    @Override
    public ModeDescriptor getDescriptor () {
        return service;
    }

    @Override
    public void start(Activity parentActivity, Bundle args, DeviceInfo di) {
        // The standby image is sent before the picker activity opens, so the device already shows
        // it while the user picks a video.
        StandbyImageUtils.sendStreamToDevice(StandbyImageUtils.openStandByImage(parentActivity, getStartStreamingResId(parentActivity), "adverImage", "com.teltetix.remote.WifiDisplayFragment.standByImageResID"), di, parentActivity);

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(parentActivity, VideoSelectActivity.class);
        intent.putExtra("com.teltetix.BaseEZCastActivity.device_info", di);
        // The result comes back to parentActivity's onActivityResult with requestCode 430.
        parentActivity.startActivityForResult(intent, 430);

    }

    private int getStartStreamingResId(Activity activity) {
        // Reads the parent activity's launch-intent extras; if it was launched without extras,
        // getExtras() returns null and that null is passed on as is.
        return StandbyImageUtils.getStandByImageResId(activity.getIntent().getExtras(), R.raw.ezcast_startstreaming);
    }

    @Override
    public void connectWithOptions (IEzVuMainActivity parentActivity, DeviceInfo currentDeviceInfo, ControlEvent data) {
        parentActivity.startVideoMode();
    }

    @Override
    public void connect (IEzVuMainActivity parentActivity, DeviceInfo currentDeviceInfo) {
        // VideoService's id is 0x00000008; no extra options are passed.
        parentActivity.connectToMode(currentDeviceInfo, getDescriptor().getModeId(), null);
    }
}
