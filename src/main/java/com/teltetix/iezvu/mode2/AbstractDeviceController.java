/*
 * Base class for controllers that rank, label and connect to discovered display devices for the
 * main screen and respond to lifecycle calls and events. Subclasses supply those abstract members
 * and inherit shared pieces: choosing which activity a service opens, overlaying a promotion
 * fragment, and sorting device info types into generic and non-generic. setController must be
 * called before getMainActivity or showPromoteFragment, since the holder is null until then.
 */
package com.teltetix.iezvu.mode2;

import android.app.FragmentTransaction;
import android.net.Uri;

import com.teltetix.androidkit.ezcast.ConnectionManager;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.DisplayApi;
import com.teltetix.androidkit.ezcast.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.androidkit.ezcast.imp.androidrx.AndroidRxInfo;
import com.teltetix.androidkit.ezcast.imp.dlna.DlnaDeviceInfo;
import com.teltetix.androidkit.ezcast.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.androidkit.ezcast.imp.googlecast.GoogleCastDeviceInfo;
import app.util.AppInfo;
import com.teltetix.iezvu.AppUtils;
import com.teltetix.iezvu.PromoteEZCastFragment;
import com.teltetix.iezvu.activity.EzCastActivity;
import com.teltetix.iezvu.activity.IEzVuMainActivity;
import com.teltetix.iezvu.demo.DemoDeviceInfo;
import com.teltetix.iezvu.mode.ModeFactory;
import com.teltetix.iezvu.mode.ModeSettings;
import com.teltetix.iezvu.service.ServiceBitmask.ServiceType;
import com.teltetix.iezvu.video.VideoSelectActivity;

import java.util.HashMap;
import java.util.Locale;

public abstract class AbstractDeviceController {
    private ActivityHolder activity;
    public abstract String getTitle();
    public abstract int getDeviceRank(DeviceInfo deviceInfo);
    public abstract String getDeviceLabel(DeviceInfo deviceInfo);
    public abstract void connect(DeviceInfo deviceInfo);
    public abstract void handleEvent(Object e);
    public abstract void start();
    public abstract void stop();
    public abstract void pause();

    public void setController(ActivityHolder controller) {
        this.activity = controller;
    }

    public IEzVuMainActivity getMainActivity() {
        return activity.getActivity();
    }

    /**
     * For example, serviceId 8 gives VideoSelectActivity and any other id, such as 4, gives
     * EzCastActivity, both built with false.
     */
    public LaunchTarget getLaunchTarget(int serviceId) {
        // service 8 opens the video picker
        if (8 == serviceId) {
            return new LaunchTarget(VideoSelectActivity.class, false);
        } else{
            return new LaunchTarget(EzCastActivity.class, false);
        }
    }

    public boolean isFeatureEnabled() {
        return false;
    }

    public boolean isOptionEnabled() {
        return false;
    }

    public void onStart() {

    }

    public void onStop() {

    }

    /**
     * The default is null, so callers must handle controllers that supply no labels.
     */
    public HashMap<ServiceType, String> getLabels() {return null;}

    /**
     * Public entry point that only forwards to the onRefresh hook, which subclasses override.
     */
    public void refresh() {
        onRefresh();
    }
    protected void onRefresh() {

    }

    protected void attachDisplay(DisplayApi.DisplayListener listener,
                                 ConnectionManager connectionManager, DeviceInfo deviceInfo) {
    }

    /**
     * The fragment is added over android.R.id.content with a back stack entry, which is what lets
     * onDismiss remove it by popping the back stack.
     */
    protected void showPromoteFragment(final DeviceInfo deviceInfo) {
        final PromoteEZCastFragment fragment = new PromoteEZCastFragment();
        fragment.setPromoteListener(new PromoteEZCastFragment.PromoteListener() {
            @Override
            public void onDismiss() {
                getMainActivity().getFragmentManager().popBackStackImmediate();
            }

            @Override
            public void onLearnMore() {
                // Uri.encode escapes the device name so that spaces or '&' in it cannot break the
                // query string.
                String url = "http://www.vendor.example/msg/ezvschrome.php?&al=" + Locale.getDefault().getCountry()
                        + "&ac=" + Uri.encode(deviceInfo.getName()) + "&tt=" + AppUtils.getAppTag(getMainActivity().getApplicationContext())
                        + "&af=vstable&os=android&aa=" + AppInfo.getDeviceId(getMainActivity().getApplicationContext())
                        + "&av=" + AppUtils.getAppVersion(getMainActivity().getApplicationContext());
                ModeSettings modeSettings = new ModeSettings(url, true,true, true, false, true, false);
                // Instead of opening a new activity, the main activity switches into a mode built
                // from these settings.
                getMainActivity().applyMode(ModeFactory.createFromSettings(modeSettings));
            }
        });
        FragmentTransaction ft = getMainActivity().getFragmentManager().beginTransaction();
        ft.addToBackStack(null);
        ft.add(android.R.id.content, fragment, null);
        ft.commit();
    }

    /**
     * Only GoogleCastDeviceInfo and PigeonDeviceInfo return true. AndroidRx, AirPlay, DLNA and
     * demo infos, any other type and null all return false, because instanceof is false for null.
     */
    public static boolean isGenericDevice(DeviceInfo deviceInfo) {
        if (deviceInfo instanceof GoogleCastDeviceInfo) {
            return true;
        } else if (deviceInfo instanceof AndroidRxInfo) {
            return false;
        } else if (deviceInfo instanceof PigeonDeviceInfo) {
            return true;
        } else if (deviceInfo instanceof AirPlayDeviceInfo
                || deviceInfo instanceof DlnaDeviceInfo
                || deviceInfo instanceof DemoDeviceInfo) {
            return false;
        } else {
            return false;
        }
    }
}
