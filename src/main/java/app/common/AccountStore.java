/*
 * Keeps the signed-in account's tokens and serialized user info in BuildVariant storage, and
 * clears WebView cookies. Each value is written with putString and read with getString, using one
 * label per value together with TAG. Each setter and clearer uses the same label as its matching
 * getter. Clearing writes an empty string rather than removing the entry. getUserInfo turns the
 * stored string into a UserInfo, so it relies on setUserInfo having been given text that
 * constructor can parse.
 */
package app.common;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.teltetix.iezvu.BuildVariant;
import com.teltetix.iezvu.url.event.ezchannel.EZChannelLogin;

import user.info.UserInfo;

public class AccountStore {
    public static final String TAG = AccountStore.class.toString();
    /**
     * Empties the token held by the login helper by saving an empty string through its saveToken.
     */
    public static void clearMobileToken(Context context) {
        EZChannelLogin.saveToken(context, "");
    }

    public static final String getMobileToken(Context context) {
        return BuildVariant.getString(context, "mobile token", TAG);
    }

    public static void setMobileToken(Context context, String token) {
        BuildVariant.putString(context, token, "mobile token", TAG);
    }

    public static void clearUgcToken(Context context) {
        BuildVariant.putString(context,
                "",
                "ugc token",
                TAG
        );
    }

    public static void setUgcToken(Context context, String token) {
        BuildVariant.putString(context,
                token,
                "ugc token",
                TAG
        );
    }

    public static final String getUgcToken(Context context) {
        return BuildVariant.getString(context, "ugc token", TAG);
    }

    public static void clearUserInfo(Context context) {
        BuildVariant.putString(context,
                "",
                "user info",
                TAG
        );

    }

    public static void setUserInfo(Context context, String s) {
        BuildVariant.putString(context,
                s,
                "user info",
                TAG
        );
    }

    /**
     * Returns null when the stored text is empty, so callers must check for null. Non-empty but
     * malformed text still yields a UserInfo, with empty fields.
     */
    public static UserInfo getUserInfo(Context context) {
        final String s = BuildVariant.getString(context, "user info", TAG);

        UserInfo info = null;
        if (!s.isEmpty()) {
            info = new UserInfo(s);
        }

        return info;
    }

    public static void setSsoToken(Context context, String token) {
        BuildVariant.putString(context,
                token,
                "sso token",
                TAG
        );
    }

    public static void clearSsoToken(Context context) {
        setSsoToken(context, "");
    }

    public static void clearCookies(Context ctx) {
        // From API 22, cookies are removed with no completion callback, and flush then persists
        // the removal.
        if (Build.VERSION.SDK_INT >= 22) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            // for compatibility
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(ctx);
            // On older versions, sync must be running around the removal calls, and the final
            // sync() writes the emptied cookie store out.
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }
}
