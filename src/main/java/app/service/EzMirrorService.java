package app.service;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import app.control.MediaPlayerManager;
import app.host.EzCastPlugin;
import app.service2.ServiceBitmask;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.iezvu.MiracastFragment;

public class EzMirrorService extends EzCastPlugin {
    private void replaceFragment(Activity activity, Fragment fragment, int layoutId, String tag, Bundle args) {
        if (fragment == null || fragment.isVisible()) {
            return;
        }

        FragmentManager mngr = activity.getFragmentManager();
        FragmentTransaction transaction = mngr.beginTransaction();

        fragment.setArguments(args);
        transaction.replace(layoutId, fragment, tag);

        // Add this transaction to the back stack so this fragment gets
        // popped when the user clicks on the back button.
        transaction.addToBackStack(null);

        // Commit the transaction
        transaction.commit();
    }

    @Override
    protected String getFragmentTag() {
        return EzMirrorService.class.toString();
    }

    @Override
    public void connect(Activity activity, int layoutId, DeviceInfo deviceInfo, Bundle args, String option) {
        // Pause any media player
        MediaPlayerManager.getInstance().pausePlayer();

        // Replace it with the Miracast fragment
        Fragment fragment = new MiracastFragment();
        Bundle options = new Bundle();
        String tag = getFragmentTag();

        replaceFragment(activity, fragment, layoutId, tag, options);
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_EZMIRROR.getServiceName();
    }
}
