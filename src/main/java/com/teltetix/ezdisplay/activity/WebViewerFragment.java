/*
 * Hosts a WebView that browses pages and links them to native features. In onCreateView a local
 * HTTP relay server starts, the URL bar and WebView are set up, and named JsBridge handlers are
 * registered; page scripts call these handlers to get device and app info, play media or
 * playlists, share links, load ads, store key/values and start sign-in flows. Each sign-in request
 * keeps its pending reply in the one shared jsResponse field, which onActivityResult,
 * handleAppAuthResult or an EventBus subscriber answers later. Mirroring on/off is kept per
 * category in default SharedPreferences and drives startDisplay/stopDisplay from onStart, onStop
 * and the menu. Capability queries go to an optional Capabilities delegate and fall back to fixed
 * defaults when it is unset.
 */
package com.teltetix.ezdisplay.activity;

import app.auth.AppStorage;
import com.teltetix.ezdisplay.helper.WeChatAuthHelper;
import app.ads.AdInfo;
import app.common.AccountStore;
import app.common.DevicePrefs;
import app.common.EzCastUrls;
import app.control.HttpTask;
import app.control.MediaPlayerManager;
import app.host.Capabilities;
import app.host.Connectable;
import host.WebViewerHost;
import com.teltetix.iezvu.callback.ActivityCallback;
import app.service.EzChannelService;
import app.service.AllowanceCheck;
import app.analytics.Analytics;
import app.service2.ServiceBitmask;
import app.util2.StreamingStandby;
import app.mirror2.ApiManager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;

import com.teltetix.androidaiurjsproxy.http.HttpRelayServer;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.helper.AdsHelper;
import com.teltetix.ezdisplay.utils.AppUtils;
import com.teltetix.ezdisplay.view.SketchView;
import com.teltetix.iezvu.BuildVariant;
import com.teltetix.iezvu.activity.AppAuthActivity;
import com.teltetix.iezvu.demo.DemoDeviceInfo;
import com.teltetix.iezvu.helper.HostControlGateway;
import com.teltetix.iezvu.url.event.ezchannel.EZChannelLogin;
import com.android.browser.UrlUtils;
import com.facebook.AccessToken;
import com.facebook.FaceBookHelper;
import com.facebook.login.LoginResult;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import app.js.JavaScriptHelper;

import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import app.util.AppInfo;
import app.util2.AppRestarter;
import app.util.Logger;

import com.teltetix.iezvu.config.FeatureFlags;

import app.event.FacebookLoginEvent;
import com.teltetix.androidaiurjsproxy.bridge.JsBridge;
import com.teltetix.androidaiurjsproxy.bridge.JsBridgeManager;
import app.event.AuthResultEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewerFragment extends SketchFragment implements Capabilities, WifiDisplayFragment.DisplayCondition, Connectable {

    private static final String LOG_CATEGORY = "WebviewerFragment";

    /**
     * Set by injectVideoDetector from jsHelper.selectScript and read by the getAppInfo handler to
     * report aiurVersion; it stays null until the detector has been injected while a relay server
     * exists.
     */
    private String protocolScript = null;
    private ActionBar actionBar;
    private View toolbarShadow;
    /**
     * Read from the "ezboardinfo" argument only when setupWebView loads a fresh page; when
     * non-null it is appended to the start URL, a role listener is registered, the WebView uses a
     * software layer on wireless links, and onStart hosts through HostControlGateway.
     */
    String ezboardInfo;
    /**
     * Pending upload callback for the older openFileChooser overloads, answered under request code
     * 1 in onActivityResult and cleared once used.
     */
    private ValueCallback<Uri> fileUploadCallback;
    /**
     * Pending callback from onShowFileChooser, answered under request code 100 in onActivityResult
     * and then set back to null.
     */
    public ValueCallback<Uri[]> fileChooserCallback;
    /**
     * Reply handle for the most recent auth-related bridge call; each of the Google, WeChat,
     * Facebook, login, logout and connect-to-service handlers overwrites it, so only the latest
     * page request gets the later answer. It is null until one of those handlers has run.
     */
    private JsBridge.JsEventResponse jsResponse;
    private BottomNavigationView bottomNavigation;
    WebViewerHost webViewerHost;
    /**
     * One chrome client instance is installed in setupWebView and detached again in onDestroyView.
     */
    private final WebChromeClient chromeClient = new CustomWebClient();
    /**
     * When true, the reload menu item stops the current load instead of reloading the page.
     */
    boolean pageLoading = false;
    boolean mediaRequested = false;
    /**
     * Filled in onCreate from the connected device's supportsHttpStreaming answer.
     */
    boolean httpStreamingSupported = true;

    /**
     * Extended Web Client.
     */
    public class CustomWebClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Returning true marks the message as handled, so only this debug log records it.
            if (cm != null)
                Logger.debug(LOG_CATEGORY, " **Console [" + cm.sourceId() + "] (" + cm.lineNumber() + ") [" + cm.message() + "]");
            return true;
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // The dialog cannot be cancelled, so the only way out is OK, which calls
            // result.confirm(); the script waiting on alert() resumes only then. Returning true
            // tells the WebView the app shows the alert itself.
            new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            }).setCancelable(false).create().show();
            return true;
        }

        @Override
        public boolean onJsTimeout() {
            Logger.debug(LOG_CATEGORY, "onJsTimeout");
            // Returning false lets the long-running script keep running instead of interrupting
            // it.
            return false;
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Progress runs from 0 to 100; at 100 the bar is only hidden, and the next value below
            // 100 shows it again with that value.
            if (progress == 100) {
                progressBar.setVisibility(View.INVISIBLE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
                progressBar.invalidate();
            }
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            // A null icon is ignored, so the previous page's favicon stays visible.
            if (icon != null) {
                faviconView.setImageBitmap(icon);
            }
        }

        @TargetApi(21)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // make sure there is no existing message
            if (fileChooserCallback != null) {
                // An earlier pending request is answered with null before the new one replaces it,
                // so that request ends as cancelled instead of waiting forever.
                fileChooserCallback.onReceiveValue(null);
                fileChooserCallback = null;
            }
            fileChooserCallback = filePathCallback;
            // The intent is built from the page's accept types; request code 100 is matched in
            // onActivityResult only on Lollipop and later.
            Intent intent = fileChooserParams.createIntent();
            try {
                startActivityForResult(intent, 100);
            } catch (ActivityNotFoundException e) {
                // When no activity can pick files, the callback is dropped and false tells the
                // WebView this client will not invoke it.
                fileChooserCallback = null;
                Toast.makeText(getActivity(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        }

        protected void openFileChooser(ValueCallback uploadMessage, String acceptType) {
            fileUploadCallback = uploadMessage;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "File Browser"), 1);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            fileUploadCallback = uploadMsg;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "File Browser"), 1);
        }

        protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
            fileUploadCallback = uploadMsg;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "File Chooser"), 1);
        }
    }

    private void reloadPage() {
        // Called from the reload menu item when pageLoading is false; a null WebView, as before
        // setup, makes it do nothing.
        if (webView != null) {
            webView.reload();
        }
    }

    private void startMirroring() {
        // Without a gateway instance neither hosting nor display starts; onStart uses this path
        // for EZBoard pages on a wireless link.
        HostControlGateway gateway = HostControlGateway.getInstance();
        if (gateway != null) {
            gateway.startHosting();
            startDisplay();
        }
    }

    /**
     * Writes the given agent string under a fixed key in default preferences with a synchronous
     * commit; setupWebView passes the WebView's built-in agent plus "/ezcast" before replacing the
     * agent the WebView itself sends.
     */
    private void setUserAgent(String userAgent) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        pref.edit();
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("com.teltetix.ezdisplay.user_agent", userAgent);
        editor.commit();
    }

    /**
     * Only the "web", "cloud_video" and "ezchannel" categories are stored, under
     * "<category>_mirrorstatus"; for example "web" with true writes web_mirrorstatus=true. Other
     * categories are not saved, and isMirroring answers those with fixed values.
     */
    private void saveMirrorStatus(boolean enableMirror) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String category = getCategory();
        SharedPreferences.Editor editor = pref.edit();
        if ("web".equals(category) || "cloud_video".equals(category) || "ezchannel".equals(category)) {
            editor.putBoolean(category + "_mirrorstatus", enableMirror);
            editor.commit();
        }
    }

    /**
     * Attaches the bridge to this activity and WebView, then registers every handler by name; the
     * names form the contract with page scripts. setupWebView calls this after adding the
     * JavaScript interfaces, so it runs once per created view.
     */
    private void registerJsHandlers(Activity context, WebView webView) {
        JsBridgeManager.getInstance().attach(context, webView);
        JsBridgeManager.getInstance().registerHandler("getConnectedDevice", new JsBridge.JsEventCallback() {
            @Override
            public void handle(String message, JsBridge.JsEventResponse response) {
                try {
                    // A demo device gets an empty reply so the page sees no real device; otherwise
                    // the device is sent as JSON. A JSONException while building it is only logged
                    // and no reply is sent.
                    DeviceInfo deviceInfo = MediaPlayerManager.getInstance().getDeviceInfo();
                    if (deviceInfo instanceof DemoDeviceInfo) {
                        response.sendEmpty();
                    } else {
                        response.sendJson(AppUtils.buildDeviceJson(deviceInfo));
                    }
                } catch (JSONException e) {
                    Logger.error(LOG_CATEGORY, "Cannot getConnectedDevice for device: " + MediaPlayerManager.getInstance().getDeviceInfo() + " with error: " + e.getMessage());
                }
            }
        });

        JsBridgeManager.getInstance().registerHandler("getAppInfo", new JsBridge.JsEventCallback() {
            @Override
            public void handle(String message, final JsBridge.JsEventResponse response) {
                // The advertising-id lookup blocks, so it runs in an AsyncTask; both the
                // background step and onPostExecute check isAdded because the fragment may detach
                // while the lookup runs. Any lookup exception leaves the info null and the "adid"
                // key is then left out.
                new AsyncTask<Void, Void, AdvertisingIdClient.Info>() {
                    @Override
                    protected com.google.android.gms.ads.identifier.AdvertisingIdClient.Info doInBackground(Void... params) {
                        if (!isAdded()) return null;
                        com.google.android.gms.ads.identifier.AdvertisingIdClient.Info idInfo = null;
                        try {
                            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getActivity());
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (GooglePlayServicesNotAvailableException e) {
                            e.printStackTrace();
                        } catch (GooglePlayServicesRepairableException e) {
                            e.printStackTrace();
                        }
                        return idInfo;
                    }

                    @Override
                    protected void onPostExecute(com.google.android.gms.ads.identifier.AdvertisingIdClient.Info idInfo) {

                        if (!isAdded()) {
                            response.sendEmpty();
                            return;
                        }
                        Map<String, String> result = new HashMap<>();
                        result.put("os", AppUtils.getPlatform());
                        result.put("osVersion", AppUtils.getOsVersion());
                        result.put("appVersion", AppUtils.getAppVersionName(getActivity()));
                        result.put("protocolVersion", AppUtils.getProtocolVersion(getActivity()));
                        // protocolScript is null until injectVideoDetector has run, so the
                        // reported version depends on whether the detector was injected first.
                        result.put("aiurVersion", new JavaScriptHelper().parseVersion(protocolScript));
                        result.put("locale", AppUtils.getLocaleTag());
                        result.put("language", AppUtils.getLanguage());

                        result.put("appId", AppUtils.getPackageName(getActivity()));
                        result.put("preferredStorage", AppUtils.getPreferredStorage(getActivity()));
                        result.put("deviceToken", AppUtils.getDeviceToken());
                        if (idInfo != null) {
                            String adId = idInfo.getId();
                            if (adId != null) {
                                result.put("adid", adId);
                            }
                        }
                        long firstLaunch = AppStorage.getFirstLaunchTime(getActivity());
                        result.put("mobile-registration-token", AccountStore.getMobileToken(getActivity()));
                        // The stored launch time is in milliseconds and is sent in whole seconds;
                        // for example 1234567 ms becomes "1234".
                        result.put("app-first-launch-time", String.valueOf(firstLaunch / 1000));
                        response.sendMap(result);
                    }
                }.execute();
            }
        });

        JsBridgeManager.getInstance().registerHandler("shareVideoLink", new JsBridge.JsEventCallback() {
            @Override
            public void handle(String message, JsBridge.JsEventResponse response) {
                Logger.debug(LOG_CATEGORY, "shareVideoLink message: " + message);
                // A null message gets no reply at all; without "sharingUrl" only an error is
                // logged, while missing "title" or "originalUrl" default to empty strings.
                if (message != null) {
                    try {
                        JSONObject obj = new JSONObject(message);
                        String shareUrl = null;
                        if (obj.has("sharingUrl")) {
                            shareUrl = obj.getString("sharingUrl");
                        }
                        String title = "";
                        if (obj.has("title")) {
                            title = obj.getString("title");
                        }
                        String page = "";
                        if (obj.has("originalUrl")) {
                            page = obj.getString("originalUrl");
                        }
                        if (shareUrl != null) {
                            share(shareUrl, title, page);
                        } else {
                            Logger.error(LOG_CATEGORY, "No share url!! shareUrl: " + shareUrl + " title: " + title + " page: " + page);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger.error(LOG_CATEGORY, "Failed to parse shareVideoLink json message: " + message);
                    }
                }
            }

            // Opens the system chooser with a plain-text ACTION_SEND carrying the link; both
            // intents get FLAG_ACTIVITY_NEW_TASK and the chooser title comes from the share_title
            // resource.
            private void share(String shareUrl, String title, String page) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                sendIntent.setType("text/plain");
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Intent chooserIntent = Intent.createChooser(sendIntent, getResources().getString(R.string.share_title));
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(chooserIntent);
            }
        });


        // Parses the page message; on success it asks the page's "getMedia" handler for the media
        // with the same JSON and plays what comes back. If parsing fails, jsObj stays null and the
        // original caller gets a fixed text reply instead.
        JsBridgeManager.getInstance().registerHandler("onplay", new JsBridge.JsEventCallback() {
            @Override
            public void handle(String message, JsBridge.JsEventResponse response) {
                Logger.debug(LOG_CATEGORY, "onplay handle: " + message);

                JSONObject jsObj = null;
                try {
                    jsObj = new JSONObject(message);
                } catch (JSONException e) {
                    Logger.error(LOG_CATEGORY, "Failed to parse into json object of message: " + message);
                }

                if (jsObj == null) {
                    response.sendText("MediaId: " + jsObj + "is  handled");
                } else {
                    // ask javascript for the media to play
                    JsBridgeManager.getInstance().callHandler("getMedia", jsObj.toString(), new JsBridge.JsEventCallback() {
                        @Override
                        public void handle(String message, JsBridge.JsEventResponse response) {
                            String errorMessage = "";
                            try {
                                playPlaylist(message);
                            } catch (Exception e) {
                                Logger.error(LOG_CATEGORY, e.getMessage());
                                errorMessage = e.getMessage();
                            }

                            response.sendText(errorMessage);
                        }
                    });
                }
            }
        });

        // Passes the page's playlist JSON straight to playPlaylist and replies with empty text on
        // success or the exception message on failure.
        JsBridgeManager.getInstance().registerHandler("playlist", new JsBridge.JsEventCallback() {
            @Override
            public void handle(String message, JsBridge.JsEventResponse response) {
                Logger.debug(LOG_CATEGORY, "playlist handle: " + message);
                String errorMessage = "";
                try {
                    playPlaylist(message);
                } catch (Exception e) {
                    Logger.error(LOG_CATEGORY, e.getMessage());
                    errorMessage = e.getMessage();
                }

                response.sendText(errorMessage);
            }
        });

        // Behaves the same as the "playlist" handler under another name the page may call.
        JsBridgeManager.getInstance().registerHandler("onPlayPlaylist", new JsBridge.JsEventCallback() {
            @Override
            public void handle(String message, JsBridge.JsEventResponse response) {
                Logger.debug(LOG_CATEGORY, "onPlayPlaylist handle: " + message);
                String errorMessage = "";
                try {
                    playPlaylist(message);
                } catch (Exception e) {
                    Logger.error(LOG_CATEGORY, e.getMessage());
                    errorMessage = e.getMessage();
                }

                response.sendText(errorMessage);
            }
        });

        // Only logs the call; the page gets no reply.
        JsBridgeManager.getInstance().registerHandler("showAppSettings", new JsBridge.JsEventCallback() {
            @Override
            public void handle(String message, JsBridge.JsEventResponse response) {
                Logger.debug(LOG_CATEGORY, "showAppSettings");
            }
        });

        // Saves the channel access token when present; with SSO on, a supplied ssoToken is stored
        // and, when no UGC token exists yet, exchanged through loginWithSsoToken, which then
        // fetches the profile. No reply is sent to the page.
        JsBridgeManager.getInstance().registerHandler("onUserSignIn", new JsBridge.JsEventCallback() {
            @Override
            public void handle(String message, JsBridge.JsEventResponse response) {
                Logger.debug(LOG_CATEGORY, "onUserSignIn");
                try {
                    JSONObject userInfo = new JSONObject(message);
                    if (userInfo.has("accessToken")) {
                        EZChannelLogin.saveToken(getActivity(), userInfo.getString("accessToken"));
                    }

                    if (FeatureFlags.isSsoEnabled()) {
                        if (userInfo.has("ssoToken")) {
                            String ssoToken = userInfo.getString("ssoToken");
                            AccountStore.setSsoToken(getActivity(), ssoToken);
                            if (AccountStore.getUgcToken(getActivity()).isEmpty()) {
                                loginWithSsoToken(ssoToken);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.error(LOG_CATEGORY, "Failed to parse userInfo during onSSOUserSignIn with error: " + e.getMessage());

                }
            }
        });

        // Clears the SSO token, UGC token, user info and mobile token, then sets activity result
        // 30001, the same code fetchProfile and handleSsoSignOut set.
        JsBridgeManager.getInstance().registerHandler("onUserSignOut", new JsBridge.JsEventCallback() {
            @Override
            public void handle(String message, JsBridge.JsEventResponse response) {
                Logger.debug(LOG_CATEGORY, "onUserSignOut: " + message);
                AccountStore.setSsoToken(getActivity(), "");
                AccountStore.clearUgcToken(getActivity());
                AccountStore.clearUserInfo(getActivity());
                AccountStore.clearMobileToken(getActivity());

                getActivity().setResult(30001);
            }
        });

        // getString throws when "baseUrl" is missing, and the caught exception leaves the page
        // without a reply. Otherwise the auth screen opens and the response is kept; the outcome
        // later arrives through handleAppAuthResult under "actionEZChannelAuthRequestLogin".
        JsBridgeManager.getInstance().registerHandler("onUserRequestLogin", new JsBridge.JsEventCallback() {
            @Override
            public void handle(String message, JsBridge.JsEventResponse response) {
                Logger.debug(LOG_CATEGORY, "onUserRequestLogin: " + message);
                try {
                    JSONObject userInfo = new JSONObject(message);
                    String baseUrl = userInfo.getString("baseUrl");
                    if (baseUrl != null) {
                        requestLogin(baseUrl);
                        WebViewerFragment.this.jsResponse = response;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Same pattern as login but with the logout action; a missing "baseUrl" throws and ends
        // the call without a reply.
        JsBridgeManager.getInstance().registerHandler("onUserRequestLogout", new JsBridge.JsEventCallback() {
            @Override
            public void handle(String message, JsBridge.JsEventResponse response) {
                Logger.debug(LOG_CATEGORY, "onUserRequestLogout: " + message);
                try {
                    JSONObject userInfo = new JSONObject(message);
                    String baseUrl = userInfo.getString("baseUrl");
                    if (baseUrl != null) {
                        requestLogout(baseUrl);
                        WebViewerFragment.this.jsResponse = response;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // All four fields are required, since getString throws on any missing one; the response is
        // stored before the auth screen opens so the later result can answer it.
        JsBridgeManager.getInstance().registerHandler("onUserRequestConnectToService", new JsBridge.JsEventCallback() {
            @Override
            public void handle(String message, JsBridge.JsEventResponse response) {
                Logger.debug(LOG_CATEGORY, "onUserRequestConnectToService");
                try {
                    JSONObject userInfo = new JSONObject(message);
                    String baseUrl = userInfo.getString("baseUrl");
                    String type = userInfo.getString("type");
                    String serviceConnectUrl = userInfo.getString("serviceConnectUrl");
                    String accessToken = userInfo.getString("accessToken");

                    if (baseUrl != null) {
                        WebViewerFragment.this.jsResponse = response;
                        connectToService(baseUrl, type, serviceConnectUrl, accessToken);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The response is stored first because the auth result comes back later through
        // handleAppAuthResult as "actionAuthRequest".
        JsBridgeManager.getInstance().registerHandler("getGoogleAuthTokens", new JsBridge.JsEventCallback() {
            @Override
            public void handle(String message, JsBridge.JsEventResponse response) {
                Logger.debug(LOG_CATEGORY, "getGoogleAuthTokens");
                WebViewerFragment.this.jsResponse = response;
                startGoogleAuth();

            }

        });

        // The WeChat helper also gets the response; the outcome comes back as an AuthResultEvent
        // of type 1, handled in onEventMainThread.
        JsBridgeManager.getInstance().registerHandler("getWeChatAuthTokens", new JsBridge.JsEventCallback() {
            @Override
            public void handle(String message, JsBridge.JsEventResponse response) {
                Logger.debug(LOG_CATEGORY, "getWeChatAuthTokens");
                WebViewerFragment.this.jsResponse = response;
                WeChatAuthHelper.startWeChatLogin(getActivity(), response);
            }

        });

        // loginFacebook replies at once when a token already exists; otherwise the answer arrives
        // later as a FacebookLoginEvent.
        JsBridgeManager.getInstance().registerHandler("getFBAuthTokens", new JsBridge.JsEventCallback() {
            @Override
            public void handle(String message, JsBridge.JsEventResponse response) {
                Logger.debug(LOG_CATEGORY, "getFBAuthTokens");
                WebViewerFragment.this.jsResponse = response;
                loginFacebook();
            }
        });

        // Hands the message to handleSsoSignIn, which stores the UGC token and fetches the
        // profile; no bridge reply is sent.
        JsBridgeManager.getInstance().registerHandler("ssoOnUserSignIn", new JsBridge.JsEventCallback() {
            @Override
            public void handle(String message, JsBridge.JsEventResponse response) {
                Logger.debug(LOG_CATEGORY, "ssoOnUserSignIn");
                handleSsoSignIn(message);
            }
        });

        // Hands the message to handleSsoSignOut; no bridge reply is sent.
        JsBridgeManager.getInstance().registerHandler("ssoOnUserSignOut", new JsBridge.JsEventCallback() {
            @Override
            public void handle(String message, JsBridge.JsEventResponse response) {
                Logger.debug(LOG_CATEGORY, "ssoOnUserSignOut");
                handleSsoSignOut(message);
            }
        });

        // Opens the ad URL with ACTION_VIEW in whatever app handles it, then replies empty; a
        // missing "url" throws and ends the call without a reply.
        JsBridgeManager.getInstance().registerHandler("onUserClickAd", new JsBridge.JsEventCallback() {
            @Override
            public void handle(String message, JsBridge.JsEventResponse response) {
                Logger.debug(LOG_CATEGORY, "onUserClickAd: " + message);
                try {
                    JSONObject jsonFormat = new JSONObject(message);
                    String adUrl = jsonFormat.getString("url");
                    if (adUrl != null) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(adUrl));
                        startActivity(i);
                    }
                    response.sendEmpty();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Gson maps the page JSON onto AdInfo; each ad handler keeps its own Gson instance. A null
        // message gets no reply, while a null result still gets an empty reply.
        JsBridgeManager.getInstance().registerHandler("loadNativeAD", new JsBridge.JsEventCallback() {
            private com.google.gson.Gson gson = new com.google.gson.Gson();

            @Override
            public void handle(String message, JsBridge.JsEventResponse response) {
                Logger.debug(LOG_CATEGORY, "loadNativeAD message: " + message);
                if (message != null) {
                    AdInfo adInfo = gson.fromJson(message, AdInfo.class);
                    if (adInfo != null) {
                        adsHelper.loadAd(adInfo, webView);
                    }
                    response.sendEmpty();
                }
            }
        });

        // Mirrors loadNativeAD but asks the ads helper to show the ad over the WebView instead of
        // loading it.
        JsBridgeManager.getInstance().registerHandler("showNativeAD", new JsBridge.JsEventCallback() {
            private com.google.gson.Gson gson = new com.google.gson.Gson();

            @Override
            public void handle(String message, JsBridge.JsEventResponse response) {
                Logger.debug(LOG_CATEGORY, "showNativeAD message: " + message);
                if (message != null) {
                    AdInfo adInfo = gson.fromJson(message, AdInfo.class);
                    if (adInfo != null) {
                        adsHelper.showAd(adInfo, webView);
                    }
                    response.sendEmpty();
                }
            }
        });

        // All page values live in one JSON object string in AppStorage, updated by read, modify
        // and write. For example stored {"a":"1"} plus {"key":"b","value":"2"} saves
        // {"a":"1","b":"2"}. An empty key or value is ignored, so storing "" cannot clear an
        // entry. The reply is always empty, even on a parse error.
        JsBridgeManager.getInstance().registerHandler("setValueToApp", new JsBridge.JsEventCallback() {
            @Override
            public void handle(String message, JsBridge.JsEventResponse response) {
                Logger.debug(LOG_CATEGORY, "setValueToApp message: " + message);
                try {
                    JSONObject nativeData = new JSONObject(message);
                    String key = nativeData.optString("key");
                    String value = nativeData.optString("value");
                    if (!key.isEmpty() && !value.isEmpty()) {
                        JSONObject appData;
                        String storedString = AppStorage.getAppValues(getActivity());

                        if (storedString.isEmpty()) {
                            appData = new JSONObject();
                        } else {
                            appData = new JSONObject(storedString);
                        }

                        appData.put(key, value);
                        AppStorage.saveAppValues(getActivity(), appData.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                response.sendEmpty();
            }
        });

        // optString gives "" for an unknown key, so the reply is {"value":""}; when parsing the
        // message or the stored string fails, the reply is an empty map.
        JsBridgeManager.getInstance().registerHandler("getValueFromApp", new JsBridge.JsEventCallback() {
            @Override
            public void handle(String message, JsBridge.JsEventResponse response) {
                Logger.debug(LOG_CATEGORY, "getValueFromApp message: " + message);
                JSONObject appData;
                Map<String, String> result = new HashMap<>();
                try {
                    JSONObject nativeData = new JSONObject(message);
                    String key = nativeData.optString("key");
                    String storedString = AppStorage.getAppValues(getActivity());
                    if (storedString.isEmpty()) {
                        appData = new JSONObject();
                    } else {
                        appData = new JSONObject(storedString);
                    }
                    result.put("value", appData.optString(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                response.sendMap(result);
            }
        });
        // With closeCurrentTab the activity finishes before the event is posted; only the id
        // "EZCHANNEL" posts a service event, and other non-empty ids only close the tab. The reply
        // is always empty.
        JsBridgeManager.getInstance().registerHandler("goToService", new JsBridge.JsEventCallback() {
            @Override
            public void handle(String message, JsBridge.JsEventResponse response) {
                Logger.debug(LOG_CATEGORY, "goToService message: " + message);
                try {
                    JSONObject nativeData = new JSONObject(message);
                    String id = nativeData.optString("id");
                    boolean closeCurrentTab = nativeData.optBoolean("closeCurrentTab", false);
                    if (!id.isEmpty()) {
                        if (closeCurrentTab) {
                            getActivity().finish();
                        }
                        if ("EZCHANNEL".equals(id)) {
                            EventBus.getDefault().post(ServiceBitmask.ServiceType.SERVICE_EZCHANNEL);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                response.sendEmpty();
            }
        });
    }

    private void showActionBar() {
        // toolbarShadow is set together with actionBar in onCreateView, so a non-null action bar
        // means the shadow is there too.
        if (actionBar != null) {
            actionBar.show();
            toolbarShadow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends a GET to the bookmark-add URL with app_id, category=1, name, link, country_code and,
     * when SSO is on and a UGC token exists, token. A null title or URL is sent as "error". The
     * JSON "status" boolean picks the success or failure toast, and network or parse errors also
     * show the failure toast.
     */
    private void addBookmark(String title, String pageUrl) {
        String encodedTitle = "error";
        String encodedURL = "error";

        try {
            if (title != null) {
                encodedTitle = URLEncoder.encode(title, "UTF-8");
            }
            if (pageUrl != null) {
                encodedURL = URLEncoder.encode(pageUrl, "UTF-8");
            }
            // URLEncoder uses form encoding, so a title of "My Page" is sent as name=My+Page.
            StringBuilder urlBuilder = new StringBuilder(EzCastUrls.getBookmarkAddUrl(getActivity())).append("?");
            urlBuilder.append("app_id=").append(URLEncoder.encode(AppInfo.getAppId(getActivity()), "UTF-8")).append("&");
            urlBuilder.append("category=1&");
            urlBuilder.append("name=").append(encodedTitle).append("&");
            urlBuilder.append("link=").append(encodedURL).append("&");
            urlBuilder.append("country_code=").append(Locale.getDefault().getCountry());
            if (!AccountStore.getUgcToken(getActivity()).isEmpty() && FeatureFlags.isSsoEnabled()) {
                urlBuilder.append("&token=");
                urlBuilder.append(AccountStore.getUgcToken(getActivity()));
            }

            String requestString = urlBuilder.toString();

            AsyncHttpClient httpClient = AsyncHttpClient.getDefaultInstance();
            AsyncHttpGet request = new AsyncHttpGet(requestString);

            final String finalTitle = title;
            httpClient.executeJSONObject(request, new AsyncHttpClient.JSONObjectCallback() {
                @Override
                public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject result) {
                    // The callback arrives after the request finishes, possibly after the fragment
                    // has detached, and getResources would then fail.
                    if (!isAdded()) {
                        return;
                    }
                    Resources resources = getResources();
                    if (e == null) {
                        try {
                            if (result.getBoolean("status")) {
                                showToast(String.format(resources.getString(R.string.message_add_to_bookmark), finalTitle));
                            } else {
                                showToast(String.format(resources.getString(R.string.message_add_to_bookmark_failed), finalTitle));

                            }
                        } catch (JSONException e1) {
                            // A parse error is copied into e so that the single failure branch
                            // below shows the toast.
                            e = e1;
                            e.printStackTrace();
                        }
                    }
                    if (e != null) {
                        showToast(String.format(resources.getString(R.string.message_add_to_bookmark_failed), finalTitle));
                    }
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    // Ad domains whose URLs are blocked.
    private List<String> getAdDomains() {
        // Each entry starts with "//", so isBlockedUrl matches it where a host follows the
        // scheme's slashes; a new list is built on every call.
        List<String> domains = new ArrayList<>();
        domains.add("//www.adcash.com");
        domains.add("//ziflx.trackvoluum.com");
        domains.add("//defend-android.com");
        domains.add("//yepwin.com");
        domains.add("//onclickads.net");
        domains.add("//admin.appnext.com");
        return domains;
    }

    /**
     * Runs the raw ezboard_proxy resource in the page; when reading it fails,
     * readEzboardProxyScript returns "" and that empty script is run.
     */
    final void injectEzboardProxy() {
        Logger.debug(LOG_CATEGORY, "injectEZBoardProxyJavaScript");
        try {
            runJavascript(readEzboardProxyScript(getActivity()));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    private void updateBottomNavigation() {
        // Only shows the bar on the EZChannel home page; hiding is left to hideBottomNavigation.
        if (isEzchannelHome() && bottomNavigation.getVisibility() != View.VISIBLE) {
            bottomNavigation.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does blocking network I/O, so it runs on the thread started by parseVideoAsync. The "play"
     * query parameter names a JSON document; the first entry in video.videoReferences whose
     * playerType is "ios" has its url played on the UI thread. Returns true only when such an
     * entry is found while the fragment is attached. A missing "play" parameter makes new URL
     * throw MalformedURLException, which is caught and gives false.
     */
    private boolean parseAndPlayVideo(String mediaId) {
        Uri u = Uri.parse(mediaId);
        if (u != null) {
            String url = u.getQueryParameter("play");
            try {
                URL u2 = new URL(url);
                HttpURLConnection d = (HttpURLConnection) u2.openConnection();
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                AppRestarter.copy(d.getInputStream(), outputStream);
                JSONObject json = new JSONObject(outputStream.toString());
                JSONArray videoRefs = json.getJSONObject("video").getJSONArray("videoReferences");
                for (int i = 0; i < videoRefs.length(); i++) {
                    JSONObject videoRef = videoRefs.getJSONObject(i);
                    if (videoRef.getString("playerType").equals("ios") && isAdded()) {
                        final String videoUrl = videoRef.getString("url");
                        // isAdded is checked again inside the runnable because the UI thread may
                        // run it after the fragment has detached.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded()) {
                                    return;
                                }
                                showFullScreenControls();
                                showNavBar();
                                // Metadata is empty here since the JSON document gives only the
                                // stream URL.
                                playMedia(videoUrl, "", "", "", "", "");
                            }
                        });
                        return true;
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private void showToast(final String message) {
        // Posts to the UI thread so background callbacks can call it; nothing is shown once the
        // fragment is detached.
        if (isAdded())
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }
            });
    }

    final void parseVideoAsync(final String mediaId) {
        // parse on another thread, since the network is accessed.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                parseAndPlayVideo(mediaId);
            }
        });
        thread.start();
    }

    MenuItem reloadItem;
    private MenuItem backItem;
    private MenuItem forwardItem;
    private View exitFullScreenButton;
    private View exitToMainButton;
    private View navBar;
    private RelativeLayout bufferingIndicator;
    EditText urlText;
    ImageView faviconView;
    ProgressBar progressBar;
    /**
     * Set through setLoginDelegate and may be null; most capability getters then return fixed
     * defaults, but isOnline, canMirror and isRetryable call it directly and so need a delegate
     * set first.
     */
    private Capabilities capabilities;
    private AllowanceCheck mirrorDelegate;
    private Connectable proxyDelegate;
    private AdsHelper adsHelper;
    private GestureDetectorCompat gestureDetector;
    WebView webView;
    private JavaScriptHelper jsHelper = new JavaScriptHelper();
    /**
     * Filled by onDestroyView's saveState and used by setupWebView when there is no saved instance
     * state, so a view recreated on the same fragment restores its history instead of loading the
     * default URL.
     */
    private Bundle webViewState = new Bundle();
    /**
     * Created in onCreateView and stopped and nulled in onDestroyView; injectVideoDetector does
     * nothing while it is null.
     */
    private HttpRelayServer relayServer = null;

    public void setProxyDelegate(Connectable p) {
        proxyDelegate = p;
    }

    public void setMirrorDelegate(AllowanceCheck delegate) {
        mirrorDelegate = delegate;
    }

    public void setLoginDelegate(Capabilities delegate) {
        capabilities = delegate;
    }

    /**
     * A screen that hosts this viewer itself (EZChannelActivity): the app's own links its pages
     * open go to the screen's handleScheme, and the viewer's queries get the EZChannel portal's
     * answers (EzChannelService, the same portal as a plugin).
     */
    public void setActivityCallback(final ActivityCallback callback) {
        // Wraps the callback as a WebViewerHost; onAttach also assigns this field when the
        // activity implements WebViewerHost, so whichever runs last decides the host.
        webViewerHost = new WebViewerHost() {
            @Override
            public boolean handleUrl(String url) {
                return callback.handleScheme(url);
            }
        };
        setLoginDelegate(new EzChannelService());
    }

    /**
     * The action bar returns only when supported and not locked, the floating exit button hides
     * while active, and the bottom bar comes back only on the EZChannel home page.
     */
    public void showFullScreenControls() {
        if (isSupported() && !isLocked()) {
            showActionBar();
        }
        if (isActive()) {
            exitToMainButton.setVisibility(View.INVISIBLE);
        }
        updateBottomNavigation();
    }

    public void showNavBar() {
        // The nav bar is shown only while streaming and unlocked; navBar is null after
        // onDestroyView, hence the check.
        if (isStreaming() && !isLocked()) {
            if (navBar != null) {
                navBar.setVisibility(View.VISIBLE);
            }
        }
    }

    public boolean isMirrorAllowed() {
        // With no delegate mirroring is allowed; this value gates the gesture detector in
        // setupWebView's touch listener.
        if (mirrorDelegate != null) {
            return mirrorDelegate.isAllowed();
        } else {
            return true;
        }
    }

    /**
     * Called from onScroll when vertical travel passes 20 px: an active capture is paused and the
     * WebView drops its layer while scrolling. enableHardwareLayer on fling starts capture again.
     */
    private void disableHardwareLayer() {

        if (isMirroring() && captureView.isCapturing()) {
            captureView.pauseCapture();
            webView.setLayerType(View.LAYER_TYPE_NONE, null);
            webView.invalidate();
        }
    }

    private void startRelayServer() {
        // The server gets the application context rather than the activity; its URL is handed to
        // the video-detector script.
        relayServer = new HttpRelayServer(getActivity().getApplicationContext());
        relayServer.start();
    }

    /**
     * On wireless mirroring, EZBoard pages get a software layer before capture starts; otherwise
     * the layer is removed. The view is always invalidated so the new layer takes effect.
     */
    private void enableHardwareLayer() {
        if (isMirroring() && isWireless()) {
            if (ezboardInfo != null) {
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            captureView.startCapture();
        } else {
            webView.setLayerType(View.LAYER_TYPE_NONE, null);
        }
        webView.invalidate();
    }

    private void stopRelayServer() {
        // Requires a running server; onDestroyView calls it once for the server started in
        // onCreateView.
        relayServer.stop();
        relayServer = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Only an activity that implements WebViewerHost replaces the host; otherwise the one from
        // setActivityCallback stays.
        if (activity instanceof WebViewerHost) {
            webViewerHost = (WebViewerHost) activity;
        }
    }

    private String getDefaultUrl() {
        // Arguments must be set; without a "default_url" entry the default_web_page string is
        // loaded.
        return getArguments().getString("default_url", getString(R.string.default_web_page));
    }

    private void stopPageLoading() {
        if (webView != null) {
            webView.stopLoading();
        }
    }

    private String readEzboardProxyScript(Context context) {

        String script = "";
        try {
            // Any IOException leaves the script as "", so callers still run a script, just an
            // empty one.
            script = AppRestarter.readString(context.getResources().openRawResource(R.raw.ezboard_proxy));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return script;
    }

    private void runJavascript(String script) {
        if (webView == null) {
            return;
        }
        // evaluateJavascript exists from API 19; older versions run the script by loading a
        // "javascript:" URL.
        if (Build.VERSION.SDK_INT >= 19) {

            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl("javascript:" + script);
        }
    }

    private void loginFacebook() {
        // If not logged in yet, then request to login.
        if (AccessToken.getCurrentAccessToken() == null) {
            FaceBookHelper.login(getActivity());
        } else {
            Map<String, String> facebookInfo = FaceBookHelper.parseFBInfo(AccessToken.getCurrentAccessToken());
            jsResponse.sendMap(facebookInfo);
        }
    }

    private void removeRoleListener() {
        // Called from onDestroyView so the gateway no longer calls back into this fragment's
        // WebView.
        HostControlGateway gateway = HostControlGateway.getInstance();
        if (gateway != null) {
            gateway.setRoleListener(null);
        }
    }

    private void startGoogleAuth() {
        Logger.debug(LOG_CATEGORY, "getGoogleAuthTokens");
        // Started with startActivity, not for a result; the auth screen reports back through the
        // complete or cancel intents, tagged "actionAuthRequest", which handleAppAuthResult
        // matches.
        Intent i = new Intent(getActivity(), AppAuthActivity.class);
        i.setAction("actionAuthRequest");

        i.putExtra("completeIntent", WeChatAuthHelper.createAuthCompleteIntent(getActivity(), getActivity().getClass(), "actionAuthRequest"));
        i.putExtra("cancelIntent", WeChatAuthHelper.createAuthCanceledIntent(getActivity(), getActivity().getClass(), "actionAuthRequest"));
        startActivity(i);
    }

    private void toggleMirror() {
        // Turning mirroring off also starts the standby image; the new state is saved so
        // isMirroring reads it on the next onStart.
        if (!isMirroring()) {
            startDisplay();
            saveMirrorStatus(true);
        } else {
            stopDisplay();
            StreamingStandby.startStandbyImage(getActivity());
            saveMirrorStatus(false);
        }
    }

    /**
     * The three stored categories use the saved flag, defaulting to canPause(), which is true
     * without a delegate. For example "cloud_video" with nothing stored and no delegate counts as
     * mirroring. "ezboard" is always true and every other category false.
     */
    private boolean isMirroring() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String category = getCategory();
        if ("web".equals(category)) {
            return pref.getBoolean(category + "_mirrorstatus", canPause());
        } else if ("cloud_video".equals(category)) {
            return pref.getBoolean(category + "_mirrorstatus", canPause());
        } else if ("ezchannel".equals(category)) {
            return pref.getBoolean(category + "_mirrorstatus", canPause());
        } else if ("ezboard".equals(category)) {
            return true;
        }
        return false;
    }

    final void updateNavigationItems() {
        // The items are null until onCreateOptionsMenu inflates the menu, which it does only when
        // unlocked, supported and seekable.
        if (webView != null) {
            if (backItem != null) {
                backItem.setEnabled(webView.canGoBack());
                backItem.setIcon(webView.canGoBack() ? R.drawable.ic_back_holo_dark : R.drawable.ic_back_disabled_holo_dark);
            }
            if (forwardItem != null) {
                forwardItem.setEnabled(webView.canGoForward());
                forwardItem.setIcon(webView.canGoForward() ? R.drawable.ic_forward_holo_dark : R.drawable.ic_forward_disabled_holo_dark);
            }
        }
    }

    /**
     * Exchanges the SSO token for a UGC token with a GET to the cloud base URL plus
     * /ugc/api/auth/login; a "token" in the reply is stored and the profile fetched without
     * closing the tab. The executor lets it run alongside other AsyncTasks.
     */
    private void loginWithSsoToken(String ssoToken) {
        HttpTask httpTask = new HttpTask();
        String url = EzCastUrls.getCloudBaseUrl(getActivity()) + "/ugc/api/auth/login?token=" + ssoToken;
        httpTask.setCallback(new HttpTask.HttpTaskCallback() {
            @Override
            public void onFailure() {
                Logger.debug(LOG_CATEGORY, "get data fail");
            }

            @Override
            public void onSuccess(String response) {
                Logger.debug(LOG_CATEGORY, "get data successfully");
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.has("token")) {
                        String ugcToken = json.getString("token");
                        AccountStore.setUgcToken(getActivity(), ugcToken);
                        fetchProfile(ugcToken, false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * With "data" in the reply while attached, the profile JSON is stored, result 30001 set and,
     * if requested, the activity finished. On failure the activity is finished only when
     * closeCurrentTab is set; a reply without "data" changes nothing.
     */
    private void fetchProfile(String ugcToken, final boolean closeCurrentTab) {
        HttpTask httpTask = new HttpTask();
        String url = EzCastUrls.getCloudBaseUrl(getActivity()) + "/ugc/api/auth/profile?token=" + ugcToken;
        httpTask.setCallback(new HttpTask.HttpTaskCallback() {
            @Override
            public void onFailure() {
                Logger.debug(LOG_CATEGORY, "get data fail");
                if (closeCurrentTab && isAdded()) {
                    getActivity().finish();
                }
            }

            @Override
            public void onSuccess(String response) {
                Logger.debug(LOG_CATEGORY, "get data successfully" + response);
                try {
                    JSONObject json = new JSONObject(response);
                    if (json.has("data") && isAdded()) {
                        JSONObject profile = json.getJSONObject("data");
                        AccountStore.setUserInfo(getActivity(), profile.toString());
                        getActivity().setResult(30001);
                        if (closeCurrentTab) {
                            getActivity().finish();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Returns whether a back step happened, and logs an analytics event only then.
     */
    private boolean goBack() {
        if (webView != null && webView.canGoBack()) {
            Analytics.sendEvent("Web", "Go back", null);
            webView.goBack();
            return true;
        }
        return false;
    }

    private void goForward() {
        if (webView != null && webView.canGoForward()) {
            Analytics.sendEvent("Web", "Go foward", null);
            webView.goForward();
        }
    }

    /**
     * Sends {"error": value} to the waiting page; a null intent sends "unknown", while a missing
     * "error" extra sends null.
     */
    private void reportAuthError(Intent intent) {
        String status;
        if (intent != null) {
            status = intent.getStringExtra("error");
        } else {
            status = "unknown";
        }
        Map<String, String> result = new HashMap<>();
        result.put("error", status);
        jsResponse.sendMap(result);
    }

    private void hideActionBar() {
        if (actionBar != null) {
            actionBar.hide();
            toolbarShadow.setVisibility(View.GONE);
        }
    }

    /**
     * Called from hideFullScreenControls whenever the controls hide, on any page.
     */
    private void hideBottomNavigation() {
        if (bottomNavigation.getVisibility() == View.VISIBLE) {
            bottomNavigation.setVisibility(View.GONE);
        }
    }

    private void initAdsHelper() {
        adsHelper = new AdsHelper(getActivity());
    }

    private void setupUrlBar(View view) {
        urlText = view.findViewById(R.id.urlText);
        urlText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_ACTION_GO or a hardware Enter submits; either way true is returned, so the
                // key is consumed even when no URL results.
                if (EditorInfo.IME_ACTION_GO == actionId ||
                        ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {

                    webView.requestFocus();

                    Analytics.sendEvent("Web", "User edit URL", v.getText().toString());

                    // isChinaLocale picks which search template smartUrlFilter uses when the typed
                    // text is not a URL.
                    String template = isChinaLocale(getActivity()) ? "http://www.baidu.com/s?wd=%s" : "http://www.google.com/m?q=%s";
                    String url = UrlUtils.smartUrlFilter(template, v.getText().toString(), true);
                    if (url != null) {
                        webView.loadUrl(url);
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Configures the WebView, picks its first content (saved state, kept state or a fresh URL),
     * exposes this fragment to page scripts, registers bridge handlers and installs the touch
     * overlay that drives the gesture detector.
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void setupWebView(View view, Bundle savedInstanceState) {
        webView = view.findViewById(R.id.webView);
        RelativeLayout relativeLayout = view.findViewById(R.id.web_touch);
        WebSettings webSettings = webView.getSettings();
        webSettings.setSavePassword(false);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);

        // isConnected comes from the proxy delegate and is true without one, so the cache is
        // skipped only when a delegate reports no connection.
        if (!isConnected()) {
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        // Both calls exist from Lollipop; mixed content and third-party cookies are allowed so
        // embedded players and sign-in pages can load.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // The preference gets the WebView's built-in agent plus "/ezcast", while the next line
        // makes the WebView send a fixed agent that also ends with "/ezcast".
        setUserAgent(webSettings.getUserAgentString() + "/ezcast");
        webSettings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 5.0; Ezcast Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Mobile Safari/537.36" + "/ezcast");

        webView.setWebChromeClient(chromeClient);
        webSettings.setDomStorageEnabled(true);
        faviconView = view.findViewById(R.id.favicon_image_view);
        // The page client receives this fragment and the settings, so it can call the
        // package-private inject and play methods.
        webView.setWebViewClient(new WebClient(this, webSettings));

        // Order matters: system-saved state wins, then state kept in memory from onDestroyView,
        // and only otherwise is a new URL loaded.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            if (webViewState.size() == 0) {
                Intent intent = getActivity().getIntent();
                String url = null;
                // The activity's "web shared bundle" extra is itself an Intent; its EXTRA_TEXT
                // supplies the URL, and when it is absent the default URL is used.
                intent = intent.getParcelableExtra("web shared bundle");
                if (intent != null) {
                    url = intent.getStringExtra(Intent.EXTRA_TEXT);
                } else {
                    url = getDefaultUrl();
                }


                // ezboardInfo is read only on this fresh-load path, so a view restored from saved
                // instance state keeps whatever value the field already held.
                ezboardInfo = getArguments().getString("ezboardinfo");
                if (ezboardInfo != null) {
                    registerRoleListener();
                    url = url + ezboardInfo;
                    setVisibilityListener(new SketchFragment.SketchVisibilityListener() {
                        @Override
                        public void onSketchHidden() {

                        }

                        @Override
                        public void onSketchShown(SketchView v) {

                        }

                        @Override
                        public boolean isSketchEnabled() {
                            return false;
                        }
                    });
                }
                webView.loadUrl(url);
            } else {
                webView.restoreState(webViewState);
            }
        }
        // The same object is exposed under two names; page scripts can reach only the
        // @JavascriptInterface methods: showProgressBar, dismissProgressBar and endEZBoard.
        webView.addJavascriptInterface(this, "injectedObject");
        webView.addJavascriptInterface(this, "EZBoardProxy");

        registerJsHandlers(getActivity(), webView);

        // Matches enableHardwareLayer: EZBoard pages on a wireless link render in software, others
        // use no layer.
        if (ezboardInfo != null && isWireless()) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_NONE, null);
        }

        relativeLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Every event goes to the WebView first, then to the gesture detector only above
                // API 16 and when mirroring is allowed; returning false leaves the event for the
                // views below.
                webView.onTouchEvent(event);
                if (Build.VERSION.SDK_INT > 16 && isMirrorAllowed()) {
                    gestureDetector.onTouchEvent(event);
                }
                Logger.debug(LOG_CATEGORY, "Action: " + event.getAction());
                return false;
            }
        });
    }

    final void injectAppProxy() {
        Logger.debug(LOG_CATEGORY, "injectAppProxyJavaScript");
        try {
            // Runs the full app-proxy script from the helper in the current page; a missing
            // resource is only printed.
            runJavascript(jsHelper.getFullScript(getActivity()));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Injects the script that detects video elements; it uses the relay server's URL
     * for HTTP streaming.
     */
    final void injectVideoDetector() {
        Logger.debug(LOG_CATEGORY, "injectJavaScriptToDetectVideoElement");
        if (relayServer != null) {
            // The chosen script is kept in protocolScript so getAppInfo can report its version
            // later.
            protocolScript = jsHelper.selectScript(getActivity(), null);
            String videoDetectorScript = jsHelper.buildScript(getActivity(), relayServer.getUrl(), protocolScript);
            JavaScriptHelper.executeJavascript(getActivity(), webView, videoDetectorScript);
        }
    }

    final void injectSsoProxy() {
        Logger.debug(LOG_CATEGORY, "injectSSOProxyJavaScript");
        try {
            // Runs the helper's stub script, used on pages that need the SSO proxy.
            runJavascript(jsHelper.getStubScript(getActivity()));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the media and its metadata into the player bundle with unknown duration (-1), start at
     * 0 and autoplay. The screen display stops first, then a demo device opens mediaId in an
     * external app while a real device opens the mirror window with mode 0.
     */
    final void playMedia(final String url, String mediaId, String videoTitle, String thumbnail, String sid, String stype) {
        dismissProgressBar();
        final Bundle argument = new Bundle();
        Bundle mediaInfo = new Bundle();
        mediaInfo.putString("com.teltetix.MediaPlayerWindow.title", videoTitle);
        mediaInfo.putString("com.teltetix.remote.webUrl", mediaId);
        mediaInfo.putString("com.teltetix.MediaPlayerWindow.sid", sid);
        mediaInfo.putString("com.teltetix.MediaPlayerWindow.thumbnail", thumbnail);

        argument.putParcelable("com.teltetix.iezvu.urldivertinfoclass.web_video_bundle_item_key", mediaInfo);
        argument.putString("com.teltetix.MediaPlayerWindow.category", getCategory());
        argument.putString("com.teltetix.iezvu.source_type_bundle_item_key", stype);

        argument.putLong("total_duration", -1);
        argument.putLong("current_time", 0);
        argument.putString("media_url", url);
        argument.putBoolean("autoplay", true);
        argument.putBoolean("show_open_file_menu_item", false);
        argument.putString("subtitle_path", "");
        argument.putInt("starting_image_res_id", StandByImageHelper.getStandByImageResId(getArguments(), R.raw.start_streaming_media));
        argument.putParcelable("com.teltetix.remote.MediaPlayerWindow.device_info", getDeviceInfo());

        stopDisplay();

        MediaPlayerManager mediaPlayerManager = MediaPlayerManager.getInstance();
        mediaPlayerManager.setActivity(getActivity());

        DeviceInfo deviceInfo = mediaPlayerManager.getDeviceInfo();
        if (deviceInfo instanceof DemoDeviceInfo) {
            openExternalUrl(mediaId);
        } else
            mediaPlayerManager.startMirrorWindow(getActivity(), argument, 0);

    }

    /**
     * Parses the item at "start_index" (default 0); its "page" is the web URL, falling back to
     * "src". For example with start_index 1 and a second item {"url":"u2","page":"","src":"s2"},
     * the name is u2 and the web URL s2. A parse error or an index out of range keeps the defaults
     * "playlist" and "". The whole message is passed on as the playlist.
     */
    private void playPlaylist(String message) {
        dismissProgressBar();

        final Bundle argument = new Bundle();
        Bundle mediaInfo = new Bundle();

        String videoName = "playlist";
        String videoTitle = "";
        String videoImage = "";
        String videoUrl1 = "";
        try {
            JSONObject playlist = new JSONObject(message);
            int startIndex = playlist.optInt("start_index", 0);
            JSONObject playItem = playlist.getJSONArray("playlist").getJSONObject(startIndex);
            videoName = playItem.optString("url", "playlist");
            videoTitle = playItem.optString("title", "");
            videoImage = playItem.optString("image", "");
            videoUrl1 = playItem.optString("page", "");
            if (videoUrl1.isEmpty()) {
                videoUrl1 = playItem.optString("src", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mediaInfo.putString("com.teltetix.iezvu.urldivertinfoclass.video_url", videoName);
        mediaInfo.putString("com.teltetix.remote.webUrl", videoUrl1);
        mediaInfo.putString("com.teltetix.MediaPlayerWindow.title", videoTitle);
        mediaInfo.putString("com.teltetix.MediaPlayerWindow.thumbnail", videoImage);

        argument.putParcelable("com.teltetix.iezvu.urldivertinfoclass.web_video_bundle_item_key", mediaInfo);
        argument.putString("com.teltetix.MediaPlayerWindow.category", getCategory());

        argument.putLong("total_duration", -1);
        argument.putLong("current_time", 0);
        argument.putString("media_url", "playlist");
        argument.putString("com.teltetix.iezvu.urldivertinfoclass.playlist_bundle_item_key", message);
        argument.putBoolean("autoplay", true);
        argument.putBoolean("show_open_file_menu_item", false);
        argument.putString("subtitle_path", "");
        argument.putBoolean("com.teltetix.MediaPlayerWindow.show_previous_next", true);
        argument.putInt("starting_image_res_id", StandByImageHelper.getStandByImageResId(getArguments(), R.raw.start_streaming_media));
        argument.putParcelable("com.teltetix.remote.MediaPlayerWindow.device_info", getDeviceInfo());


        MediaPlayerManager mediaPlayerManager = MediaPlayerManager.getInstance();
        mediaPlayerManager.setActivity(getActivity());

        final String videoUrl = videoUrl1;
        // stopDisplay is posted to the UI thread here, while playMedia calls it directly.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopDisplay();
            }
        });

        DeviceInfo deviceInfo = mediaPlayerManager.getDeviceInfo();
        // A demo device opens the item's page or src URL externally; a real device gets the mirror
        // window with mode 2 and next/previous buttons.
        if (deviceInfo instanceof DemoDeviceInfo) {
            openExternalUrl(videoUrl);
        } else
            mediaPlayerManager.startMirrorWindow(getActivity(), argument, 2);

    }

    /**
     * Substring match against each entry anywhere in the URL, so an entry appearing in a query
     * string also blocks; null URLs are never blocked.
     */
    final boolean isBlockedUrl(String url) {
        if (url != null) {
            for (String ad : getAdDomains()) {
                if (url.indexOf(ad) >= 0) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * The build variant's country code comes first and the device locale is the fallback; only a
     * case-insensitive "CN" counts.
     */
    private boolean isChinaLocale(Context context) {
        String code;
        if ((code = BuildVariant.getCountryCode(context)) == null) {
            code = Locale.getDefault().getCountry();
        }
        if (code.equalsIgnoreCase("CN"))
            return true;
        else
            return false;
    }

    /**
     * Reads the boolean "html5.video" meta-data from the hosting activity's manifest entry; no
     * meta-data or no such component gives false.
     */
    final boolean isHtml5VideoEnabled() {
        try {
            PackageManager pm = getActivity().getPackageManager();
            ActivityInfo ai = pm.getActivityInfo(getActivity().getComponentName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            if (ai.metaData != null) {
                return ai.metaData.getBoolean("html5.video");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    private void openExternalUrl(String url) {
        // Hands the URL to whatever activity handles ACTION_VIEW for it; used for demo devices.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * A "ugcToken" is stored and the profile fetched, with the optional closeCurrentTab passed on
     * so the tab closes once the fetch ends.
     */
    private void handleSsoSignIn(String message) {
        Logger.debug(LOG_CATEGORY, "handleSsoSignIn");
        try {
            JSONObject userInfo = new JSONObject(message);
            boolean closeCurrentTab = userInfo.optBoolean("closeCurrentTab", false);
            if (userInfo.has("ugcToken")) {
                String ugcToken = userInfo.getString("ugcToken");
                AccountStore.setUgcToken(getActivity(), ugcToken);
                fetchProfile(ugcToken, closeCurrentTab);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Account data is cleared and result 30001 set only when the message has no "error" key;
     * closeCurrentTab finishes the activity either way.
     */
    private void handleSsoSignOut(String message) {
        Logger.debug(LOG_CATEGORY, message);
        try {
            JSONObject userInfo = new JSONObject(message);
            boolean closeCurrentTab = userInfo.optBoolean("closeCurrentTab", false);
            if (!userInfo.has("error")) {
                AccountStore.setSsoToken(getActivity(), "");
                AccountStore.clearUgcToken(getActivity());
                AccountStore.clearUserInfo(getActivity());
                AccountStore.clearMobileToken(getActivity());
                getActivity().setResult(30001);
            }

            if (closeCurrentTab) {
                getActivity().finish();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the auth screen with the service details and a callback scheme of the package name
     * plus ".auth"; the complete and cancel intents carry "actionEZChannelAuthConnectToService"
     * for handleAppAuthResult.
     */
    private void connectToService(String baseUrl, String type, String serviceConnectUrl, String accessToken) {
        Log.d(LOG_CATEGORY, "onUserRequestConnectToService");
        Intent i = new Intent(getActivity(), AppAuthActivity.class);
        i.setAction("actionEZChannelAuthConnectToService");

        i.putExtra("baseUrl", baseUrl);
        i.putExtra("type", type);
        i.putExtra("serviceConnectUrl", serviceConnectUrl);
        i.putExtra("accessToken", accessToken);
        i.putExtra("customScheme", getActivity().getPackageName() + ".auth");
        i.putExtra("completeIntent", WeChatAuthHelper.createAuthCompleteIntent(getActivity(), getActivity().getClass(), "actionEZChannelAuthConnectToService"));
        i.putExtra("cancelIntent", WeChatAuthHelper.createAuthCanceledIntent(getActivity(), getActivity().getClass(), "actionEZChannelAuthConnectToService"));
        startActivity(i);
    }

    /**
     * Same flow as connectToService, tagged "actionEZChannelAuthRequestLogin"; handleAppAuthResult
     * then replies {"token": ...} on success.
     */
    private void requestLogin(String baseUrl) {
        Logger.debug(LOG_CATEGORY, "onUserRequestLogin");
        Intent i = new Intent(getActivity(), AppAuthActivity.class);
        i.setAction("actionEZChannelAuthRequestLogin");

        i.putExtra("baseUrl", baseUrl);
        i.putExtra("customScheme", getActivity().getPackageName() + ".auth");
        i.putExtra("completeIntent", WeChatAuthHelper.createAuthCompleteIntent(getActivity(), getActivity().getClass(), "actionEZChannelAuthRequestLogin"));
        i.putExtra("cancelIntent", WeChatAuthHelper.createAuthCanceledIntent(getActivity(), getActivity().getClass(), "actionEZChannelAuthRequestLogin"));
        startActivity(i);
    }

    /**
     * Same flow, tagged "actionEZChannelAuthRequestLogout"; success replies empty and failure
     * reports the error.
     */
    private void requestLogout(String baseUrl) {
        Logger.debug(LOG_CATEGORY, "onUserRequestLogin");
        Intent i = new Intent(getActivity(), AppAuthActivity.class);
        i.setAction("actionEZChannelAuthRequestLogout");

        i.putExtra("baseUrl", baseUrl);
        i.putExtra("customScheme", getActivity().getPackageName() + ".auth");
        i.putExtra("completeIntent", WeChatAuthHelper.createAuthCompleteIntent(getActivity(), getActivity().getClass(), "actionEZChannelAuthRequestLogout"));
        i.putExtra("cancelIntent", WeChatAuthHelper.createAuthCanceledIntent(getActivity(), getActivity().getClass(), "actionEZChannelAuthRequestLogout"));
        startActivity(i);
    }

    /**
     * Listens for role changes and notifies EZBoard when this device becomes the host.
     */
    private void registerRoleListener() {

        HostControlGateway gateway = HostControlGateway.getInstance();
        if (gateway != null) {
            gateway.setRoleListener(new HostControlGateway.RoleListener() {
                @Override
                public void onRoleChanged(String role) {
                    Logger.debug(LOG_CATEGORY, "roleDidChange:" + role);
                    // Only the "host" role is forwarded, so the generated call is always
                    // handleAppRoleChanged('host').
                    if (role.equals("host")) {
                        runJavascript("EZBoardJSObject.handleAppRoleChanged('" + role + "')");
                    }
                }
            });
        }
    }

    /**
     * JavaScript interface methods run on a WebView background thread, so view changes are posted
     * to the UI thread and skipped once detached.
     */
    @JavascriptInterface
    public void showProgressBar() {
        if (isAdded())
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bufferingIndicator != null) {
                        bufferingIndicator.setVisibility(View.VISIBLE);
                    }
                }
            });

    }

    /**
     * Also called from playMedia and playPlaylist to clear the buffering indicator before playback
     * hands over.
     */
    @JavascriptInterface
    public void dismissProgressBar() {
        if (isAdded())
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bufferingIndicator != null) {
                        bufferingIndicator.setVisibility(View.INVISIBLE);
                    }
                }
            });

    }

    /**
     * A running live-camera capture is stopped before the activity finishes; the message text is
     * not used.
     */
    @JavascriptInterface
    public void endEZBoard(String msg) {
        if (MediaPlayerManager.getInstance().getPlayer().getCurrentState() == ApiManager.State.CAPTURE) {
            MediaPlayerManager.getInstance().getPlayer().stopLiveCam();
        }
        getActivity().finish();
    }

    /**
     * Without a delegate: not active, not idle, not locked, and canPause is true.
     */
    @Override
    public boolean isActive() {
        if (capabilities != null) {
            return capabilities.isActive();
        } else {
            return false;
        }
    }

    @Override
    public boolean isIdle() {
        if (capabilities != null) {
            return capabilities.isIdle();
        } else {
            return false;
        }
    }

    @Override
    public boolean canPause() {
        if (capabilities != null) {
            return capabilities.canPause();
        } else {
            return true;
        }
    }

    @Override
    public boolean isLocked() {
        if (capabilities != null) {
            return capabilities.isLocked();
        } else {
            return false;
        }
    }

    @Override
    public boolean isOnline() {
        return capabilities.isOnline();
    }

    /**
     * Request codes 1001 to 1004 answer the waiting jsResponse; for example 1002 with result 2001
     * sends {"token": accessToken}, and 2003 reports the intent's error. Next the file chooser
     * result is routed by API level, and anything else goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == 1001) {

            switch (resultCode) {
                case 2001:
                    String accessToken = intent.getStringExtra("accessToken");
                    String refreshToken = intent.getStringExtra("refreshToken");
                    Map<String, String> result = new HashMap<>();
                    result.put("accessToken", accessToken);
                    result.put("refreshToken", refreshToken);
                    jsResponse.sendMap(result);
                    break;
                case 2002:
                    jsResponse.sendEmpty();
                    break;
                case 2003:
                    jsResponse.sendEmpty();
                    break;
                default:
                    jsResponse.sendEmpty();
                    break;
            }
            return;
        }

        if (requestCode == 1002) {
            if (resultCode == 2001) {
                Map<String, String> result = new HashMap<>();
                result.put("token", intent.getStringExtra("accessToken"));

                jsResponse.sendMap(result);
            } else if (resultCode == 2003) {
                reportAuthError(intent);
            } else {
                Map<String, String> result = new HashMap<>();
                result.put("error", "unknown");
                jsResponse.sendMap(result);
            }
            return;
        }

        if (requestCode == 1003) {
            jsResponse.sendEmpty();
            return;
        }

        if (requestCode == 1004) {
            jsResponse.sendEmpty();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == 100) {
                // Only Lollipop and later use code 100; parseResult turns the result into the Uri
                // array the page expects, and the callback is cleared so it is answered once.
                if (fileChooserCallback == null)
                    return;
                fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                fileChooserCallback = null;
                return;
            }
        } else {
            if (requestCode == 1) {
                if (fileUploadCallback == null)
                    return;

                // A cancelled or empty result sends null; a content Uri that resolves to a file
                // path is sent as a file Uri instead.
                Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                if (result != null) {
                    String path = AppRestarter.getPath(getActivity(), result);
                    if (path != null) {
                        File f = new File(path);
                        result = Uri.fromFile(f);
                    }
                }

                fileUploadCallback.onReceiveValue(result);
                fileUploadCallback = null;
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This fragment acts as its own display condition, and isAllowed answers with isWireless.
        setDisplayCondition(this);
        httpStreamingSupported = getDeviceInfo().supportsHttpStreaming();
        gestureDetector = new GestureDetectorCompat(getActivity(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent ev,
                                    MotionEvent currentEv, float dx, float dy) {
                Logger.debug(LOG_CATEGORY, "onScroll: dy: " + dy + " dX: " + dx);
                // More than 20 px of vertical travel pauses capture; a fling later restarts it in
                // enableHardwareLayer.
                if (Math.abs(ev.getY() - currentEv.getY()) > 20) {
                    disableHardwareLayer();
                }
                // Only single-finger gestures toggle the controls; horizontal travel above 40 px
                // counts as a sideways swipe and is ignored.
                if (ev.getPointerCount() <= 1 && currentEv.getPointerCount() <= 1) {
                    float dX = Math.abs(ev.getX() - currentEv.getX());

                    if (Math.abs(dx) > 40 || Math.abs(dX) > 40) {
                        return false;
                    }
                    try {
                        // A finger moved up by over 50 px hides the controls, down by over 50 px
                        // shows them; for example y 400 to 340 is 60 up and hides them. Exceptions
                        // such as a missing action bar are swallowed.
                        if ((ev.getY() - currentEv.getY()) > 50) {
                            if (actionBar.isShowing()) {
                                hideFullScreenControls();
                                hideNavBar();
                                webView.invalidate();
                            }
                        } else if ((currentEv.getY() - ev.getY()) > 50) {
                            if (!actionBar.isShowing()) {
                                showFullScreenControls();
                                showNavBar();
                                webView.invalidate();
                            }
                        }
                    } catch (Exception e) {
                        return false;
                    }
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent ev, MotionEvent currentEv,
                                   float dx, float dy) {

                Logger.debug(LOG_CATEGORY, "onFling: dy: " + dx + " dX: " + dy);
                // Both gesture callbacks return false, so the detector never consumes events and
                // only drives the layer and controls.
                enableHardwareLayer();
                return false;
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu appears only when unlocked, supported and seekable. Reload, back and forward
        // start disabled; updateNavigationItems enables back and forward from WebView history.
        if (!isLocked() && isSupported() && canSeek()) {
            inflater.inflate(R.menu.web_viewer, menu);

            reloadItem = menu.findItem(R.id.reload);
            reloadItem.setEnabled(false);
            reloadItem.setIcon(R.drawable.ic_refresh_holo_dark);

            if (!isOnline()) {
                menu.findItem(R.id.reload).setVisible(false);
            }

            backItem = menu.findItem(R.id.back);
            backItem.setEnabled(false);
            backItem.setIcon(R.drawable.ic_back_disabled_holo_dark);
            forwardItem = menu.findItem(R.id.forward);
            forwardItem.setEnabled(false);
            forwardItem.setIcon(R.drawable.ic_forward_disabled_holo_dark);
            // EZChannel pages hide back and forward and rely on the bottom navigation instead.
            if ("ezchannel".equals(getCategory())) {
                backItem.setVisible(false);
                forwardItem.setVisible(false);
            }

            if (canMirror()) {
                menu.findItem(R.id.toggle_mirror).setVisible(true);
            } else {
                menu.findItem(R.id.toggle_mirror).setVisible(false);
            }

            MenuItem bookmarkMenuItem = menu.findItem(R.id.add_to_favorites);
            // The bookmark item needs both device support and isRetryable, which requires a
            // capabilities delegate.
            if (DevicePrefs.isBookmarkSupported(getActivity()) && isRetryable()) {
                bookmarkMenuItem.setIcon(R.drawable.ic_add_to_favorites);
            } else {
                bookmarkMenuItem.setVisible(false);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup order matters: the relay server must exist before page loads can inject the video
        // detector, and the EventBus registration here pairs with the unregister in onDestroyView.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The Web Server.
        initRelay();
        setupUrlBar(view);
        setupWebView(view, savedInstanceState);
        initAdsHelper();

        EventBus.getDefault().register(this);

        progressBar = view.findViewById(R.id.progress_bar);
        bufferingIndicator = view.findViewById(R.id.buffering_indicator);
        exitFullScreenButton = view.findViewById(R.id.button_exit_full_screen);
        exitFullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFullScreenControls();
                showNavBar();
            }
        });
        exitToMainButton = view.findViewById(R.id.linearlayout_exit_to_main);
        exitToMainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()) {
                    getActivity().finish();
                }
            }
        });
        // A long press makes the exit button draggable: the touch listener moves it while the
        // finger stays inside the screen and removes itself on ACTION_UP. Returning false lets the
        // long-press gesture continue.
        exitToMainButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                exitToMainButton.setOnTouchListener(new View.OnTouchListener() {
                    private boolean isInsideScreen(View v, MotionEvent event) {
                        boolean inside = false;
                        if (isAdded()) {
                            DisplayMetrics dm = new DisplayMetrics();
                            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                            int screenHeight = dm.heightPixels;
                            int screenWidth = dm.widthPixels;
                            // Checks only the right and bottom edges using half the button size;
                            // with a 1080 px wide screen and a 200 px button, rawX 1000 gives 1100
                            // and the move is skipped.
                            inside = event.getRawX() + v.getWidth() / 2 < screenWidth && event.getRawY() + v.getHeight() / 2 < screenHeight;
                        }
                        return inside;
                    }

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() != MotionEvent.ACTION_DOWN) {
                            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                if (isInsideScreen(v, event)) {
                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(v.getWidth(), v.getHeight());
                                    // The button is centred horizontally on the finger with its
                                    // bottom edge at the finger's height.
                                    layoutParams.leftMargin = (int) (event.getRawX() - v.getWidth() / 2);
                                    layoutParams.topMargin = (int) (event.getRawY() - v.getHeight());
                                    v.setLayoutParams(layoutParams);
                                }
                            }
                        }
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            exitToMainButton.setOnTouchListener(null);
                        }
                        return true;
                    }
                });
                return false;
            }
        });

        navBar = view.findViewById(R.id.nav_bar);
        if (isActive()) {
            exitToMainButton.setVisibility(View.VISIBLE);
        } else {
            exitToMainButton.setVisibility(View.INVISIBLE);
        }
        if (!isStreaming()) {
            navBar.setVisibility(View.GONE);
        }

        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity c = (AppCompatActivity) getActivity();
            actionBar = c.getSupportActionBar();
            toolbarShadow = c.findViewById(R.id.toolbar_shadow);
        }

        // Locked or idle states start without the action bar and nav bar.
        if (isLocked() || isIdle()) {
            hideActionBar();
            navBar.setVisibility(View.GONE);
        }

        if (!isSupported()) {
            hideActionBar();
        }

        bottomNavigation = view.findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {

                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_ezchannel_home:
                                // Each tab loads its channel page in the same WebView, and
                                // returning true keeps the tab marked as selected.
                                webView.loadUrl(EzCastUrls.getChannelHomeUrl(getActivity()));
                                break;
                            case R.id.action_ezchannel_management:
                                webView.loadUrl(EzCastUrls.getChannelManagementUrl(getActivity()));

                                break;
                            case R.id.action_ezchannel_playlist:
                                webView.loadUrl(EzCastUrls.getChannelPlaylistUrl(getActivity()));
                                break;
                            default:
                                break;
                        }
                        return true;
                    }
                });

        // The bar starts visible only on the EZChannel home page.
        if (isEzchannelHome()) {
            bottomNavigation.setVisibility(View.VISIBLE);
        } else {
            bottomNavigation.setVisibility(View.GONE);
        }

        return view;
    }

    private void initRelay() {
        startRelayServer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // State is saved before the page is blanked, so webViewState keeps the real history. The
        // relay server stops and the role listener is removed only when a WebView existed.
        if (webView != null) {
            webView.saveState(webViewState);
            webView.freeMemory();
            webView.stopLoading();
            webView.loadData("", "text/html", "utf-8");
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            stopRelayServer();
            removeRoleListener();
        }

        EventBus.getDefault().unregister(this);

        navBar = null;
    }

    /**
     * Only type 1 events are handled; result code 0 exchanges the event data for tokens through
     * WeChatAuthHelper, and the JSON result or an empty reply goes to the waiting page.
     */
    @Subscribe
    public void onEventMainThread(AuthResultEvent event) {
        Logger.debug(LOG_CATEGORY, "event bus type:" + event.getType());
        if (event.getType() == 1) {
            if (event.getResultCode() == 0) {
                WeChatAuthHelper.fetchAccessToken(event.getData(), new AsyncHttpClient.JSONObjectCallback() {
                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject result) {

                        if (result != null) {
                            jsResponse.sendJson(result);
                        } else {
                            jsResponse.sendEmpty();
                        }
                    }
                });
            } else {
                jsResponse.sendEmpty();
            }
        }
    }

    @Override
    public void onLowMemory() {
        if (webView != null) {
            webView.freeMemory();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.add_to_favorites == item.getItemId()) {
            // With SSO on, bookmarking needs a UGC token; without one the dialog asks the user to
            // sign in and no request is sent.
            if (AccountStore.getUgcToken(getActivity()).isEmpty() && FeatureFlags.isSsoEnabled()) {
                new AlertDialog.Builder(getActivity(), R.style.DialogStyle)
                        .setTitle("Bookmark failed")
                        .setMessage("Sign in to EZCast Account to proceed your bookmark request")
                        .setPositiveButton(android.R.string.ok, null)
                        .create().show();
            } else {
                addBookmark(webView.getTitle(), webView.getUrl());
                Analytics.sendEvent("Web", "Add bookmark", webView.getUrl());
            }

            return true;
        } else if (R.id.toggle_mirror == item.getItemId()) {
            toggleMirror();
            return true;
        } else if (R.id.reload == item.getItemId()) {
            // Reload, back and forward fall through and return false after acting, so the event
            // may still reach other handlers.
            if (pageLoading) {
                stopPageLoading();
            } else {
                reloadPage();
            }
        } else if (R.id.back == item.getItemId()) {
            goBack();
        } else if (R.id.forward == item.getItemId()) {
            goForward();
        } else if (R.id.menu_sketch == item.getItemId()) {
            // The sketch item forwards the selection as a click on its action view.
            item.getActionView().performClick();
            return true;
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // When mirroring, EZBoard pages on a wireless link start hosting through the gateway,
        // while others just start the display. When not mirroring on a wireless link with no
        // active stream, the standby image is shown instead.
        if (isMirroring()) {
            if (ezboardInfo != null && isWireless()) {
                startMirroring();
            } else {
                startDisplay();
            }
        } else {
            if (isWireless() && !isStreamingActive()) {
                StreamingStandby.startStandbyImage(getActivity());
            }
        }
    }

    @Override
    public void onStop() {
        // Display stops before the superclass's onStop, subject to the checks in
        // stopDisplayIfAllowed.
        stopDisplayIfAllowed();
        super.onStop();
    }

    @Override
    public boolean canMirror() {
        return capabilities.canMirror();
    }

    @Override
    public boolean isConnected() {
        if (proxyDelegate != null) {
            return proxyDelegate.isConnected();
        } else {
            return true;
        }
    }

    @Override
    public boolean canSeek() {
        if (capabilities != null) {
            return capabilities.canSeek();
        } else {
            return true;
        }
    }

    /**
     * Needs both the store feature flag and the "ezchannel" category; it decides bottom navigation
     * visibility.
     */
    boolean isEzchannelHome() {
        return FeatureFlags.isEzChannelStoreEnabled() && "ezchannel".equals(getCategory());
    }

    @Override
    public boolean isRetryable() {
        return capabilities.isRetryable();
    }

    @Override
    public boolean isStreaming() {
        if (capabilities != null) {
            return capabilities.isStreaming();
        } else {
            return true;
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.web_viewer;
    }

    @Override
    public boolean isAllowed() {
        // Display-condition answer: the screen display is allowed only on a wireless link.
        return isWireless();
    }

    @Override
    public boolean isSupported() {
        if (capabilities != null) {
            return capabilities.isSupported();
        } else {
            return true;
        }
    }

    @Override
    public boolean isWireless() {
        if (capabilities != null) {
            return capabilities.isWireless();
        } else {
            return true;
        }
    }

    /**
     * The action bar hides only when supported, the floating exit button appears while active, and
     * the bottom bar always hides.
     */
    public void hideFullScreenControls() {
        if (isSupported()) {
            hideActionBar();
        }
        if (isActive()) {
            exitToMainButton.setVisibility(View.VISIBLE);
        }
        hideBottomNavigation();
    }

    public void hideNavBar() {
        if (isStreaming()) {
            if (navBar != null) {
                navBar.setVisibility(View.GONE);
            }
        }
    }


    @Subscribe
    public void onEventMainThread(FacebookLoginEvent event) {
        // A successful login with a token sends the parsed token data to the waiting page; every
        // other outcome replies empty.
        if (event.getResultCode() == Activity.RESULT_OK) {

            LoginResult loginResult = event.getLoginResult();
            if (loginResult.getAccessToken() != null) {
                Map<String, String> facebookInfo = FaceBookHelper.parseFBInfo(loginResult.getAccessToken());
                jsResponse.sendMap(facebookInfo);
            } else {
                jsResponse.sendEmpty();
            }

        } else {
            jsResponse.sendEmpty();
        }
    }

    /**
     * The "requestCode" extra must be present; it is matched against the four action tags set when
     * the auth screens were started. The action "appAuthComplete" means success and anything else
     * is reported as an error through reportAuthError.
     */
    public void handleAppAuthResult(Intent intent) {

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        String requestCode = intent.getStringExtra("requestCode");
        if (requestCode.equals("actionEZChannelAuthRequestLogin")) {
            if (action.equals("appAuthComplete")) {
                String accessToken = intent.getStringExtra("accessToken");
                Map<String, String> result = new HashMap<>();
                result.put("token", accessToken);
                jsResponse.sendMap(result);
            } else {
                reportAuthError(intent);
            }
        } else if (requestCode.equals("actionEZChannelAuthRequestLogout")) {
            if (action.equals("appAuthComplete")) {
                jsResponse.sendEmpty();
            } else {
                reportAuthError(intent);
            }
        } else if (requestCode.equals("actionEZChannelAuthConnectToService")) {
            if (action.equals("appAuthComplete")) {
                jsResponse.sendEmpty();
            } else {
                reportAuthError(intent);
            }
        } else if (requestCode.equals("actionAuthRequest")) {
            if (action.equals("appAuthComplete")) {
                Map<String, String> result = new HashMap<>();
                String accessToken = intent.getStringExtra("accessToken");
                String refreshToken = intent.getStringExtra("refreshToken");
                result.put("accessToken", accessToken);
                result.put("refreshToken", refreshToken);
                jsResponse.sendMap(result);
            } else {
                reportAuthError(intent);
            }
        }
    }

    @Override
    public boolean isBlocked() {
        // Always true, whatever the connection or category.
        return true;
    }
}
