/*
 * Opens the music screen as a separate activity. connect starts it with the device info and a
 * result request, and launchApp calls connect. The requested permissions depend on the SDK level.
 */
package app.service;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import app.host.AppLauncher;
import app.host.EzCastPlugin;
import app.service2.ServiceBitmask;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.iezvu.music.activity.MusicPagerActivity;

public class MusicService extends EzCastPlugin implements AppLauncher {
    private static final String TAG = MusicService.class.toString();

    @Override
    protected String getFragmentTag() {
        return TAG;
    }

    @Override
    public void connect(Activity activity, int layoutId, DeviceInfo deviceInfo, Bundle args, String option) {
        Intent i = new Intent(activity, MusicPagerActivity.class);
        i.putExtra("com.teltetix.BaseEZCastActivity.device_info", deviceInfo);
        // Shares request code 12331 with the IP camera plugin, so a result handler cannot tell the
        // two apart by code alone.
        activity.startActivityForResult(i, 12331);
    }

    @Override
    public void launchApp(Activity activity, DeviceInfo deviceInfo, Bundle args, String option) {
        // Passes zero as the layout because connect never reads it.
        connect(activity, 0, deviceInfo, args, option);
    }

    @Override
    public String[] getRequiredPermissions() {
        // From SDK 33, READ_MEDIA_AUDIO replaces READ_EXTERNAL_STORAGE; WRITE_EXTERNAL_STORAGE is
        // listed on both branches.
        if (Build.VERSION.SDK_INT >= 33) {
            return new String[] {
                    Manifest.permission.READ_MEDIA_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };
        } else {
            return new String[] {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };
        }
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_MUSIC.getServiceName();
    }
}
