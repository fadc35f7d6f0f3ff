/*
 * Plugin that opens VideoSelectActivity so the user can pick a video, passing the device info
 * along. launchApp and connect take the same path, and the storage permissions it reports depend
 * on the Android API level.
 */
package app.service;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_MEDIA_VIDEO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.iezvu.video.VideoSelectActivity;

import app.host.AppLauncher;
import app.host.EzCastPlugin;
import app.service2.ServiceBitmask;

public class VideoService extends EzCastPlugin implements AppLauncher {

    private static final String TAG = VideoService.class.toString();

    @Override
    protected String getFragmentTag() {
        return TAG;
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_VIDEO.getServiceName();
    }

    /**
     * containerId, extras and arg are ignored; the calling activity's onActivityResult receives
     * request code 12331.
     */
    @Override
    public void connect(Activity activity, int containerId, DeviceInfo devInfo, Bundle extras, String arg) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClass(activity, VideoSelectActivity.class);
        intent.putExtra("com.teltetix.BaseEZCastActivity.device_info", devInfo);
        activity.startActivityForResult(intent, 12331);
    }

    @Override
    public void launchApp(Activity activity, DeviceInfo devInfo, Bundle extras, String arg) {
        // Container id 0 does no harm because connect does not use it.
        connect(activity, 0, devInfo, extras, arg);
    }

    @Override
    public String[] getRequiredPermissions() {
        // For example, API 34 gives READ_MEDIA_VIDEO plus WRITE_EXTERNAL_STORAGE, while API 30
        // gives READ_EXTERNAL_STORAGE plus WRITE_EXTERNAL_STORAGE.
        return Build.VERSION.SDK_INT >= 33 ?
                new String[] {READ_MEDIA_VIDEO, WRITE_EXTERNAL_STORAGE} : new String[] {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
    }
}
