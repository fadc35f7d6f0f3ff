/*
 * Opens a multi-room list dialog for a device. connect builds a new dialog on each call, passes it
 * only the device info and shows it through the activity's fragment manager.
 */
package app.service;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;

import app.host.EzCastPlugin;
import app.service2.ServiceBitmask;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.iezvu.multiroom.MultiRoomListDialog;

public class MultiRoomService extends EzCastPlugin  {
    private final static String TAG = MultiRoomService.class.toString();

    @Override
    protected String getFragmentTag() {
        return TAG;
    }

    @Override
    public void connect(Activity activity, int layoutId, DeviceInfo deviceInfo, Bundle args, String option) {
        DialogFragment dialog = new MultiRoomListDialog();

        // A fresh bundle is used, so the args parameter and option are dropped.
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.teltetix.iezvu.multiroom.deviceinfo", deviceInfo);

        dialog.setArguments(bundle);
        // layoutId goes unused, since the dialog shows in its own window.
        dialog.show(activity.getFragmentManager(), "");
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_MULTIROOM.getServiceName();
    }
}
