package com.teltetix.ezdisplay.firmware;

/**
 * Class for firmware over the air update.
 */
public class OtaInfo {

    /**
     * Never assigned here; left unset, both file names are null.
     */
    private String ota_conf_file;
    private String ota_fw_file;
    private boolean ota_enforce;


    /**
     * Get configuration file of new firmware.
     * @return the configuration file.
     */
    public String getOTAConf() {
        return ota_conf_file;
    }

    /**
     * Get new firmware file.
     * @return the new firmware file.
     */
    public String getOTAFwFile() {
        return ota_fw_file;
    }

    /**
     * Defaults to false when ota_enforce was never set.
     */
    public boolean isForceOTA() {
        return ota_enforce;
    }
}
