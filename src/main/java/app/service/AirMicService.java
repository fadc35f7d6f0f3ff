/*
 * Shows the AirMic fragment in a caller-given container and declares microphone permission.
 * connect looks up a fragment under this plugin's tag and either reattaches it or creates one
 * whose arguments carry the device info.
 */
package app.service;

import android.Manifest;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import app.host.EzCastPlugin;
import app.service2.ServiceBitmask;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezdisplay.activity.AirMicFragment;

public class AirMicService extends EzCastPlugin {
    /**
     * The same string is used to add and to find the fragment, so a later connect locates the one
     * added earlier.
     */
    private String tag = AirMicService.class.toString();

    @Override
    protected String getFragmentTag() {
        return tag;
    }

    @Override
    public void connect(Activity activity, int container, DeviceInfo info, Bundle uri, String host) {
        FragmentManager fm = activity.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // A caller-supplied Bundle is modified in place: the device info key is added to the
        // caller's own object.
        Bundle args = uri != null ? uri : new Bundle();
        args.putParcelable("com.teltetix.AirMicFragment.device_info", info);

        AirMicFragment fragment = (AirMicFragment) fm.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new AirMicFragment();
            fragment.setArguments(args);
            ft.add(container, fragment, tag);
        } else {
            // On reattach no new arguments are applied, so the fragment keeps the DeviceInfo from
            // the connect that created it.
            ft.attach(fragment);
        }
        ft.commit();
    }

    @Override
    public String[] getRequiredPermissions() {
        // Only audio recording is requested.
        return new String[]{Manifest.permission.RECORD_AUDIO};
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_AIRMIC.getServiceName();
    }
}
