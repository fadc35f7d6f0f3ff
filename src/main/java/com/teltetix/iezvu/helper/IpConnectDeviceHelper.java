/*
 * Connects to a device by IP address instead of by network name. Both getSsid and getBroadcastName
 * return empty, so search in the base class goes straight to onWifiConnected, which listens for
 * that empty broadcast name with the default timeout. connectToIp turns Wi-Fi on if needed and
 * asks the finder for the given address, with a 3-second timeout. Either path passes the first
 * matching device to the listener.
 */
package com.teltetix.iezvu.helper;

import android.content.Context;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.imp.airplay.AirPlayDeviceInfo;
import com.teltetix.iezvu.BuildVariant;

import app.common.DeviceNameFilter;

public class IpConnectDeviceHelper extends DeviceHelper {
	/**
	 * Set by connectToIp and used as both the search name and the expected host.
	 */
	private String ipAddress = "";
	
	public IpConnectDeviceHelper(Context context) {
		super(context);
	}

	@Override
	public String getSsid() {
		return "";
	}

	@Override
	public String getBroadcastName() {
		return "";
	}

	private void connectByIp() {
		final GetDeviceInfoHelper deviceInfoHelper = new GetDeviceInfoHelper(context);
		deviceInfoHelper.setExpectedHost(ipAddress);
		deviceInfoHelper.setTimeoutMillis(3000);
		deviceInfoHelper.setCallback(new GetDeviceInfoHelper.SearchCallback() {
			@Override
			public void onDeviceFound(DeviceInfo deviceInfo) {
				// Locks on the helper so found callbacks report one at a time. Ignored names fail
				// with code 3; otherwise the device goes to the listener only while this helper's
				// deviceInfo is null.
				synchronized (IpConnectDeviceHelper.this) {
					if (connectionListener != null) {
						if (DeviceNameFilter.isIgnoredDevice(deviceInfo.getName())) {
							reportConnectFailure(3);
						} else if (IpConnectDeviceHelper.this.deviceInfo == null) {
							connectionListener.onDeviceFound(deviceInfo);
						}
					}
					deviceInfoHelper.stopSearch();
				}
			}

			@Override
			public void onTimeout() {
				// A timeout on this path reports code 3, unlike code 0 in the broadcast search
				// below.
				deviceInfoHelper.stopSearch();
				if (connectionListener != null) {
					reportConnectFailure(3);
				}
			}
		});
		deviceInfoHelper.startSearchByName(ipAddress);
	}
	
	/**
	 * True only when the info is an AirPlayDeviceInfo whose rmodel parameter equals the fixed
	 * model string; such devices are left out of broadcast searches.
	 */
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
		final GetDeviceInfoHelper deviceInfoHelper = new GetDeviceInfoHelper(context);
		deviceInfoHelper.setExpectedName(broadcastName);
		deviceInfoHelper.setFilter(new GetDeviceInfoHelper.DeviceFilter() {
			@Override
			public boolean accept(DeviceInfo deviceInfo) {
				// Keeps a device unless the model check or the variant exclusion rule rejects it.
				return !(isEzAir1Device(deviceInfo) || BuildVariant.isExcludedFromSearch(deviceInfo));
			}
		});
		deviceInfoHelper.setCallback(new GetDeviceInfoHelper.SearchCallback() {
			@Override
			public void onDeviceFound(DeviceInfo deviceInfo) {
				synchronized (IpConnectDeviceHelper.this) {
					if (connectionListener != null) {
						if (DeviceNameFilter.isIgnoredDevice(deviceInfo.getName())) {
							reportConnectFailure(3);
						} else if (IpConnectDeviceHelper.this.deviceInfo == null) {
							connectionListener.onDeviceFound(deviceInfo);
						}
					}
					deviceInfoHelper.stopSearch();
				}
			}

			@Override
			public void onTimeout() {
				if (connectionListener != null) {
					// A timeout here reports code 0.
					reportConnectFailure(0);
				}
				deviceInfoHelper.stopSearch();
			}
		});

		deviceInfoHelper.startSearch();
	}
	
	public void connectToIp(String ip) {
		this.ipAddress = ip;

		// An empty address fails at once with code 3, before Wi-Fi is touched.
		if (ipAddress.isEmpty()) {
			reportConnectFailure(3);
			return;
		}

		if (!wifiManager.isWifiEnabled()) {
			// Wi-Fi is only asked to turn on; the search starts right away without waiting for it.
			wifiManager.setWifiEnabled(true);
		}
		connectByIp();
	}
}
