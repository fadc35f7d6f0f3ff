package ipcamlistener;

import ipcamdevice.CamDevice;

/** The IP-camera screens' events: search asked for, a saved camera picked, a camera added. */
public interface IPCamListener {
    void onSearchClicked();

    void onDeviceSelected(CamDevice device);

    void addDevice(String alias, CamDevice device);
}
