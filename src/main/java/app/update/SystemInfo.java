/*
 * Read-only holder of device system details. The class never assigns its fields, so they keep
 * their defaults, null or 0, unless populated externally.
 */
package app.update;

public class SystemInfo {
    private int version;
    private String  mac_address, softap_ssid, vendor, firmware_version;

    public String getSoftap_ssid() {
        return softap_ssid;
    }

    public int getVersion() {
        return version;
    }

    public String getVendor() {
        return vendor;
    }

    public String getFirmware_version() {
        return firmware_version;
    }

    public String getMac_address() {
        return mac_address;
    }
}
