/*
 * Keeps per-device usage statistics as JSON strings through AppUtils, one object for launch counts
 * and one for total time. Each object maps a service name to its number and is stored under a
 * fixed key together with the device address. Each update reads the stored string, changes one
 * entry and writes the whole object back. The location listener hook does nothing.
 */
package com.teltetix.iezvu.notification;

import android.content.Context;
import android.location.LocationListener;

import com.teltetix.androidrx.app.LocationHelper;
import com.teltetix.iezvu.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceUsageTracker implements LocationHelper.LocationListenerSetter {

    public final static void incrementUsageCount(Context con, String deviceAddress, String serviceName) {
        String jsonStrUsedCount = AppUtils.getString(con, "teltetix,iezvu.serviceUsedCountKey", deviceAddress);
        JSONObject jsonObjUsedCount;

        try {
            // An empty stored string starts a fresh object; a malformed one throws and the outer
            // catch skips the update.
            if(!jsonStrUsedCount.isEmpty())
                jsonObjUsedCount = new JSONObject(jsonStrUsedCount);
            else
                jsonObjUsedCount = new JSONObject();

            int count = 0;
            try {
                // A missing entry throws JSONException, leaving count at 0, so the first call
                // stores 1.
                count = jsonObjUsedCount.getInt(serviceName);
            } catch (JSONException e) {
                // Not exist before.
            }
            // Pre-increment stores the new value, for example a stored 2 becomes 3.
            jsonObjUsedCount.put(serviceName, ++count);
            AppUtils.putString(con, jsonObjUsedCount.toString(),
                    "teltetix,iezvu.serviceUsedCountKey", deviceAddress);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

    }

    public final static void addUsageTime(Context con, String deviceAddress, String serviceName, Long timeLong) {
        String jsonStrTimeUsed = AppUtils.getString(con, "teltetix,iezvu.serviceUsedTimeKey", deviceAddress);
        JSONObject jsonObjTimeUsed;
        try {
            if(!jsonStrTimeUsed.isEmpty())
                jsonObjTimeUsed = new JSONObject(jsonStrTimeUsed);
            else
                jsonObjTimeUsed = new JSONObject();

            try {
                // Adds the stored total to the new amount, for example 500 stored plus 120 passed
                // gives 620; an absent entry keeps just the passed amount.
                timeLong += jsonObjTimeUsed.getLong(serviceName);
            } catch (JSONException e) {
                // Not exist before
            }
            // The whole object is rewritten, so every other service's total is kept.
            jsonObjTimeUsed.put(serviceName, timeLong);
            AppUtils.putString(con, jsonObjTimeUsed.toString(),
                    "teltetix,iezvu.serviceUsedTimeKey", deviceAddress);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setLocationListener(LocationListener paramLocation) {

    }
}
