/*
 * Connects to the user's preferred device. Preference values give the network to join and the name
 * to listen for. onWifiConnected searches with the default 12-second timeout and rejects
 * variant-excluded devices as well as any found device that lacks a required service bit.
 */
package com.teltetix.iezvu.helper;

import android.content.Context;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.iezvu.BuildVariant;
import com.teltetix.iezvu.activity.EzCastPreferenceActivity;

import app.common.DeviceNameFilter;
import app.service2.ServiceBitmask;

public class PreferDeviceHelper extends DeviceHelper {
	String logTag = "(PreferDevice)";
	public PreferDeviceHelper(Context context) {
		super(context);
	}

	@Override
	public String getSsid() {
		// Called from the base constructor before logTag is initialised, so it must rely only on
		// context.
		return EzCastPreferenceActivity.getSsidRelatedToPreferDevice(context);
	}

	@Override
	public String getBroadcastName() {
		return EzCastPreferenceActivity.getPreferDeviceSsid(context);
	}

	@Override
	protected void onWifiConnected() {
		logEvent(logTag, "listen to broadcast " + broadcastName);
		final GetDeviceInfoHelper deviceInfoHelper = new GetDeviceInfoHelper(context);
		deviceInfoHelper.setLogTag("AutoConnectLog" + logTag);
		deviceInfoHelper.setExpectedName(broadcastName);
		deviceInfoHelper.setFilter(new GetDeviceInfoHelper.DeviceFilter() {
			@Override
			public boolean accept(DeviceInfo deviceInfo) {
				// Devices that the variant rule excludes from preferred searches are never
				// matched.
				return !BuildVariant.isExcludedFromPreferSearch(deviceInfo);
			}
		});
		deviceInfoHelper.setCallback(new GetDeviceInfoHelper.SearchCallback() {
			@Override
			public void onTimeout() {
				logEvent(logTag, "broadcast timeout");
				if (connectionListener != null) {
					reportConnectFailure(0);
				}
				deviceInfoHelper.stopSearch();
			}

			@Override
			public void onDeviceFound(DeviceInfo deviceInfo) {
				synchronized (PreferDeviceHelper.this) {
					logEvent(logTag, "broadcast " + broadcastName + " received");
					int serviceBitmask = ServiceBitmask.getServiceBitmask(deviceInfo);
					// devices without the 0x200000 service bit are rejected unless always matched
					if ((serviceBitmask & 0x200000) != 0x200000 && !BuildVariant.isAlwaysMatched(deviceInfo)) {
						// A bitmask of 0x200010 passes the check, while 0x000010 fails here with
						// code 3; reportConnectFailure skips the listener when none is set.
						reportConnectFailure(3);
						deviceInfoHelper.stopSearch();
						return;
					}
					if (connectionListener != null) {
						if (DeviceNameFilter.isIgnoredDevice(deviceInfo.getName())) {
							reportConnectFailure(3);
						} else if (PreferDeviceHelper.this.deviceInfo == null) {
							connectionListener.onDeviceFound(deviceInfo);
						}
					}
					deviceInfoHelper.stopSearch();
				}
			}
		});
		// No timeout is set, so this search waits the default 12 seconds.
		deviceInfoHelper.startSearch();
	}
}
