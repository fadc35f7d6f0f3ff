/*
 * connect opens a fresh SettingsFragment in the given container, with the device info in its
 * arguments. The fragment replaces the container's content and the transaction is pushed onto the
 * back stack.
 */
package app.service;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import app.host.EzCastPlugin;
import app.service2.ServiceBitmask;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.iezvu.SettingsFragment;

public class SettingService extends EzCastPlugin {
    private void showFragment(Activity activity, Fragment fragment, int containerId, String tag, Bundle uri) {
        // A fragment built just before this call is non-null and not yet added, so it is never
        // visible, and the guard does not stop calls from openSettings.
        if (fragment == null || fragment.isVisible()) {
            return;
        }
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        fragment.setArguments(uri);
        // replace removes the fragments currently in the container, and the back-stack entry lets
        // a back press restore them.
        ft.replace(containerId, fragment, tag);
        ft.addToBackStack(null);
        ft.commit();
    }

    private void openSettings(Activity activity, int container, DeviceInfo info, Bundle uri, String host) {
        if (uri == null) {
            // A caller-supplied Bundle is written into directly, so the device info key appears in
            // the caller's object.
            uri = new Bundle();
        }
        uri.putParcelable("settings.deviceinfo.bundlekey", info);
        // Each call creates a new fragment. Its tag is the SettingsFragment class string, not the
        // value getFragmentTag returns.
        showFragment(activity, new SettingsFragment(), container, SettingsFragment.class.toString(), uri);
    }

    @Override
    protected String getFragmentTag() {
        return SettingService.class.toString();
    }

    @Override
    public void connect(Activity activity, int container, DeviceInfo info, Bundle uri, String host) {
        // host is passed along but not used by openSettings.
        openSettings(activity, container, info, uri, host);
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_SETTING.getServiceName();
    }
}
