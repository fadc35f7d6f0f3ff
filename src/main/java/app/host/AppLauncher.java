/*
 * Contract for launching an app for a device, with source extras and a URL.
 */
package app.host;

import android.app.Activity;
import android.os.Bundle;

import com.teltetix.androidkit.ezcast.DeviceInfo;

public interface AppLauncher {
    void launchApp(Activity activity, DeviceInfo deviceInfo, Bundle source, String airkeyUrl);
}
