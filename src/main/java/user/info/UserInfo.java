/*
 * Parses a JSON string into username and last-image fields. Malformed JSON is logged and leaves
 * both fields as empty strings instead of throwing.
 */
package user.info;

import app.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final String username;
    private final String lastImage;

    public UserInfo(String s) {
        JSONObject json = null;

        try {
            json = new JSONObject(s);
        } catch (JSONException e) {
            Logger.log("UserInfo", "invalid json object");
            e.printStackTrace();
            json = new JSONObject();
        }

        // optString prevent throwing the exception
        this.username = json.optString("username", "");
        json.optString("last_social", "");
        // A missing key also gives an empty string.
        this.lastImage = json.optString("last_image", "");
    }

    public String getLastImage() {
        return lastImage;
    }

    public String getUsername() {
        return username;
    }
}
