/*
 * Parses a user JSON string into username, last social and last image values. Any missing key, or
 * a whole string that fails to parse, leaves that value as an empty string, not null.
 */
package com.teltetix.ezdisplay.user;

import app.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final String username;
    private final String lastSocial;
    private final String lastImage;

    public UserInfo(String json) {
        JSONObject jObj = null;
        try {
            jObj = new JSONObject(json);
        } catch (JSONException e) {
            Logger.d("UserInfo", "invalid json object");
            e.printStackTrace();
            jObj = new JSONObject();
        }
        username = jObj.optString("username", "");
        lastSocial = jObj.optString("last_social", "");
        lastImage =jObj.optString("last_image", "");

    }

    public String getUsername() {
        return username;
    }

    public String getLastImage() {
        return lastImage;
    }
}
