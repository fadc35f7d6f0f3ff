package com.teltetix.amlib.qrconnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Handler;
import android.os.Looper;

import app.qrconnect.DeviceImageFiles;

/**
 * Watches the phone's Wi-Fi while a scanned receiver's network is joined: a connection reports the
 * SSID now joined (without quotes), a suggestion the system connected reports that suggestion, and
 * a join that has not been reported within the connect timeout reports a failure.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    public interface Callback {
        void onFailure();

        void onSuggestionConnected(WifiNetworkSuggestion suggestion);

        void onSuccess(String ssid);
    }

    private Callback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (callback != null) {
                callback.onFailure();
            }
        }
    };

    public void setCallback(Callback callback) {
        this.callback = callback;
        if (callback == null) {
            handler.removeCallbacks(timeoutTask);
        }
    }

    /** Starts the wait for the join: without a report within timeoutMillis, onFailure is called. */
    public void setConnectTimeout(int timeoutMillis) {
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, timeoutMillis);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (callback == null) {
            return;
        }
        if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info != null && info.isConnected()) {
                String ssid = DeviceImageFiles.getCurrentSsid(context.getApplicationContext());
                if (ssid != null) {
                    callback.onSuccess(ssid);
                }
            }
        } else if (WifiManager.ACTION_WIFI_NETWORK_SUGGESTION_POST_CONNECTION.equals(intent.getAction())) {
            WifiNetworkSuggestion suggestion = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_SUGGESTION);
            if (suggestion != null) {
                callback.onSuggestionConnected(suggestion);
            }
        }
    }
}
