/*
 * Serves as a base fragment that registers itself with the session's remote channel from onCreate
 * to onDestroy, with empty callbacks that subclasses override as needed.
 */
package com.teltetix.iezvu;

import android.app.Fragment;
import android.os.Bundle;

import app.control.MediaPlayerManager;

public abstract class EzCastPageFragment extends Fragment implements RemoteDevice.RemoteDeviceListener{

	/**
	 * Looked up afresh on each call rather than cached, so registration and removal each use the
	 * session's channel at that moment.
	 */
	public RemoteDevice getDisplayController() {
		return MediaPlayerManager.getInstance().getSession().getRemoteChannel();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no channel at create time, no listener is added and the callbacks never fire.
		if (getDisplayController()!= null) {
			getDisplayController().addListener(EzCastPageFragment.this);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (getDisplayController() != null) {
			getDisplayController().removeListener(this);
		}
	}

	@Override
	public void onFunctionStatusChanged(RemoteDevice controller, RemoteDevice.DeviceFunction function, RemoteDevice.DeviceStatus event) {

	}

	@Override
	public void onFunctionChanged(RemoteDevice controller, RemoteDevice.DeviceFunction function) {

	}

	@Override
	public void onError(RemoteDevice controller, Exception exception) {

	}

	@Override
	public void onConnected(RemoteDevice controller) {

	}

	@Override
	public void onDisconnected(RemoteDevice controller) {

	}
}
