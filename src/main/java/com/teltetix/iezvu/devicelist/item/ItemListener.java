/*
 * Contract for items that read a JSON object and report back either a resolved string or an icon
 * resource.
 */
package com.teltetix.iezvu.devicelist.item;

import org.json.JSONObject;

public interface ItemListener {
    void setListener(ItemResultCallback listener);
    void handleJson(JSONObject jsonObject);

    interface ItemResultCallback {
        void onIconResolved(int iconResId);
        void onValueResolved(String typeValue);
    }
}
