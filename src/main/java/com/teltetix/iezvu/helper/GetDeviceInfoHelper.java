/*
 * Turns the shared device finder into a single search with a timeout. The constructor registers
 * this object as a finder listener. startSearch or startSearchByName begins discovery and arms a
 * main-thread timer. The first added device that matches the expected name, its ssid parameter,
 * the expected host or a build-variant rule ends the search and goes to the callback. Timeout or
 * stopSearch stops and detaches the finder and drops the reference, so each instance is built for
 * one search. Setters should be called before starting, since matching reads them as each device
 * arrives.
 */
package com.teltetix.iezvu.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.teltetix.androidkit.ezcast.DeviceFinder;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.ezdisplay.helper.NotificationHelper;
import com.teltetix.iezvu.BuildVariant;

import app.common.DebugHistory;
import com.teltetix.iezvu.debug.DebugInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class GetDeviceInfoHelper implements DeviceFinder.Listener {

	public interface SearchCallback {
		void onTimeout();
		void onDeviceFound(DeviceInfo deviceInfo);
	}

	public interface DeviceFilter {
		boolean accept(DeviceInfo deviceInfo);
	}
	
	private final Context context;
	private DeviceFinder deviceFinder;
	/**
	 * Uses the main looper, so the timeout callback runs on the UI thread.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private TimeoutTask timeoutTask;
	private SearchCallback callback;
	private DeviceFilter filter;
	private String expectedName = "";
	private String expectedHost = "";
	/**
	 * By default, onTimeout fires after 12 seconds.
	 */
	private int timeoutMillis = 12000;
	private String logTag = "";
	
	public GetDeviceInfoHelper(Context context) {
		this.context = context;
		deviceFinder = EzCastSdk.getSharedSdk().getDeviceFinder();
		deviceFinder.addListener(this);
	}
	
	/**
	 * The null check lets timeout, stopSearch and the callbacks all call this repeatedly without
	 * stopping the finder twice.
	 */
	private void cleanup() {
		cancelTimeout();
		if (deviceFinder != null) {
			deviceFinder.stop();
			deviceFinder.removeListener(this);
			deviceFinder = null;
		}
	}
	
	private void cancelTimeout() {
		handler.removeCallbacks(timeoutTask);
	}
	
	private void startTimeout() {
		timeoutTask = new TimeoutTask();
		logEvent("timeout Runnable start");
		handler.postDelayed(timeoutTask, timeoutMillis);
	}
	
	private class TimeoutTask implements Runnable {
		@Override
		public void run() {
			// Cleanup runs before the callback, so the finder is already stopped when onTimeout
			// runs, and a second stopSearch from the callback does nothing.
			cleanup();
			if (callback != null) {
				callback.onTimeout();
			}
			logEvent("timeout executed");
		}
	}
	
	public void setLogTag(String tag) {
		logTag = tag;
	}
	
	public void setExpectedHost(String expectedHost) {
		this.expectedHost = expectedHost;
	}

	public void setFilter(DeviceFilter filter) {
		this.filter = filter;
	}
	
	public void setCallback(SearchCallback callback) {
		this.callback = callback;
	}

	public void setExpectedName(String expectedName) {
		this.expectedName = expectedName;
	}
	
	public void setTimeoutMillis(int timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}
	
	public void startSearch() {
		deviceFinder.search();
		startTimeout();
	}
	
	public void startSearchByName(String name) {
		deviceFinder.search(name);
		startTimeout();
	}

	public void stopSearch() {
		cleanup();
	}

	protected void logEvent(String event) {
		// Logging stays off until a tag has been set.
		if (logTag.equals("")) {
			return;
		}
		String now = new SimpleDateFormat("h:mm:ss a").format(Calendar.getInstance().getTime());
		DebugInfo data = new DebugInfo("AutoConnectLog" + logTag, event + " " + now);
		DebugHistory.saveAndShow(context, data, NotificationHelper.NotificationId.NOTIFICATION_AUTO_CONNECT);
	}

	@Override
	public void onDeviceAdded(DeviceFinder deviceFinder, DeviceInfo deviceInfo) {
		// When a filter is set, rejected devices are ignored, and a wired device is taken at once
		// if no name is expected.
		if (filter != null) {
			if (!filter.accept(deviceInfo)) {
				return;
			}
			String type = deviceInfo.getParameter("type");
			if (expectedName.isEmpty() && (type != null) && type.equals("wire")) {
				stopSearch();
				callback.onDeviceFound(deviceInfo);
				return;
			}
		}
		// find by name
		String deviceName = deviceInfo.getName();
		String ssid = deviceInfo.getParameter("ssid");
		if (expectedName.equals(deviceName) ||
				((ssid != null) && !ssid.isEmpty() && expectedName.equals(ssid)) ||
				BuildVariant.isAlwaysMatched(deviceInfo) ||
			deviceInfo.getIpAddress().getHostAddress().equals(expectedHost)) {
			// The search stops before the callback, so no later device is reported after the first
			// match.
			stopSearch();
			callback.onDeviceFound(deviceInfo);
		}
	}

	@Override
	public void onDeviceRemoved(DeviceFinder deviceFinder, DeviceInfo deviceInfo) {

	}
}
