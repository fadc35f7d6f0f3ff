/*
 * List entry for a device seen only as a Wi-Fi access point, wrapping a ScanResult whose SSID is
 * both display and device name. connect joins that network with a password derived from the SSID
 * and waits for a network-state broadcast showing the phone connected to it. It then searches that
 * network for a PigeonDeviceInfo and hands it to the DeviceListener. If the network is not joined
 * within 10 seconds, or the search finds nothing in 5 seconds, a dialog asks the user to go to
 * Wi-Fi settings, and its buttons report a ConnectError. When the phone is already on the SSID,
 * joining is skipped and the search starts after 3 seconds.
 */
package com.teltetix.iezvu.devicelist.item;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import app.common.NetworkChecker;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.imp.ezdisplay.PigeonDeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.BuildVariant;
import com.teltetix.iezvu.helper.GetDeviceInfoHelper;
import com.teltetix.amlib.qrconnect.QrConnectUtils;
import com.teltetix.iezvu.config.FeatureFlags;

import org.json.JSONException;
import org.json.JSONObject;

public class ScanResultDeviceItem extends DeviceItem implements AirMicService {
    public enum ConnectError { WIFI_PASSWORD_ERROR, WIFI_PASSWORD_ERROR_LOLIPOP_HIGHER, DIALOG_CANCELLED, SEARCH_TIME_OUT}
    /**
     * Set through setCallback. onResponse uses it without a null check.
     */
    private Callback callback = null;
    /**
     * Stored by connect and used by the receiver register and unregister helpers, so those only
     * work after a connect call has saved it.
     */
    private Context context;

    /**
     * Nulled when an attempt succeeds or fails, and recreated by the next connect.
     */
    private NetworkChangeReceiver networkReceiver = new NetworkChangeReceiver();

    public ScanResultDeviceItem(Object device) {
        super(device);
        new Handler();
    }

    /**
     * The null check stops a second unregister from reaching the context. The field is nulled
     * either way, which is what connect tests to build a new receiver.
     */
    private void unregisterNetworkReceiver() {
        if(networkReceiver != null) {
            context.unregisterReceiver(networkReceiver);
        }
        networkReceiver = null;
    }

    /**
     * The expected name is set only for a non-empty SSID. The filter keeps only PigeonDeviceInfo
     * results. After 5000 ms without a match, the error dialog is shown instead of calling onError
     * directly.
     */
    private void fetchDeviceInfo(Context context, final DeviceListener listener) {
        String networkName = getScanResult().SSID;
        GetDeviceInfoHelper helper = new GetDeviceInfoHelper(context);
        if(networkName != null && !networkName.isEmpty()) {
            helper.setExpectedName(networkName);
        }
        helper.setCallback(new GetDeviceInfoHelper.SearchCallback() {
            @Override
            public void onTimeout() {
                if (listener != null) {
                    showPasswordErrorDialog(context, listener);
                }
            }

            @Override
            public void onDeviceFound(DeviceInfo deviceInfo) {
                if (listener != null) {
                    listener.onDeviceReady(deviceInfo);
                }
            }
        });
        helper.setFilter(new GetDeviceInfoHelper.DeviceFilter() {
            @Override
            public boolean accept(DeviceInfo deviceInfo) {
                if (deviceInfo instanceof PigeonDeviceInfo) {
                    return true;
                }
                return false;
            }
        });
        helper.setTimeoutMillis(5000);
        helper.startSearch();
    }

    private void connectWithPassword(Context context) {
        // The SSID is used both as the network to join and as the input to derivePassword.
        String password = derivePassword(getDisplayName());
        connectNetwork(context, getDisplayName(), password);
    }

    /**
     * Returns at once when already on the SSID. Both SSID and key are wrapped in double quotes,
     * the form WifiConfiguration takes for text values.
     */
    private void connectNetwork(Context context, String ssid, String password) {
        String current = QrConnectUtils.getCurrentSsid(context);
        if(current != null && current.equals(ssid)) {
            return;
        }
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = String.format("\"%s\"", ssid);
        config.preSharedKey = String.format("\"%s\"", password);
        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        int netId = wifiManager.addNetwork(config);
        // When addNetwork cannot add the configuration it returns -1. A saved network with the
        // same quoted SSID is then looked up instead.
        if(netId == -1) {
            netId = QrConnectUtils.findNetworkId(context, config.SSID);
        }
        // Disconnects first, then enableNetwork with true asks the system to connect to this
        // network in preference to others.
        wifiManager.disconnect();
        wifiManager.enableNetwork(netId, true);
    }

    private ScanResult getScanResult()
    {
        return (ScanResult)getDevice();
    }

    /**
     * True only when the feature flag is on and the text after the last '#' is exactly eight hex
     * digits. For example, "Box#00AB12CD" matches, while "Box#00AB12" and "Box-00AB12CD" do not.
     */
    private boolean hasHexSuffix(String ssid) {
        if (!FeatureFlags.isHexSuffixEnabled()) return false;
        if (ssid.contains("#")) {
            int idx = ssid.lastIndexOf("#");
            if(idx >=0) {
                String tail = ssid.substring(idx + 1);
                if(tail.length() == 8 && tail.matches("[0-9A-Fa-f]{8}")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null SSID never matches. String.matches requires the whole SSID to fit the pattern, not
     * just a part.
     */
    private boolean matchesPattern(String ssid, String pattern) {
        if(ssid == null) {
            return false;
        }
        return ssid.matches(pattern);
    }

    /**
     * Listens only for network-state changes. The receiver itself checks for a CONNECTED state on
     * this item's SSID.
     */
    private void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        context.registerReceiver(networkReceiver, filter);
    }

    /**
     * OK reports WIFI_PASSWORD_ERROR_LOLIPOP_HIGHER and Cancel reports DIALOG_CANCELLED.
     * Dismissing the dialog another way, such as with back, reports nothing to the listener.
     */
    private void showPasswordErrorDialog( Context context, final DeviceListener listener) {
        AlertDialog.Builder buider = new AlertDialog.Builder(context);
        buider.setTitle(R.string.text_go_to_wifi_settings);
        buider.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onError(ConnectError.WIFI_PASSWORD_ERROR_LOLIPOP_HIGHER);
            }
        });
        buider.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onError(ConnectError.DIALOG_CANCELLED);
            }
        });


        buider.create().show();
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onResponse(JSONObject json) {
        try {
            // Uses the key from FeatureFlags. A missing field passes the icon id to the callback's
            // onError, and the callback must be set first.
            String address = json.getString(FeatureFlags.getResponseKey());
            callback.onSuccess(address);
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onError(getIconRes());
        }
    }

    interface ConnectCallback {
        void onSuccess(String networkName);
        void onFailure();
    }

    @Override
    public void connect(Context context, final DeviceListener listener) {
        // With this flag set, the dialog appears at once, no join is attempted, and the context is
        // not stored.
        if (FeatureFlags.shouldShowPasswordError()) {
            showPasswordErrorDialog(context, listener);
            return;
        }
        this.context = context;
        // Quotes are stripped so the current SSID can be compared with the plain SSID from the
        // scan result.
        String currentSsid = NetworkChecker.stripQuotes(BuildVariant.getCurrentSsid(this.context));
        String deviceSsid = getDisplayName();
        if (currentSsid != null && currentSsid.equals(deviceSsid)) {
            // Already on the device's network: give it a moment before searching
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    fetchDeviceInfo(ScanResultDeviceItem.this.context, listener);
                }
            }, 3000);
            return;
        }
        // Recreated because the previous attempt's success or failure nulls the field.
        if (networkReceiver == null) {
            networkReceiver = new NetworkChangeReceiver();
        }
        // Each outcome first clears the callback, so the pending timeout and later broadcasts do
        // nothing, then unregisters before going on to the search or the dialog.
        networkReceiver.setCallback(new ConnectCallback() {
            @Override
            public void onFailure() {
                networkReceiver.setCallback(null);
                unregisterNetworkReceiver();
                showPasswordErrorDialog(ScanResultDeviceItem.this.context, listener);
            }

            @Override
            public void onSuccess(String networkName) {
                networkReceiver.setCallback(null);
                unregisterNetworkReceiver();
                fetchDeviceInfo(ScanResultDeviceItem.this.context, listener);
            }
        });
        // The 10000 ms timeout is armed and the receiver registered before joining, so a
        // connection event caused by connectNetwork is seen. If no matching CONNECTED broadcast
        // arrives in time, onFailure runs.
        networkReceiver.notifyConnectedDelayed(10000);
        registerNetworkReceiver();
        connectWithPassword(context);
    }

    @Override
    public boolean requiresPassword() {
        return true;
    }

    @Override
    public String getDisplayName() {
        return getScanResult().SSID;
    }

    @Override
    public String getDeviceName() { return getDisplayName(); }

    @SuppressLint("DefaultLocale")
    @Override
    public int getIconRes() {
        // The SSID is lowercased before matching, and the separator before the eight hex digits
        // picks the icon. For example, "box_1a2b3c4d" gives list_pro_selector, "box-1a2b3c4d"
        // gives list_ez_selector, "box#1a2b3c4d" gives list_music_selector, and anything else
        // gives dongle_list_selector.
        String ssid = getScanResult().SSID.toLowerCase();
        if (matchesPattern(ssid, "[a-zA-Z0-9\\s]+_[0-9A-Fa-f]{8}"))
            return R.drawable.list_pro_selector;
        if (matchesPattern(ssid, "[a-zA-Z0-9\\s]+-[0-9A-Fa-f]{8}"))
            return R.drawable.list_ez_selector;
        if (matchesPattern(ssid, "[a-zA-Z0-9\\s]+#[0-9A-Fa-f]{8}"))
            return R.drawable.list_music_selector;
        return R.drawable.dongle_list_selector;
    }

    /**
     * Derives the Wi-Fi password from the 8 characters following the last separator in the SSID.
     */
    public String derivePassword(String ssid) {
        // SSIDs with a hex suffix, when the flag allows it, get the fixed default password instead
        // of a derived one.
        if (hasHexSuffix(ssid)) return defaultPassword();

        int lastIndex = ssid.lastIndexOf(FeatureFlags.getSeparator());
        // With no separator, or fewer than eight characters after it, an empty string is returned.
        if (lastIndex < 0) {
            return "";
        }
        // Only the first eight characters after the separator are used; any further ones are
        // ignored.
        char[] suffix = ssid.substring(lastIndex+1).toCharArray();
        if (suffix.length < 8) {
            return "";
        }
        // Character codes are shifted in 4-bit steps and ORed, so neighbouring codes overlap bits.
        // suffix[0] sits at shift 0 and suffix[7] at shift 24. For ASCII characters the result
        // stays below 2^31 and so is non-negative.
        int value = (suffix[6]<<20 | suffix[5]<<16 | suffix[4]<<12 | suffix[3]<<8 | suffix[2]<<4 | suffix[1])
                | (suffix[7]<<24 | suffix[0]);
        // Maps a non-negative value into 10000000..99999999, so the password always has eight
        // digits. For example, 5 gives 10000005 and 90000000 gives 10000000.
        value = (value % 90000000) +10000000;
        return String.valueOf(value);
    }

    private String defaultPassword() {
        return "00000000";
    }

    /**
     * Watches for the phone joining this item's SSID and reports success through the callback,
     * while notifyConnectedDelayed arms a separate failure. Whichever outcome runs first clears
     * the callback, so the other does nothing.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {
        private ConnectCallback callback;
        /**
         * Created with the receiver, so delayed tasks run on the looper of the thread that built
         * the receiver.
         */
        private Handler handler = new Handler();

        private String getCurrentSsid(Context context) {
            WifiManager wfm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wfm.getConnectionInfo();
            // Returns the SSID as WifiInfo reports it, usually quoted. The caller strips the
            // quotes before comparing.
            if(wifiInfo != null && wifiInfo.getSSID() != null) {
                return wifiInfo.getSSID();
            }
            return null;
        }

        public void setCallback(ConnectCallback callback) {
            this.callback = callback;
        }

        /**
         * Reports a failure after the given delay unless the callback has been cleared by then.
         */
        public void notifyConnectedDelayed(int delayTimeInMillis) {
            // The posted task is never removed. Clearing the callback is what keeps it from
            // reporting after a success.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }, delayTimeInMillis);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Needs both isConnected and the CONNECTED detailed state. A connection to any
                // other network is ignored, which leaves the timeout to fire.
                if (netInfo.isConnected() && netInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                    if (callback != null) {
                        String networkName = getCurrentSsid(context);
                        // The match uses the unquoted SSID, but onSuccess receives the SSID as
                        // reported, quotes included.
                        if (getDisplayName().equals(NetworkChecker.stripQuotes(networkName))) {
                            callback.onSuccess(networkName);
                        }
                    }
                }
            }
        }
    }
}
