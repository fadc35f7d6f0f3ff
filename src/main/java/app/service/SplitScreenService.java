/*
 * Starts the split-screen activity for a result, with the device info as an extra. launchApp
 * reuses connect with a 0 container.
 */
package app.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.host.AppLauncher;
import app.host.EzCastPlugin;
import app.service2.ServiceBitmask;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.iezvu.activity.SplitScreenActivity;

public class SplitScreenService extends EzCastPlugin implements AppLauncher {
    private static final String TAG = SplitScreenService.class.toString();

    @Override
    protected String getFragmentTag() {
        return TAG;
    }

    @Override
    public void connect(Activity activity, int container, DeviceInfo info, Bundle uri, String host) {
        Intent intent = new Intent(activity, SplitScreenActivity.class);
        // Only the DeviceInfo is passed; uri and host are not forwarded.
        intent.putExtra("com.teltetix.BaseEZCastActivity.device_info", info);
        // The result comes back to the activity's onActivityResult under this request code.
        activity.startActivityForResult(intent, 57748);
    }

    @Override
    public void launchApp(Activity activity, DeviceInfo info, Bundle uri, String host) {
        // connect ignores the container, so 0 is passed.
        connect(activity, 0, info, uri, host);
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_SPLIT_SCREEN.getServiceName();
    }
}
