/*
 * Plugin that shows ThemeFragment in the given container, with no web viewer involved. connect
 * looks up an existing fragment by this class's tag and reattaches it, or creates a new one with
 * extras as arguments and adds it. A single transaction is committed either way.
 */
package app.service;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezdisplay.activity.ThemeFragment;

import app.host.EzCastPlugin;
import app.service2.ServiceBitmask;

public class ThemeService extends EzCastPlugin{
    private String tag = ThemeService.class.toString();

    @Override
    protected String getFragmentTag() {
        return tag;
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_THEME.getServiceName();
    }

    @Override
    public void connect(Activity activity, int containerId, DeviceInfo deviceInfo, Bundle extras, String arg) {
        ThemeFragment themeFragment;
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        themeFragment = (ThemeFragment) fm.findFragmentByTag(tag);

        // Extras reach only a newly created fragment; a reattached one keeps its original
        // arguments.
        if (themeFragment == null) {
            themeFragment = new ThemeFragment();
            themeFragment.setArguments(extras);
            ft.add(containerId, themeFragment, tag);
        } else {
            ft.attach(themeFragment);
        }

        ft.commit();
    }
}
