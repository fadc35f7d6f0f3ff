/*
 * Picks the device helper by the Google login setting: PreferDeviceHelper when it is enabled,
 * LastConnectDeviceHelper otherwise.
 */
package com.teltetix.iezvu.helper;

import android.content.Context;

import com.teltetix.iezvu.config.AppConfig;

public class DeviceHelperFactory {
    public static DeviceHelper createDeviceHelper(Context context){
        DeviceHelper helper = null;
        if(AppConfig.isGoogleLoginEnabled()){
            helper = new PreferDeviceHelper(context);
        }else if(!AppConfig.isGoogleLoginEnabled()) {
            helper = new LastConnectDeviceHelper(context);
        }
        return helper;
    }
}
