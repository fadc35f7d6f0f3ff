/*
 * Read-only holder of OTA fields; nothing here assigns them, so they stay null or false unless
 * filled from outside.
 */
package app.update;

public class OtaInfo {
    private String ota_conf_file, ota_fw_file;
    private boolean ota_enforce;

    public String getOTAConf() {
        return ota_conf_file;
    }

    public String getOTAFwFile() {
        return ota_fw_file;
    }

    public boolean isForceOTA() {
        return ota_enforce;
    }
}
