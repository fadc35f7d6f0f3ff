/*
 * List entry for a generic found device wrapping a DeviceInfo. connect reports the info as ready
 * at once, no password is ever required, and the icon is fixed. Unlike EzCastDeviceItem, it
 * installs no address or version provider, so both read as empty strings through DeviceItem.
 * onResponse reads the address from the JSON field named by FeatureFlags.getResponseKey().
 */
package com.teltetix.iezvu.devicelist.item;

import android.annotation.SuppressLint;
import android.content.Context;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.config.FeatureFlags;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericDeviceItem extends DeviceItem implements AirMicService {

    private Callback listener = null;

    private DeviceInfo getDeviceInfo() {
        return (DeviceInfo)getDevice();
    }

    public GenericDeviceItem(Object device) {
        super(device);
    }

    @Override
    public void setCallback(Callback listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(JSONObject json) {
        try {
            // A missing field sends the icon id to onError. setCallback must have been called
            // first.
            String address = json.getString(FeatureFlags.getResponseKey());
            listener.onSuccess(address);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onError(getIconRes());
        }
    }

    @Override
    public void connect(Context context, final DeviceListener listener) {
        if (listener != null) {
            listener.onDeviceReady(getDeviceInfo());
        }
    }

    @Override
    public boolean requiresPassword() {
        return false;
    }

    @Override
    public String getDisplayName() {
        // An absent or empty "name" parameter falls back to the device name, so both names then
        // match.
        String customName = getDeviceInfo().getParameter("name");
        if (customName != null && !customName.isEmpty()) {
            return customName;
        }
        return getDeviceInfo().getName();
    }

    @Override
    public String getDeviceName() {
        return getDeviceInfo().getName();
    }

    @SuppressLint("DefaultLocale")
    @Override
    public int getIconRes() {
        return R.drawable.list_ez_selector;
    }
}
