/*
 * Turns Wi-Fi scan results into device add and remove events. The constructor registers a receiver
 * for scan-result broadcasts. start sets the scanning flag and requests a scan; each broadcast
 * refreshes the tracked results and, while scanning, requests the next scan 6000 ms later, so
 * scans repeat until stop. A refresh reports access points that vanished as removed, then reports
 * new ones as added if their SSID passes DeviceNameFilter.hasHexSuffix. setListener must come
 * before the first broadcast, and release unregisters the receiver.
 */
package com.teltetix.iezvu.devicelist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;

import app.common.DeviceNameFilter;
import com.teltetix.iezvu.devicelist.item.DeviceItem;
import com.teltetix.iezvu.devicelist.item.ScanResultDeviceItem;
import discovery.DeviceEventListener;
import discovery.DeviceSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiResultManager implements DeviceSource{
    /**
     * Keyed by BSSID, so two access points sharing an SSID are tracked separately. It holds only
     * results that passed the name filter.
     */
    private Map<String, ScanResult> scanResults = new HashMap<>();
    private WifiScanReceiver receiver = new WifiScanReceiver();
    private boolean scanning = false;
    private Context context;
    private DeviceEventListener listener;

    public WifiResultManager(Context context)
    {
        this.context = context;
        registerScanReceiver();
    }

    /**
     * Rebuilds the map from the entries still present and reports each missing one as removed.
     * Example: the map holds A and B and the scan returns B and C. A is reported removed, the map
     * becomes {B}, and C is left for addNewResults.
     */
    private void pruneStale(List<ScanResult> results) {
        List<String> scanBssids = new ArrayList<>();
        Map<String, ScanResult> updated = new HashMap<>();
        for(ScanResult result : results) {
            scanBssids.add(result.BSSID);
        }
        for(Map.Entry<String, ScanResult> entry : scanResults.entrySet()) {
            if(!scanBssids.contains(entry.getKey())) {
                // A fresh item wraps the stored ScanResult. Listeners can match it to the earlier
                // item through DeviceItem.equals, which compares display names, here the SSID.
                DeviceItem deviceItem = new ScanResultDeviceItem(entry.getValue());
                listener.onDeviceRemoved(deviceItem);
            } else {
                updated.put(entry.getKey(), entry.getValue());
            }
        }
        scanResults = updated;
    }

    /**
     * A BSSID already tracked is not reported again. Results failing the name filter are neither
     * stored nor reported.
     */
    private void addNewResults(List<ScanResult> results) {
        for(ScanResult result : results) {
            if (!scanResults.containsKey(result.BSSID)) {
                if (DeviceNameFilter.hasHexSuffix(result.SSID)) {
                    scanResults.put(result.BSSID, result);
                    DeviceItem deviceItem = new ScanResultDeviceItem(result);
                    listener.onDeviceAdded(deviceItem);
                }
            }
        }
    }
    private void refresh() {
        // An empty list, from Wi-Fi being disabled, no WifiManager, or a null result, makes
        // pruneStale report every tracked device as removed.
        List<ScanResult> results = fetchScanResults();
        pruneStale(results);
        addNewResults(results);
    }

    private class WifiScanReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                refresh();
                // Only the rescan depends on scanning. After stop, the still-registered receiver
                // keeps refreshing on any scan broadcast until release.
                if (scanning) {
                    scheduleScan(6000);
                }
            }
        }
    }

    private void scheduleScan(int millis) {
        // new Handler() binds to the looper of the thread delivering the broadcast.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startWifiScan();
            }
        }, millis);
    }

    private List<ScanResult> fetchScanResults() {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            if(wm.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
                return new ArrayList<ScanResult>();
            }
            List<ScanResult> list = wm.getScanResults();
            return (list == null) ? new ArrayList<ScanResult>() : list;
        }
        return new ArrayList<ScanResult>();
    }

    private void registerScanReceiver() {
        context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    private void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    private void startWifiScan() {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            wm.startScan();
        }
    }

    private void unregisterScanReceiver() {
        context.unregisterReceiver(receiver);
    }


    @Override
    public void setListener(DeviceEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void release() {
        unregisterScanReceiver();
        scanResults.clear();
    }

    @Override
    public void start() {
        setScanning(true);
        startWifiScan();
    }

    @Override
    public void stop() {
        setScanning(false);
        scanResults.clear();
    }
}
