/*
 * Runs the channel service's sign-in inside a WebView and captures the resulting token. The
 * constructor builds and configures the WebView with JavaScript, DOM storage and cookies, and
 * installs a client that watches for navigation to the app's ezchannel scheme. login loads a page
 * whose redirect target is that scheme. When the service redirects there, the client stores the
 * token from the query string and tells the callback, or reports failure on the error form. The
 * token is kept in preferences through BuildVariant under a fixed key, and getToken reads it back;
 * logout uses it before clearing it.
 */
package com.teltetix.iezvu.url.event.ezchannel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltetix.iezvu.BuildVariant;

public class EZChannelLogin {
    /**
     * Passed to the BuildVariant preference calls alongside the key, so getToken and saveToken
     * must keep using the same value.
     */
    public final static String TAG = EZChannelLogin.class.toString();
    private EZChannelLoginWebview webView;
    private Context context;
    private LoginCallback callback;

    public interface LoginCallback {
        void onLoginSuccess(String token);
        void onLoginFailed();
    }

    public static final String getToken(Context context) {
        return BuildVariant.getPreferenceString(context, "com.teltetix.iezvu.url.event.ezchannel.token.key", TAG);
    }

    public EZChannelLogin(Context context, LoginCallback callback) {
        this.context = context;
        // The WebView is built before the callback is set, but no page loads until login or
        // logout, so no callback can be missed.
        initWebView();
        setCallback(callback);
    }

    @SuppressLint("NewApi")
    private void initWebView() {
        try {
            // An instance must be created before the getInstance().sync() call below.
            CookieSyncManager.createInstance(context);

            if (webView == null) {
                webView = new EZChannelLoginWebview(context);
            }
            webView.setWebViewClient(new LoginWebViewClient());

            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setBlockNetworkLoads(false);
            webSettings.setSupportZoom(true);
            // The WebView's default agent plus a suffix is saved before the next statement
            // replaces it with a fixed string, so the order of these two statements decides which
            // agent gets stored.
            setUserAgent(webSettings.getUserAgentString() + "/ezcast");
            webSettings
                    .setUserAgentString("Mozilla/5.0 (Linux; U; Android 5.0; Ezcast Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Mobile Safari/537.36"
                            + "/ezcast");

            // Setup cookies

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);

            // Accept third-party cookies on API 21 and later
            if (Build.VERSION.SDK_INT >= 21) {
                // Third-party cookies are off by default from API 21, so the sign-in pages need
                // this for cross-site cookies.
                cookieManager.setAcceptThirdPartyCookies(webView, true);
            }

            // Sync the cookies
            CookieSyncManager.getInstance().sync();
        } catch (Exception e) {
            // Any Exception or Error during setup is logged and swallowed, so the constructor
            // still returns normally.
            Log.e("EZChannelLodin", "Init WebView exception " + Log.getStackTraceString(e));
        } catch (Error e) {
            Log.e("EZChannelLodin", "Init WebView error " + Log.getStackTraceString(e));
        }
    }

    public static void saveToken(Context context, String token) {
        BuildVariant.putPreferenceString(context, token, "com.teltetix.iezvu.url.event.ezchannel.token.key", TAG);
    }
    private void setUserAgent(String userAgent) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        editor = prefs.edit();

        editor.putString(
                "com.teltetix.ezdisplay.webview.user_agent",
                userAgent);
        // commit() writes synchronously on the calling thread.
        editor.commit();
    }

    private void setCallback(LoginCallback callback) {
        this.callback = callback;
    }

    public EZChannelLoginWebview getWebView() {
        return webView;
    }

    public void login() {
        webView.loadLoginPage();
    }

    public void logout() {
        // The token is read before saveToken clears it, so the logout URL carries the current
        // token; afterwards the stored value is an empty string.
        final String url = "https://channel.vendor.example/ez/auth/logout?token=" + getToken(this.context);
        webView.loadUrl(url);
        saveToken(context, "");
    }

    private class LoginWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true for either ezchannel URL keeps the WebView from trying to load it;
            // any other URL returns false and loads normally.
            if(url.startsWith("ezchannel://app.vendor.example/login?token=")) {
                Uri uri = Uri.parse(url);
                // getQueryParameter returns the decoded value, which is what gets stored and
                // passed on.
                String token = uri.getQueryParameter("token");
                saveToken(context, token);
                if(callback != null) {
                    callback.onLoginSuccess(token);
                }
                return true;
            } else if(url.startsWith("ezchannel://app.vendor.example/login?error=login")) {
                Log.e("EZChannelLodin", "Auth failed");
                if(callback != null) {
                    callback.onLoginFailed();
                }
                return true;
            }
            return false;
        }
    }

    public class EZChannelLoginWebview extends WebView {

        public EZChannelLoginWebview(Context context) {
            super(context);
        }

        public void loadLoginPage() {
            // The encoded redirect parameter decodes to the same ezchannel login address that
            // LoginWebViewClient intercepts.
            this.loadUrl("https://channel.vendor.example/ez/auth/login/redirect?login_redirect_url=ezchannel%3A%2F%2Fapp.vendor.example%2Flogin&os=android");
        }
    }
}
