package app.service;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.host.EzCastPlugin;
import app.service2.ServiceBitmask;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezdisplay.activity.EZNoteFragment;

public class EzNoteService extends EzCastPlugin {
    private String tag = EzNoteService.class.toString();

    @Override
    protected String getFragmentTag() {
        return tag;
    }

    @Override
    public void connect(Activity activity, int layoutId, DeviceInfo deviceInfo, Bundle args, String option) {
        FragmentManager manager = ((AppCompatActivity) activity).getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        // Do we already have a fragment?
        EZNoteFragment fragment = (EZNoteFragment) manager.findFragmentByTag(tag);

        if (fragment == null) {
            fragment = new EZNoteFragment();
            fragment.setArguments(args);
            transaction.add(layoutId, fragment, tag);
        } else {
            // If we already have this fragment, then bring it to
            // the front.
            transaction.attach(fragment);
        }
        transaction.commit();
    }

    /**
     * This method is required by subclasses to return a list of required
     * permissions for running the plugin.
     *
     * @return an array of permission identifiers as per the Android SDK params types,
     *         or null if none are requested
     */
    @Override
    public String[] getRequiredPermissions() {
        // No storage permissions are requested on SDK 33 and above.
        if (Build.VERSION.SDK_INT >= 33) {
            return null;
        } else {
            return new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_EZNOTE.getServiceName();
    }

    @Override
    public boolean supportsRemote() {
        return true;
    }

    @Override
    public boolean supportsLocal() {
        return true;
    }
}
