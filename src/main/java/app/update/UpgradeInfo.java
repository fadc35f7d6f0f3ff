/*
 * Read-only holder of upgrade details, including a nested OtaInfo. No field is assigned here, so
 * values stay null or false unless populated externally.
 */
package app.update;

import java.util.ArrayList;

public class UpgradeInfo {
    private boolean upgrade;
    private String  date;
    private OtaInfo ota_info;
    private String  latest_version;
    private ArrayList<String> last;

    public String getDate() {
        return date;
    }

    /**
     * Returns the stored list itself as a raw ArrayList, so a caller's changes affect this object.
     */
    public ArrayList getLast() {
        return last;
    }

    public String getLatest_version() {
        return latest_version;
    }

    public OtaInfo getOTAInfo() {
        return ota_info;
    }

    public boolean getUpgrade() {
        return upgrade;
    }
}
