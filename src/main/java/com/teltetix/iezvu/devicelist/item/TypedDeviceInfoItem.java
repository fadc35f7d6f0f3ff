/*
 * Wraps a DeviceInfo as a device-list entry whose icon is chosen from the concrete device class, a
 * "type" parameter and the device name. The constructor installs version and address providers
 * that read the same DeviceInfo each time they are asked. As an ItemListener, handleJson looks up
 * the device's "type" in a JSON object. It then reports either the found string or the computed
 * icon to the callback set by setListener, so setListener must be called first.
 */
package com.teltetix.iezvu.devicelist.item;

import android.annotation.SuppressLint;
import android.content.Context;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.androidkit.ezcast.imp.androidrx.AndroidRxInfo;
import com.teltetix.androidkit.ezcast.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.androidkit.ezcast.imp.googlecast.GoogleCastDeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TypedDeviceInfoItem extends DeviceItem implements ItemListener {

    private ItemResultCallback listener = null;

    public TypedDeviceInfoItem(Object device) {
        super(device);
        setVersionProvider(new VersionProvider() {
            @Override
            public String getVersion() {
                // Version is the "srcvers" parameter, or an empty string when the device lacks it.
                if (getDeviceInfo().getParameter("srcvers") != null) {
                    return getDeviceInfo().getParameter("srcvers");
                } else {
                    return "";
                }
            }
        });
        setAddressProvider(new AddressProvider() {
            @Override
            public String getAddress() {
                // Address is the textual form of the device's IP, read afresh on every call.
                return getDeviceInfo().getIpAddress().getHostAddress();
            }
        });
    }

    private DeviceInfo getDeviceInfo() {
        return (DeviceInfo) getDevice();
    }

    @Override
    public String getDisplayName() {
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
        // The class checks run in the order GoogleCastDeviceInfo, AndroidRxInfo, PigeonDeviceInfo,
        // AirPlayDeviceInfo; any other class gets the dongle icon.
        if (getDeviceInfo() instanceof GoogleCastDeviceInfo) {
            return R.drawable.google_cast_list_selector;
        } else if (getDeviceInfo() instanceof AndroidRxInfo) {
            return R.drawable.ezscreen_list_selector;
        } else if (getDeviceInfo() instanceof PigeonDeviceInfo) {
            if (getDeviceInfo().getParameter("type") != null) {
                    String type = getDeviceInfo().getParameter("type");
                    // Type matching ignores case, so "Box" and "BOX" both give the box icon. An
                    // unlisted type such as "speaker", or a missing one, falls through to the name
                    // check below.
                    if (type.compareToIgnoreCase("tv") == 0) {
                        return R.drawable.tv_list_selector;
                    } else if (type.compareToIgnoreCase("box") == 0) {
                        return R.drawable.box_list_selector;
                    } else if (type.compareToIgnoreCase("projector") == 0) {
                        return R.drawable.projector_list_selector;
                    } else if (type.compareToIgnoreCase("dongle") == 0) {
                        return R.drawable.dongle_list_selector;
                    } else if (type.equalsIgnoreCase("car")) {
                        return R.drawable.list_car_selector;
                    } else if (type.equalsIgnoreCase("music")) {
                        return R.drawable.list_music_selector;
                    } else if (type.equalsIgnoreCase("lite")) {
                        return R.drawable.list_lite_selector;
                    }
            }
            String deviceName = getDeviceName().toLowerCase();
            // "ezcastpro" is tested before "ezcast" because any name containing the first also
            // contains the second. For example, "EZCastPro-1234" lowercases to "ezcastpro-1234"
            // and gets the pro icon. A name containing neither gets the dongle icon.
            if (deviceName.contains("ezcastpro")) {
                return R.drawable.list_pro_selector;
            } else if (deviceName.contains("ezcast")) {
                return R.drawable.list_ez_selector;
            }
            // here is default
            return R.drawable.dongle_list_selector;
        } else if (getDeviceInfo() instanceof AirPlayDeviceInfo) {
            return R.drawable.list_airplay;
        }
        // here is default
        return R.drawable.dongle_list_selector;
    }

    @Override
    public void connect(Context context, DeviceItem.DeviceListener callback) {
        if (callback != null) {
            callback.onDeviceReady(getDeviceInfo());
        }
    }


    @Override
    public boolean requiresPassword() {
        return  AppUtils.requiresWifiSetup(getDeviceInfo());
    }


    @Override
    public void setListener(ItemResultCallback listener) {
        this.listener = listener;
    }

    @Override
    public void handleJson(JSONObject jsonObject) {
        try {
            // The JSON key is the device's "type" parameter. If the object has no such key, the
            // JSONException routes the icon from getIconRes to the callback instead.
            String value = jsonObject.getString(getDeviceInfo().getParameter("type"));
            listener.onValueResolved(value);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onIconResolved(getIconRes());
        }
    }
}
