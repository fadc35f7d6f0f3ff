/*
 * Forces a Wi-Fi reconnect and reports when the network is connected again or when ten seconds
 * pass. startWatching registers a receiver for Wi-Fi state and network state changes and arms a
 * timeout on the main looper. The receiver turns Wi-Fi off if it is on, turns it back on once it
 * reports disabled, and then waits for a CONNECTED network state. Either onConnected or onTimeout
 * ends the session through stopWatching, which unregisters the receiver, cancels the timeout and
 * clears the callback. hasMobileData is a separate check of the SIM and the mobile data setting.
 */
package com.teltetix.ezdisplay.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.telephony.TelephonyManager;

import app.util.Logger;

import java.lang.reflect.Method;

public class WifiHelper {
    private boolean active = false;
    /**
     * Posting to the main looper makes the timeout run on the main thread, where receivers
     * registered without a handler also get their broadcasts.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private TimeoutTask timeoutTask = new TimeoutTask();

    private class TimeoutTask implements Runnable {

        @Override
        public void run() {
            // With no callback set, the timeout neither reports nor stops watching.
            if (callback != null) {
                callback.onTimeout();
                stopWatching();
            }
        }
    }

    private WifiCallback callback;
    /**
     * Set only after this helper has re-enabled Wi-Fi, so a CONNECTED event from before the
     * off-and-on cycle is not taken as the reconnect.
     */
    boolean wifiWasDisabled = false;

    private final Context context;

    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                Logger.log("WifiHelper", "wifi state " + wifiState);

                if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                    Logger.log("WifiHelper", " connected");
                    // The Wi-Fi state broadcast is sticky, so registering delivers the current
                    // state at once, and a radio that is already on is switched off right away to
                    // start the cycle.
                    if (!wifiWasDisabled)
                        wifiManager.setWifiEnabled(false);

                } else if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                    Logger.log("WifiHelper", " not connected");
                    wifiManager.setWifiEnabled(true);
                    wifiWasDisabled = true;
                }

            } else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

                Parcelable parcelableExtra = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                Logger.log("WifiHelper", networkInfo.getDetailedState().toString());

                // Example: Wi-Fi is on and gets switched off; it reports disabled and is switched
                // on with the flag set; the next CONNECTED state then fires onConnected and ends
                // the session.
                if (wifiWasDisabled && networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                    wifiWasDisabled = false;
                    if (callback != null)
                        callback.onConnected();
                    stopWatching();
                }
            }
        }
    };

    public interface WifiCallback {
        void onConnected();

        void onTimeout();
    }

    public WifiHelper(Context context) {
        this.context = context;
    }

    public boolean hasMobileData() {
        boolean ret = false;

        TelephonyManager tpm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int state = tpm.getSimState();

        if (state == TelephonyManager.SIM_STATE_READY) {
            // Android O and later ask TelephonyManager directly. Older versions call
            // ConnectivityManager's getMobileDataEnabled through reflection, and any exception
            // there leaves the answer false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ret = tpm.isDataEnabled();
            } else {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                try {
                    Class cmClass = Class.forName(cm.getClass().getName());
                    Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
                    method.setAccessible(true);
                    ret = (Boolean) method.invoke(cm);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * A second call while already active keeps the receiver registered but restarts the ten-second
     * timeout and replaces the callback.
     */
    public void startWatching(WifiCallback callback) {
        if (!active) {
            wifiWasDisabled = false;
            active = true;
            IntentFilter filter = new IntentFilter(
                    WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            context.registerReceiver(wifiReceiver, filter);
        }

        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, 10000);
        this.callback = callback;
    }

    public void stopWatching() {
        if (active) {
            active = false;
            context.unregisterReceiver(wifiReceiver);
        }
        handler.removeCallbacks(timeoutTask);
        this.callback = null;
    }
}
