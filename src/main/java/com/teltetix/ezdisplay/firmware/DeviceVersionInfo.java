/*
 * Read-only holder of a device's version number, vendor, MAC address, soft-AP SSID and firmware
 * version. No code here assigns the fields, so getters return null or 0 until they are filled from
 * outside.
 */
package com.teltetix.ezdisplay.firmware;

public class DeviceVersionInfo {
    private int version;
    private String vendor;
    private String mac_address;
    private String softap_ssid;
    private String firmware_version;

    public int getVersion() {
        return version;
    }

    public String getVendor() {
        return vendor;
    }

    public String getMac_address() {
        return mac_address;
    }

    public String getSoftap_ssid() {
        return softap_ssid;
    }

    public String getFirmware_version() {
        return firmware_version;
    }
}
