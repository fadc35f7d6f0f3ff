package app.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * USB tethering of the phone, over which a "wire" receiver is reached: whether it is on (a USB network
 * interface is up with an IPv4 address), whether the phone offers it, and the way to turn it on.
 */
public class UsbTethering {

    private final Context context;

    public UsbTethering(Context context) {
        this.context = context;
    }

    public static boolean isUsbTethered(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = nif.getName();
                if (nif.isUp() && (name.startsWith("rndis") || name.startsWith("usb") || name.startsWith("ncm"))) {
                    for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                        if (address instanceof Inet4Address) return true;
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public static boolean isTethered(Context context) {
        return isUsbTethered(context);
    }

    public static boolean isTetheringEnabled(Context context) {
        return isUsbTethered(context);
    }

    /** The phone can tether over USB (it names USB interfaces it can tether). */
    public boolean isAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            String[] regexs = (String[]) ConnectivityManager.class.getMethod("getTetherableUsbRegexs").invoke(cm);
            return regexs != null && regexs.length > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Apps cannot switch tethering themselves: opens the system's tethering settings for the user and
     * answers whether tethering is on already.
     */
    public boolean requestEnable(boolean enable) {
        if (enable && !isUsbTethered(context)) {
            Intent intent = new Intent().setComponent(new ComponentName("com.android.settings", "com.android.settings.TetherSettings"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                return false;
            }
        }
        return isUsbTethered(context) == enable;
    }

    /**
     * Opens the system's tethering settings for the user (apps cannot turn the hotspot on
     * themselves from Android 8); an activity gets the return under the request code.
     */
    public void requestTethering(int requestCode) {
        Intent intent = new Intent().setComponent(new ComponentName("com.android.settings", "com.android.settings.TetherSettings"));
        try {
            if (context instanceof android.app.Activity) {
                ((android.app.Activity) context).startActivityForResult(intent, requestCode);
            } else {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (Exception e) {
            // no tethering settings on this phone
        }
    }
}
