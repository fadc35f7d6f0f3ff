/*
 * Read-only result of an update check: date, upgrade flag, a list of strings, latest version and
 * OTA details. Nothing here sets the fields; getLast returns the list untyped.
 */
package com.teltetix.ezdisplay.firmware;

import java.util.ArrayList;

public class UpdateInfo {
    private String date;
    private boolean upgrade;
    private ArrayList<String> last;
    private String latest_version;
    private OtaInfo ota_info;

    public String getDate() {
        return date;
    }

    public boolean getUpgrade() {
        return upgrade;
    }

    public ArrayList getLast() {
        return last;
    }

    public String getLatest_version() {
        return latest_version;
    }

    public OtaInfo getOTAInfo() {
        return ota_info;
    }
}
