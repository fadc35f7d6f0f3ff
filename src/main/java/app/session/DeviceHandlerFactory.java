/*
 * Picks the DeviceHandler subclass that matches the runtime type of a device. It returns null for
 * a null or unrecognised device, so callers must check the result.
 */
package app.session;

import android.app.Activity;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.androidkit.ezcast.imp.androidrx.AndroidRxInfo;
import com.teltetix.androidkit.ezcast.imp.dlna.DlnaDeviceInfo;
import com.teltetix.androidkit.ezcast.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.androidkit.ezcast.imp.googlecast.GoogleCastDeviceInfo;
import com.teltetix.iezvu.demo.DemoDeviceInfo;

public class DeviceHandlerFactory {

    public static DeviceHandler create(Activity activity, DeviceInfo device) {
        // The checks run in order, and each type returns at its first match.
        if (device instanceof AndroidRxInfo) {
            return new AndroidRxHandler(activity);
        } else if (device instanceof PigeonDeviceInfo) {
            return new HostSession(activity);
        } else if (device instanceof AirPlayDeviceInfo) {
            return new AirPlayHandler(activity);
        } else if (device instanceof DemoDeviceInfo) {
            // The name test is exact and case-sensitive. A demo device named "EZCastOffline" gets
            // an OfflineSession, and any other demo device gets a DemoHandler.
            if (device.getName().equals("EZCastOffline")) {
                return new OfflineSession(activity);
            }

            return new DemoHandler(activity);
        } else if (device instanceof GoogleCastDeviceInfo) {
            return new ChromecastSession(activity);
        } else if (device instanceof DlnaDeviceInfo) {
            return new DlnaHandler(activity);
        }

        return null;
    }

}
