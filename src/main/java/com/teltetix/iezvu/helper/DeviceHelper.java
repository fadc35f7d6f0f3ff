/*
 * Drives a two-stage automatic connection to a device. search either goes straight to the subclass
 * hook onWifiConnected, when no network is set or the phone is already on it, or registers a
 * one-shot receiver and starts a Wi-Fi scan. When results arrive, it enables the matching saved
 * network and polls until Wi-Fi is connected. Subclasses supply the target network and broadcast
 * name, read once in the constructor, and run device discovery once the network is up. Failures
 * reach the listener as numeric codes through reportConnectFailure, and each step is written to
 * the debug history via logEvent.
 */
package com.teltetix.iezvu.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezdisplay.helper.NotificationHelper;

import app.common.DebugHistory;
import com.teltetix.iezvu.debug.DebugInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public abstract class DeviceHelper 
{
	/**
	 * Simple name of the concrete subclass, so log lines show which helper wrote them.
	 */
	protected final String tag = getClass().getSimpleName();
	protected Context	context = null;
	protected WifiManager wifiManager = null;
	protected ConnectivityManager connectivityManager = null;
	protected ConnectionListener connectionListener = null;
	protected WifiScanReceiver wifiScanReceiver = null;
	protected DeviceInfo	deviceInfo = null;
	protected String	ssid = "";
	protected String 	broadcastName = "";
	protected Handler	handler = null;
	/**
	 * Guards creating and removing wifiScanReceiver, which happen in search and in the receiver
	 * callback.
	 */
	private Object lock = new Object();

	public DeviceHelper(Context context) {
		//
		// call this.getXX() functions very carefully, since they are meant to be
		// override by subclass which may have not been initialized fields yet.
		//
		this.context = context;
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.context = context;
		// The results are cached here, so later changes to the stored target are not seen until a
		// new helper is built.
		ssid = getSsid();
		wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
		broadcastName = getBroadcastName();
		// The handler binds to the thread running the constructor, and WifiConnectWaiter polls run
		// there.
		handler = new Handler();
	}
	
	public abstract String getSsid();
	public abstract String getBroadcastName();

	/**
	 * Callbacks to whoever started the search. getState is read before each failure report, so a
	 * cancelled connection (state 2) receives no failure.
	 */
	public interface ConnectionListener {
		int getState();
		void onConnectFailed(int errorCode);
		void onDeviceFound(DeviceInfo deviceInfo);
	}
	
	/**
	 * Called once the phone is on the target network, or at once from search when that step is
	 * skipped; subclasses start device discovery here.
	 */
	protected abstract void onWifiConnected();
	
	/**
	 * Runs after scan results arrive. It fails with code 3 when no target network is set, 1 when
	 * the target is not among the scanned networks, and 2 when the saved list is unavailable or
	 * holds no match.
	 */
	private void connectToScannedNetwork() {
		// check whether the SSID in the broadcasted SSID list
		if (isSsidInScanResults(ssid)) {
			// do something when scaned network matched
			List<WifiConfiguration> wfcList = wifiManager.getConfiguredNetworks();
			if (wfcList == null) {
				reportConnectFailure(2);
				logEvent("", "connect failed");
				return;
			}
			for (int i = 0; i < wfcList.size(); i++) {
		        WifiConfiguration wfc = wfcList.get(i);
		        Log.d(tag, "wfc.SSID =" + wfc.SSID);
		        // ssid is compared in the quoted form that saved configurations use, so only an
		        // exact string match counts.
		        if (wfc.SSID != null && wfc.SSID.compareTo(ssid) == 0) {
		        	if (findConfiguredNetwork(ssid, context, wifiManager) != null) {
			        	logEvent("", "switch wifi to " + ssid);
		        		// Passing true asks the platform to disable the other saved networks so
		        		// this one is joined; the waiter then polls for the result.
		        		wifiManager.enableNetwork(wfc.networkId, true);
		        		handler.post(new WifiConnectWaiter());
		        	} else {
		        		reportConnectFailure(2);
		        	}
		        	return;
		        }
		    }
			Log.d(tag, "no valid SSID");
			reportConnectFailure(2);
		} else {
			if (ssid.isEmpty()) {
				reportConnectFailure(3);
			} else {
				reportConnectFailure(1);
			}
		}
	}
	
	/**
	 * Checks the Wi-Fi connection and re-posts itself every 500 ms. After 10 retries, about 5
	 * seconds and 11 checks, it reports failure code 2.
	 */
	private class WifiConnectWaiter implements Runnable {
		private int retryCount = 0;
		@Override
		public void run() {
            NetworkInfo conNet = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (!conNet.isConnected()) {
            	if (retryCount >= 10) {
            		reportConnectFailure(2);
            		return;
            	}
            	retryCount++;
    			handler.postDelayed(this, 500);
    		} else {
    			logEvent("", "switch wifi completed");
	            onWifiConnected();
    		}
		}
	}
	
	/**
	 * Returns the first saved configuration whose SSID equals the given value exactly, or null
	 * when none matches or the list is unavailable.
	 */
	private WifiConfiguration findConfiguredNetwork(String comparingSSId,
			Context context, WifiManager wifiManager) {
		List<WifiConfiguration> wfcList = wifiManager.getConfiguredNetworks();
		if (wfcList == null) {
			return null;
		}
		for (WifiConfiguration wfc : wfcList) {
			if (wfc.SSID != null && wfc.SSID.equals(comparingSSId)) {
				return wfc;
			}
		}
		return null;
	}
	
	/**
	 * Scan results hold bare names, so each is wrapped in double quotes before comparing. For
	 * example, a target stored as "Lab" with its quotes matches a scanned Lab.
	 */
	private boolean isSsidInScanResults(String ssid) {
		List<ScanResult> scanResults = wifiManager.getScanResults();
		for(int idx = 0; idx < scanResults.size(); idx++) {
			// in Android Code : "\"" + ssid + "\""
			if (ssid.compareTo("\"" + scanResults.get(idx).SSID + "\"") == 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Acts once: on the first scan results it tries to connect, then unregisters itself under
	 * lock, so later scans do not trigger it again. search registers a fresh receiver next time.
	 */
	protected class WifiScanReceiver extends BroadcastReceiver {
		DeviceHelper helper;
		 
        @Override
        public void onReceive(Context ctx, Intent intent) {
        	if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
            	helper.logEvent("", "scan wifi result complete");
                Log.i(helper.tag, "scan result available");
                helper.connectToScannedNetwork();
                synchronized (helper.lock) {
                	if (helper.wifiScanReceiver != null) {
		                helper.context.unregisterReceiver(helper.wifiScanReceiver);
		                helper.wifiScanReceiver = null;
                	}
                }
            }
        }
    }
	
	/**
	 * True only when the type parameter is exactly wire; a missing parameter counts as not wired.
	 */
	public static boolean isWiredDevice(DeviceInfo deviceInfo) {
		String type = deviceInfo.getParameter("type");
		if (type != null && type.equals("wire")) {
			return true;
		}
		return false;
	}

	protected void reportConnectFailure(int errorCode) {
		// The failure is logged even when the listener call is skipped.
		logEvent("", "connect failed");
		// state 2: the connection has been cancelled
		if (connectionListener != null && connectionListener.getState() != 2) {
			connectionListener.onConnectFailed(errorCode);
		}
	}
	
	/**
	 * Starts the search: on the device's network already (or with no network remembered) it
	 * listens for the device's broadcast at once; otherwise it scans Wi-Fi and switches to the
	 * device's network first.
	 */
	public void search() {
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String currentSsid = (wifiInfo != null) ? wifiInfo.getSSID() : null;
		// getSSID reports a readable name inside quotes, so ssid must be stored in that same form
		// for this check to match.
		if (ssid.isEmpty() || ssid.equals(currentSsid)) {
			onWifiConnected();
			return;
		}
		synchronized (lock) {
			// Only one receiver is registered, even if search is called again before results
			// arrive.
			if (wifiScanReceiver == null) {
				wifiScanReceiver = new WifiScanReceiver();
				wifiScanReceiver.helper = this;
				context.registerReceiver(wifiScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			}
		}
		logEvent("", "scan wifi for " + ssid);
		// Results come back asynchronously to the receiver, which calls connectToScannedNetwork.
		wifiManager.startScan();
	}

	public void setConnectionListener(ConnectionListener listener) {
		connectionListener = listener;
	}
	
	protected void logEvent(String postFix, String event) {
		// 12-hour time with seconds, for example 3:07:42 PM, is appended to the event; the debug
		// entry key is AutoConnectLog plus postFix.
		String now = new SimpleDateFormat("h:mm:ss a").format(Calendar.getInstance().getTime());
		DebugInfo data = new DebugInfo("AutoConnectLog" + postFix, event + " " + now);
		DebugHistory.saveAndShow(context, data, NotificationHelper.NotificationId.NOTIFICATION_AUTO_CONNECT);
	}
}
