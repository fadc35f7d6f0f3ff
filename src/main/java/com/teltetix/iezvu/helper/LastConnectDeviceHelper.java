/*
 * Reconnects to the last used device. The network and broadcast name come from stored last-device
 * preferences, and search in the base class switches Wi-Fi when needed. onWifiConnected then
 * listens for that name for 3 seconds and logs each step under the (LastDevice) tag.
 */
package com.teltetix.iezvu.helper;

import android.content.Context;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.iezvu.BuildVariant;

import app.common.DeviceNameFilter;
import app.common.LastDevicePrefs;

public class LastConnectDeviceHelper extends DeviceHelper {
	String logTag = "(LastDevice)";
	public LastConnectDeviceHelper(Context context) {
		super(context);
	}

	@Override
	public String getSsid() {
		// Called from the base constructor before logTag is initialised, so this override may use
		// only context.
		String renderName = LastDevicePrefs.getLastDeviceSsid(context);
		return renderName;
	}

	@Override
	public String getBroadcastName() {
		String renderName = LastDevicePrefs.getLastDeviceName(context);
		return renderName;
	}
	
	private boolean isEzAir1Device(DeviceInfo deviceInfo) {
		if (deviceInfo instanceof AirPlayDeviceInfo) {
			final String model = ((AirPlayDeviceInfo)deviceInfo).getParameter("rmodel");
			if (model != null && model.contentEquals("EZAir1,1")) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onWifiConnected() {
		logEvent(logTag, "listen to broadcast " + broadcastName);
		final GetDeviceInfoHelper deviceInfoHelper = new GetDeviceInfoHelper(context);
		// The finder helper's entries go under their own key, separate from this helper's.
		deviceInfoHelper.setLogTag("AutoConnectLog" + logTag);
		deviceInfoHelper.setTimeoutMillis(3000);
		deviceInfoHelper.setExpectedName(broadcastName);
		deviceInfoHelper.setFilter(new GetDeviceInfoHelper.DeviceFilter() {
			@Override
			public boolean accept(DeviceInfo deviceInfo) {
				return !(isEzAir1Device(deviceInfo) || BuildVariant.isExcludedFromSearch(deviceInfo));
			}
		});
		deviceInfoHelper.setCallback(new GetDeviceInfoHelper.SearchCallback() {
			@Override
			public void onTimeout() {
				logEvent(logTag, "broadcast timeout");
				if (connectionListener != null) {
					// A timeout reports code 0.
					reportConnectFailure(0);
				}
				deviceInfoHelper.stopSearch();
			}

			@Override
			public void onDeviceFound(DeviceInfo deviceInfo) {
				logEvent(logTag, "broadcast " + broadcastName + " received");
				// Ignored names fail with code 3; otherwise the device goes to the listener only
				// while deviceInfo is null. The search is stopped in either case.
				synchronized (LastConnectDeviceHelper.this) {
					if (connectionListener != null) {
						if (DeviceNameFilter.isIgnoredDevice(deviceInfo.getName())) {
							reportConnectFailure(3);
						} else if (LastConnectDeviceHelper.this.deviceInfo == null) {
							connectionListener.onDeviceFound(deviceInfo);
						}
					}
					deviceInfoHelper.stopSearch();
				}
			}
		});

		deviceInfoHelper.startSearch();
	}
}
