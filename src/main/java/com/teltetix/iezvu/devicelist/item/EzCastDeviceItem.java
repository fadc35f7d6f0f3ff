/*
 * List entry for a device already found on the network, wrapping a DeviceInfo. connect reports the
 * wrapped info as ready at once, with no network work. Version and address come from providers
 * reading the info's "srcvers" parameter and IP address on each call. The display name prefers a
 * non-empty "name" parameter, and the icon is chosen by the info's concrete type, with
 * PigeonDeviceInfo split further by its "type" parameter and then by device name. onResponse reads
 * the AirMicService address from the JSON field named by the device's "type" parameter.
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
import com.teltetix.iezvu.BuildVariant;

import org.json.JSONException;
import org.json.JSONObject;

public class EzCastDeviceItem extends DeviceItem implements AirMicService {

    private Callback listener = null;

    private DeviceInfo getDeviceInfo() {
        return (DeviceInfo)getDevice();
    }

    public EzCastDeviceItem(Object device) {
        super(device);
        setVersionProvider(new VersionProvider() {
            @Override
            public String getVersion() {
                // An absent "srcvers" parameter yields an empty version rather than null.
                return getDeviceInfo().getParameter("srcvers") != null ? getDeviceInfo().getParameter("srcvers") : "";
            }
        });
        setAddressProvider(new AddressProvider() {
            @Override
            public String getAddress() {
                return getDeviceInfo().getIpAddress().getHostAddress();
            }
        });
    }

    @Override
    public void setCallback(Callback listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(JSONObject json) {
        try {
            // The key is the device's own "type" parameter; for example, type "tv" reads json
            // field "tv". A missing field throws JSONException and ends in onError.
            String address = json.getString(getDeviceInfo().getParameter("type"));
            listener.onSuccess(address);
        } catch (JSONException e) {
            e.printStackTrace();
            // On failure the icon resource id is passed to onError. setCallback must have been
            // called first, or the listener is null here.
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
        // Whether a password is needed is decided by BuildVariant from the wrapped info.
        return BuildVariant.isSupportedDevice(getDeviceInfo());
    }

    @Override
    public String getDisplayName() {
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
        if (getDeviceInfo() instanceof GoogleCastDeviceInfo) {
            return R.drawable.google_cast_list_selector;
        } else if(getDeviceInfo() instanceof AndroidRxInfo) {
            return R.drawable.ezscreen_list_selector;
        } else if (getDeviceInfo() instanceof PigeonDeviceInfo) {
            String type = getDeviceInfo().getParameter("type");
            if (type != null) {
                // Type matching ignores case, so "TV" and "tv" give the same icon. Unknown or
                // missing types fall through to the device-name check below.
                if (type.compareToIgnoreCase("tv") == 0) {
                    return R.drawable.tv_list_selector;
                }
                if (type.compareToIgnoreCase("box") == 0) {
                    return R.drawable.list_box;
                }
                if (type.compareToIgnoreCase("projector") == 0) {
                    return R.drawable.projector_list_selector;
                }
                if (type.compareToIgnoreCase("dongle") == 0) {
                    return R.drawable.list_pro;
                }
                if (type.equalsIgnoreCase("car")) {
                    return R.drawable.list_car_selector;
                }
                if (type.equalsIgnoreCase("music")) {
                    return R.drawable.list_music_selector;
                }
                if (type.equalsIgnoreCase("lite")) {
                    return R.drawable.list_lite_selector;
                }
            }

            String deviceName = getDeviceName();
            // "ezcastpro" is tested before "ezcast" because every name containing the first also
            // contains the second. For example, "EZCastPro-1" gives list_pro, "EZCast-1" gives
            // list_ez_selector, and "Screen-1" gives dongle_list_selector.
            if(deviceName.toLowerCase().contains("ezcastpro")) {
                return R.drawable.list_pro;
            } else if(deviceName.toLowerCase().contains("ezcast")) {
                return R.drawable.list_ez_selector;
            } else  {
                return R.drawable.dongle_list_selector;
            }

        } else if (getDeviceInfo() instanceof AirPlayDeviceInfo) {
            return R.drawable.list_airplay;
        } else {
            return R.drawable.dongle_list_selector;
        }
    }
}
