/*
 * Runs on the main looper and chooses the next dialog from one connect outcome.
 */
package app.ipcam;

import ipcamdevice.CamDevice;

class ConnectResultRunnable implements Runnable {
    final ConnectResultListener listener;
    final boolean success;
    final CamDevice device;

    ConnectResultRunnable(ConnectResultListener connectResultListener, boolean success, CamDevice device) {
        this.listener = connectResultListener;
        this.success = success;
        this.device = device;
    }

    @Override
    public void run() {

        // A failed first attempt asks for credentials, while a failed attempt with credentials
        // reports a wrong password. Success goes on to naming the device.
        if (!success) {
            if (!listener.unlocking)  {
                listener.fragment.showUnlockDialog(device);
            } else {
                listener.fragment.showIncorrectPasswordDialog(device);
            }
        } else {
            listener.fragment.showEditNameDialog(device);
        }
    }
}
