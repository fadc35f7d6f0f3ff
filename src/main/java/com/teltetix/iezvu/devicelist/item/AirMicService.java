package com.teltetix.iezvu.devicelist.item;

import org.json.JSONObject;

/**
 * A list row whose icon the receiver's discovery JSON can name: the device list hands it the
 * product's "discovery_icon" object, and the row answers with the icon's path or, when the JSON
 * has none for it, with its own icon resource.
 */
public interface AirMicService {
    interface Callback {
        void onSuccess(String iconUrl);

        void onError(int iconResId);
    }

    void setCallback(Callback callback);

    void onResponse(JSONObject json);
}
