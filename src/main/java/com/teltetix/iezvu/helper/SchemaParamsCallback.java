/*
 * Turns the OTA config JSON from HostControlGateway into query parameters on the advert URL,
 * fetches that URL, and passes the reply to SchemaResponseCallback, which reads this object's
 * context and info.
 */
package com.teltetix.iezvu.helper;

import android.content.Context;
import android.os.AsyncTask;

import app.analytics.DongleTracker;
import app.common.EzCastUrls;
import app.control.HttpTask;

import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.androidkit.ezcast.imp.ezdisplay.PigeonDeviceInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class SchemaParamsCallback implements HostControlGateway.OtaConfigListener {
    final Context context;
    final DeviceInfo info;
    /**
     * The serial number passed in by sendToCurrentDevice and used to build the advert URL.
     */
    final String param;
    SchemaParamsCallback(Context context, DeviceInfo info, String param)
    {
        this.context = context;
        this.info = info;
        this.param = param;
    }

    @Override
    public void onOtaConfig(String config) {
        String url;
        Iterator<String> iterator;

        try {
            HttpTask httpTask = new HttpTask();
            url = EzCastUrls.getAdverUrl(this.context, this.info, this.param);

            JSONObject jObj = new JSONObject(config);
            iterator =  jObj.keys();

            if (info instanceof PigeonDeviceInfo) {
                String vendor = jObj.optString("vendor", "none");
                DongleTracker.uploadRecord(info.getName(), info.getParameter("deviceid"),
                        info.getParameter("srcvers"), vendor);
            }

            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = jObj.getString(key);
                if (value != null)
                    url += "&" + key + "=" + URLEncoder.encode(value, "utf-8");
            }

            httpTask.setCallback(new SchemaResponseCallback(this));

            httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
