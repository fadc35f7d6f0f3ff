package ipcammodel;

import ipcamdevice.CamDevice;

/** A saved camera: the name the user gave it and the camera itself. */
public class CamItem {
    private String alias;
    private final CamDevice device;

    public CamItem(String alias, CamDevice device) {
        this.alias = alias;
        this.device = device;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public CamDevice getDevice() {
        return device;
    }
}
