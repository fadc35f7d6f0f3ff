/*
 * Wraps a DeviceInfo as a device-list entry with one fixed icon and no password step. As an
 * ItemListener, it turns a JSON object into a string value, or falls back to that icon, and
 * reports the result through the callback given to setListener.
 */
package com.teltetix.iezvu.devicelist.item;

import android.annotation.SuppressLint;
import android.content.Context;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.config.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoItem extends DeviceItem implements ItemListener {

    private ItemResultCallback listener = null;

    public DeviceInfoItem(Object device) {
        super(device);
    }

    private DeviceInfo getDeviceInfo() {
        return (DeviceInfo) getDevice();
    }

    @Override
    public String getDisplayName() {
        // A non-empty "name" parameter wins; a null or empty one falls back to the device's own
        // name.
        String name = getDeviceInfo().getParameter("name");
        if (name == null || name.isEmpty())
            name = getDeviceInfo().getName();
        return name;
    }

    @Override
    public String getDeviceName() {
        return getDeviceInfo().getName();
    }

    @Override
    @SuppressLint("DefaultLocale")
    public int getIconRes() {

        // here is default
        return R.drawable.list_ez_selector;
    }

    @Override
    public boolean requiresPassword() {
        return false;
    }

    @Override
    public void connect(Context context, DeviceItem.DeviceListener callback) {
        // A null callback makes connect a no-op; otherwise the device is handed back at once, with
        // no connection step.
        if (callback != null) {
            callback.onDeviceReady(getDeviceInfo());
        }
    }

    @Override
    public void setListener(ItemResultCallback listener) {
        this.listener = listener;
    }

    @Override
    public void handleJson(JSONObject jsonObject) {
        try {
            // The key comes from AppConfig.isLegacyMode(). A missing key throws JSONException,
            // which sends the default icon to the callback instead. setListener must have been
            // called first.
            String value = jsonObject.getString(AppConfig.isLegacyMode());
            listener.onValueResolved(value);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onIconResolved(getIconRes());
        }
    }
}
