/*
 * Opens the preference activity for a result, passing the device's display name and the current
 * Wi-Fi SSID as extras. launchApp routes to connect, since no fragment container is involved.
 */
package app.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import app.host.AppLauncher;
import app.host.EzCastPlugin;
import app.service2.ServiceBitmask;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.iezvu.activity.EzCastPreferenceActivity;
import com.teltetix.iezvu.devicelist.item.EzCastDeviceItem;

public class PreferenceService extends EzCastPlugin implements AppLauncher {
    /**
     * The tag is Class.toString output and is only returned by getFragmentTag.
     */
    private static final String TAG = PreferenceService.class.toString();

    @Override
    protected String getFragmentTag() {
        return TAG;
    }

    @Override
    public void connect(Activity activity, int container, DeviceInfo info, Bundle uri, String host) {
        Intent settingsIntent = new Intent();
        settingsIntent.setClass(activity, EzCastPreferenceActivity.class);
        // A null DeviceInfo gives an empty host name instead of failing.
        String deviceName = info == null ? "" : new EzCastDeviceItem(info).getDisplayName();
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The SSID string is passed through exactly as WifiManager reports it.
        String connectedSSID = wifiManager.getConnectionInfo().getSSID();
        settingsIntent.putExtra("hostname", deviceName);
        settingsIntent.putExtra("connected_ssid", connectedSSID);

        // The outcome returns to the activity's onActivityResult under this request code.
        activity.startActivityForResult(settingsIntent, 12331);
    }

    @Override
    public void launchApp(Activity activity, DeviceInfo info, Bundle uri, String host) {
        // connect ignores the container, so 0 is passed.
        connect(activity, 0, info, uri, host);
    }

    @Override
    public boolean requiresAuth() {
        return true;
    }

    @Override
    public boolean supportsRemote() {
        return true;
    }

    @Override
    protected String getPluginName() {
        return ServiceBitmask.ServiceType.SERVICE_PREFERENCE.getServiceName();
    }
}
