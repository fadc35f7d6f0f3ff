/*
 * Receives a connect result off the UI thread, posts the follow-up to the fragment's main-looper
 * handler, then wakes the waiting connect thread.
 */
package app.ipcam;

import ipcamdevice.CamDevice;
import discovery.DeviceConnectTask;

class ConnectResultListener implements DeviceConnectTask.ConnectCallback {
    final IpCamSearchFragment fragment;
    /**
     * True when the attempt used typed credentials; it decides which failure dialog follows.
     */
    final boolean unlocking;

    ConnectResultListener(IpCamSearchFragment fragment, boolean unlocking) {
        this.fragment = fragment;
        this.unlocking = unlocking;
    }

    //called in non UI thread
    @Override
    public void onConnectResult(final boolean ok, final CamDevice device, String msg) {
        fragment.handler.post(new ConnectResultRunnable(this, ok, device));
        synchronized (fragment.lock) {
            fragment.lock.notifyAll();
        }

    }
}
