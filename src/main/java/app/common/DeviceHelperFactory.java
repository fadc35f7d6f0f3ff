/*
 * Picks the DeviceHelper implementation from one feature flag: the preferred-device helper when
 * the flag is on, otherwise the last-connected-device helper.
 */
package app.common;

import android.content.Context;

import com.teltetix.iezvu.helper.DeviceHelper;
import com.teltetix.iezvu.helper.LastConnectDeviceHelper;
import com.teltetix.iezvu.helper.PreferDeviceHelper;

import com.teltetix.iezvu.config.FeatureFlags;

public class DeviceHelperFactory {

    public static DeviceHelper createDeviceHelper(Context context) {
        if (FeatureFlags.isPreferDeviceEnabled())
            return new PreferDeviceHelper(context);
        else if (!FeatureFlags.isPreferDeviceEnabled())
            return new LastConnectDeviceHelper(context);
        else
            return null;
    }
}
