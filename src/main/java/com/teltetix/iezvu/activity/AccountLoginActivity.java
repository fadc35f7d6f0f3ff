/*
 * Hosts the account sign-in web page in a WebView and connects it to native sign-in flows through
 * named JsBridge handlers. onCreate starts a local HTTP relay server, sets up the WebView and
 * registers the handlers, and each finished page load injects a video-detect script aimed at the
 * relay server plus an SSO proxy stub. Google, WeChat and Facebook requests from the page store
 * their JsEventResponse in authResultCallback. The outcome arrives later through onNewIntent,
 * onActivityResult or an EventBus event, which answers that stored response. An SSO sign-in
 * message stores the UGC token, fetches the profile and sets result 30001; onAuthEnd sets 30002
 * and finishes, and onDestroy stops the relay server and unregisters from EventBus.
 */
package com.teltetix.iezvu.activity;

import app.auth.AppStorage;
import com.teltetix.ezdisplay.helper.WeChatAuthHelper;
import app.common.AccountStore;
import app.common.DebugHistory;
import app.common.EzCastUrls;
import app.control.HttpTask;
import app.control.MediaPlayerManager;
import app.js.JavaScriptHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.teltetix.androidaiurjsproxy.http.HttpRelayServer;
import com.teltetix.androidkit.ezcast.DeviceInfo;
import com.teltetix.ezcastpro.R;
import com.teltetix.ezdisplay.utils.AppUtils;
import com.teltetix.iezvu.demo.DemoDeviceInfo;
import com.teltetix.iezvu.helper.CustomWebClient;
import com.facebook.AccessToken;
import com.facebook.FaceBookHelper;
import com.facebook.login.LoginResult;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import app.util.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.event.FacebookLoginEvent;
import app.event.AuthResultEvent;

import com.teltetix.androidaiurjsproxy.bridge.JsBridge;
import com.teltetix.androidaiurjsproxy.bridge.JsBridgeManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountLoginActivity extends AppCompatActivity {
    private static final String TAG= "AccountLoginActivity";
    private WebView webView;
    private ProgressDialog progressDialog;
    /**
     * Response of the latest Google, WeChat or Facebook request from the page; each of those
     * handlers overwrites it, so later intents and events only ever answer the most recent
     * request.
     */
    private JsBridge.JsEventResponse authResultCallback;
    private JavaScriptHelper ssoScriptHelper = new JavaScriptHelper();
    /**
     * Read from the "needskip" extra in onCreate before setupWebView runs, where true appends
     * "/skip" to the login URL.
     */
    private boolean needSkip = false;
    /**
     * Set in initRelayServer before the WebView loads anything, so injectVideoDetectScript can
     * read its URL; set back to null in stopRelayServer.
     */
    private HttpRelayServer relayServer = null;

    private final WebChromeClient chromeClient = new CustomWebClient(this);

    /**
     * Does nothing before setupWebView creates the dialog, or once the activity is finishing.
     */
    private void hideProgressDialog() {
        if(!isFinishing() && progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * With a Facebook token already present, the page is answered at once with the parsed token
     * info; otherwise the SDK login starts and its outcome comes back as a FacebookLoginEvent.
     */
    private void loginWithFacebook() {
        if(AccessToken.getCurrentAccessToken() == null) {
            FaceBookHelper.login(this);
        } else {
            Map<String, String> results = FaceBookHelper.parseFBInfo(AccessToken.getCurrentAccessToken());
            authResultCallback.respondWithMap(results);
        }
    }

    /**
     * Requests the profile for ugcToken from the cloud base URL; a body with a "data" object is
     * stored as user info and sets result 30001. shouldClose decides whether the activity finishes
     * after success or a failed request, while a body without "data" or one that fails to parse
     * leaves it open either way.
     */
    private void fetchUserProfile(String ugcToken, boolean shouldClose) {
        HttpTask httpTask = new HttpTask();
        final String profileUrl = EzCastUrls.getCloudBaseUrl(this) + "/ugc/api/auth/profile?token=" + ugcToken;
        final boolean closeCurrentTab = shouldClose;
        httpTask.setCallback(new HttpTask.HttpTaskCallback() {
            @Override
            public void onFailure() {
                Logger.debug(TAG,"get data fail");
                if (closeCurrentTab) finish();
            }
            @Override
            public void onSuccess(String bodyData) {
                Logger.debug(TAG,"get data successfully" + bodyData);
                try {
                    JSONObject jsonObject = new JSONObject(bodyData);
                    if (jsonObject.has("data")) {
                        jsonObject = jsonObject.getJSONObject("data");
                        AccountStore.setUserInfo(AccountLoginActivity.this, jsonObject.toString());
                        setResult(30001);
                        if (closeCurrentTab) finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // The thread-pool executor lets this request run in parallel instead of queuing behind
        // other AsyncTasks on the default serial executor.
        httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, profileUrl);
    }

    /**
     * Sends the page a map with the single key "error"; a null intent gives "unknown", otherwise
     * the value is whatever the "error" extra holds, which is null if the extra is absent.
     */
    private void handleAuthError(Intent intent) {
        String errorMessage = "unknown";
        if (intent != null) errorMessage = intent.getStringExtra("error");
        Map<String,String> params = new HashMap<>();
        params.put("error", errorMessage);
        authResultCallback.respondWithMap(params);
    }

    /**
     * Sets up the WebView and its dialog, loads the login URL and registers the bridge handlers;
     * relayServer must already be set by initRelayServer for video-detect injection to run.
     */
    @SuppressLint("JavascriptInterface")
    private void setupWebView() {
        webView = (WebView) findViewById(R.id.webview);
        // WebView Setting
        WebSettings settings = webView.getSettings();
        // The sign-in page and the injected scripts need JavaScript, and DOM storage lets the page
        // use web storage.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, final String url) {
                // Runs for every finished load, including later navigations, so both scripts are
                // injected again into each new page.
                super.onPageFinished(view, url);
                hideProgressDialog();
                injectVideoDetectScript();
                injectSSOProxyScript();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showProgressDialog();
            }
        });
        // Created before loadUrl, so the first onPageStarted finds a dialog to show.
        progressDialog = new ProgressDialog(this, android.R.style.Theme_Material_Dialog);
        progressDialog.setCancelable(false);

        // For example, a login URL ending in "/login" becomes "/login/skip" when needSkip is true.
        String url = EzCastUrls.getLoginUrl(this);
        if (needSkip) {
            url = url + "/skip";
        }
        webView.loadUrl(url);
        // Attaches the bridge to this activity and WebView, then registers the handlers by event
        // name.
        registerJsBridgeHandlers(this, webView);
    }

    /**
     * Called from onCreate before setupWebView so relayServer is set by the time the first page
     * finishes.
     */
    private void initRelayServer() {
        // Start Relay Server
        startRelayServer();
    }

    /**
     * On KitKat and later the script runs through evaluateJavascript with no result callback;
     * older versions load it as a "javascript:" URL. A null webView makes this a no-op.
     */
    @SuppressLint("NewApi")
    private void evaluateScript(String script) {
        if (webView == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(script, null);
        } else {
            String js = "javascript:" + script;
            webView.loadUrl(js);
        }
    }

    /**
     * Skipped when there is no relay server; otherwise the script built from the relay server URL
     * and the target chosen by selectScript is injected into the current page.
     */
    private void injectVideoDetectScript() {
        Logger.debug(TAG, "injectJavaScriptToDetectVideoElement");
        if (relayServer != null) {
            String targetUrl = ssoScriptHelper.selectScript(this, null);
            String script = ssoScriptHelper.buildScript(this, relayServer.getUrl(), targetUrl);
            JavaScriptHelper.executeJavascript(this, webView, script);
        }
    }

    /**
     * A missing stub resource is only printed, so the page carries on without the SSO proxy.
     */
    private void injectSSOProxyScript() {
        Logger.debug("AccountLoginActivity", "injectSSOProxyJavaScript");
        try {
            String ssoProxyScript = ssoScriptHelper.getStubScript(this);
            evaluateScript(ssoProxyScript);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The url argument of the "ssoOnUserSignIn" event is a JSON payload; closeCurrentTab defaults
     * to false. For example {"ugcToken":"t","closeCurrentTab":true} stores "t", fetches the
     * profile and finishes once the request completes; without "ugcToken" nothing is stored or
     * fetched, and malformed JSON is only printed.
     */
    private void handleSsoSignIn(String data) {
        // the sign-in payload carries the ugc token, so it is not logged
        Logger.debug("AccountLoginActivity", "handleSsoSignIn");
        try {
            JSONObject dataObj = new JSONObject(data);
            boolean closeCurrentTab = dataObj.optBoolean("closeCurrentTab", false);
            if (dataObj.has("ugcToken")) {
                String ugcToken = dataObj.getString("ugcToken");
                AccountStore.setUgcToken(AccountLoginActivity.this, ugcToken);
                fetchUserProfile(ugcToken, closeCurrentTab);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void registerJsBridgeHandlers(Activity activity, WebView webView) {
        JsBridgeManager.getInstance().attach(activity, webView);

        JsBridge.JsEventCallback callback = new JsBridge.JsEventCallback() {
            @Override
            public void onEvent(String url, JsBridge.JsEventResponse response) {
                Logger.debug(TAG, "getGoogleAuthTokens");
                // Stored before AppAuthActivity starts, so onNewIntent has a response to answer
                // when the result comes back.
                AccountLoginActivity.this.authResultCallback = response;
                AccountLoginActivity.this.launchAppAuthActivity();
            }
        };
        JsBridgeManager.getInstance().register("getGoogleAuthTokens", callback);

        JsBridge.JsEventCallback wechatCallback = new JsBridge.JsEventCallback() {
            @Override
            public void onEvent(String url, JsBridge.JsEventResponse response) {
                Logger.debug(TAG, "getWeChatAuthTokens");
                authResultCallback = response;
                // The outcome of the WeChat login returns as an AuthResultEvent of type 1, handled
                // in onEventMainThread.
                WeChatAuthHelper.startWeChatLogin(AccountLoginActivity.this, response);
            }
        };
        JsBridgeManager.getInstance().register("getWeChatAuthTokens", wechatCallback);

        JsBridge.JsEventCallback fbCallback = new JsBridge.JsEventCallback() {
            @Override
            public void onEvent(String url, JsBridge.JsEventResponse response) {
                Logger.debug(TAG, "getFBAuthTokens");
                authResultCallback = response;
                loginWithFacebook();
            }
        };
        JsBridgeManager.getInstance().register("getFBAuthTokens", fbCallback);

        JsBridge.JsEventCallback ssoSignInCb = new JsBridge.JsEventCallback() {
            @Override
            public void onEvent(String url, JsBridge.JsEventResponse response) {
                Logger.debug(TAG, "ssoOnUserSignIn");
                // For this event the url argument carries the JSON sign-in payload, not a URL.
                handleSsoSignIn(url);
            }
        };
        JsBridgeManager.getInstance().register("ssoOnUserSignIn", ssoSignInCb);


        // A demo device is answered with an empty response so the page sees no real device; a
        // JSONException is only logged and leaves the request unanswered.
        JsBridgeManager.getInstance().register("getConnectedDevice", new JsBridge.JsEventCallback() {
            @Override
            public void onEvent(String url, JsBridge.JsEventResponse response) {
                try {
                    DeviceInfo deviceInfo = MediaPlayerManager.getInstance().getDeviceInfo();
                    if (deviceInfo instanceof DemoDeviceInfo) {
                        response.respondEmpty();
                    } else {
                        response.respondWithJson(AppUtils.buildDeviceJson(deviceInfo));
                    }
                }catch (JSONException e) {
                    Logger.error(TAG, "Cannot getConnectedDevice for device: " + MediaPlayerManager.getInstance().getDeviceInfo() + " with error: " + e.getMessage());
                }
            }
        });

        JsBridgeManager.getInstance().register("getAppInfo", new JsBridge.JsEventCallback() {
            @Override
            public void onEvent(String url, final JsBridge.JsEventResponse response) {
                // The advertising ID lookup blocks, so it runs in doInBackground; after any of the
                // three exceptions info stays null and "adid" is left out of the map.
                new AsyncTask<Void, Void, AdvertisingIdClient.Info>() {
                    @Override
                    protected AdvertisingIdClient.Info doInBackground(Void... params) {
                        AdvertisingIdClient.Info info = null;
                        try {
                            info = AdvertisingIdClient.getAdvertisingIdInfo(AccountLoginActivity.this);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (GooglePlayServicesNotAvailableException e) {
                            e.printStackTrace();
                        } catch (GooglePlayServicesRepairableException e) {
                            e.printStackTrace();
                        }
                        return info;
                    }

                    @Override
                    protected void onPostExecute(AdvertisingIdClient.Info info) {
                        Map<String, String> hashMap = new HashMap<String, String>();
                        hashMap.put("os", AppUtils.getPlatform());
                        hashMap.put("osVersion", AppUtils.getOsVersion());
                        hashMap.put("appVersion", AppUtils.getAppVersionName(AccountLoginActivity.this));
                        hashMap.put("protocolVersion", AppUtils.getProtocolVersion(AccountLoginActivity.this));
                        hashMap.put("aiurVersion", DebugHistory.getUniqueId(AccountLoginActivity.this));
                        hashMap.put("locale", AppUtils.getLocaleTag());
                        hashMap.put("language", AppUtils.getLanguage());
                        hashMap.put("appId", AppUtils.getPackageName(AccountLoginActivity.this));
                        hashMap.put("preferredStorage", AppUtils.getPreferredStorage(AccountLoginActivity.this));
                        hashMap.put("deviceToken", AppUtils.getDeviceToken());
                        if(info != null) {
                            String adid = info.getId();
                            if(adid != null) {
                                hashMap.put("adid", adid);
                            }
                        }

                        long firstTimeLaunchApp = AppStorage.getFirstLaunchTime(AccountLoginActivity.this);
                        hashMap.put("mobile-registration-token", AccountStore.getMobileToken(AccountLoginActivity.this));
                        // The stored launch time is in milliseconds and is sent in whole seconds,
                        // e.g. 5,500 becomes "5".
                        hashMap.put("app-first-launch-time", String.valueOf(firstTimeLaunchApp/1000));
                        response.respondWithMap(hashMap);
                    }
                }.execute();
            }
        });

        // Answers the page before setting result 30002 and closing the activity.
        JsBridgeManager.getInstance().register("onAuthEnd", new JsBridge.JsEventCallback() {
            @Override
            public void onEvent(String url, JsBridge.JsEventResponse response) {
                Logger.debug(TAG, "onAuthEnd");
                response.respondEmpty();
                setResult(30002);
                AccountLoginActivity.this.finish();
            }
        });
    }

    private void showProgressDialog() {
        if(!isFinishing() && progressDialog != null) {
            progressDialog.show();
            progressDialog.setContentView(R.layout.progress_dlg);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    private void startRelayServer() {
        relayServer = new HttpRelayServer(getApplicationContext());
        relayServer.start();
    }

    /**
     * Relies on onCreate having started the server, since relayServer is dereferenced without a
     * check.
     */
    private void stopRelayServer() {
        relayServer.stop();
        relayServer = null;
    }

    /**
     * Starts AppAuthActivity with completion and cancel intents built for this class and tagged
     * "actionAuthRequest"; onNewIntent handles intents whose "requestCode" extra matches that tag.
     */
    public void launchAppAuthActivity() {
        Logger.debug(TAG, "getGoogleAuthTokens");
        Intent intent = new Intent(AccountLoginActivity.this, AppAuthActivity.class);
        intent.setAction("actionAuthRequest");
        intent.putExtra("completeIntent", WeChatAuthHelper.createAuthCompleteIntent(this, AccountLoginActivity.this.getClass(), "actionAuthRequest"));
        intent.putExtra("cancelIntent", WeChatAuthHelper.createAuthCanceledIntent(this, AccountLoginActivity.this.getClass(), "actionAuthRequest"));
        startActivity(intent);
    }
    /**
     * Only request code 1001 is handled: result 2001 forwards the access and refresh token extras,
     * and every other result code answers the page with an empty response.
     */
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 1001: {
                switch (resultCode) {
                    case 2001: {
                        String accessToken = intent.getStringExtra("accessToken");
                        String refreshToken = intent.getStringExtra("refreshToken");
                        HashMap<String, String> hashMap = new HashMap<String, String>();
                        hashMap.put("accessToken", accessToken);
                        hashMap.put("refreshToken", refreshToken);
                        authResultCallback.respondWithMap(hashMap);
                        break;
                    }
                    case 2002: {
                        authResultCallback.respondEmpty();
                        break;
                    }
                    case 2003:
                        authResultCallback.respondEmpty();
                        break;
                    default: {
                        authResultCallback.respondEmpty();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Walks back through the WebView history first and leaves the activity only when there is no
     * page to return to.
     */
    @Override
    public void onBackPressed() {
        if(webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    /**
     * needskip is read before setupWebView uses it, and the relay server starts before any page
     * can finish and need its URL.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_webview);
        needSkip = getIntent().getBooleanExtra("needskip", false);
        initRelayServer();
        setupWebView();
        EventBus.getDefault().register(this);
    }

    /**
     * A dialog still showing is dismissed before the window goes away, then the relay server is
     * stopped and EventBus registration ends.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        stopRelayServer();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Handles only type 1 events. Error code 0 exchanges the auth code through
     * WeChatAuthHelper.fetchAccessToken and answers with the JSON result, or empty when none comes
     * back; any other error code answers empty at once.
     */
    @Subscribe
    public void onEventMainThread(AuthResultEvent authResultEvent) {
        Logger.debug(TAG, "event bus type:" + authResultEvent.getType());
        if (authResultEvent.getType() == 1) {
            if (authResultEvent.getErrorCode() == 0) {
                WeChatAuthHelper.fetchAccessToken(authResultEvent.getAuthCode(), new AsyncHttpClient.JSONObjectCallback() {
                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject result) {
                        if (result != null) {
                            authResultCallback.respondWithJson(result);
                        } else {
                            authResultCallback.respondEmpty();
                        }
                    }
                });
            } else {
                authResultCallback.respondEmpty();
            }
        }
    }

    /**
     * setIntent makes getIntent return this latest intent. Intents without an action are ignored;
     * for the "actionAuthRequest" tag, action "appAuthComplete" forwards the tokens and any other
     * action is reported through handleAuthError.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String action = intent.getAction();
        if (action == null) return;

        String requestCode = intent.getStringExtra("requestCode");
        if (requestCode.equals("actionAuthRequest")) {
            if (action.equals("appAuthComplete")) {
                Map<String, String> hashMap = new HashMap<String, String>();
                String accessToken = intent.getStringExtra("accessToken");
                String refreshToken = intent.getStringExtra("refreshToken");

                hashMap.put("accessToken", accessToken);
                hashMap.put("refreshToken", refreshToken);
                authResultCallback.respondWithMap(hashMap);
            } else {
                handleAuthError(intent);
            }
        }
    }
    /**
     * Only RESULT_OK with an access token sends the parsed Facebook info; every other outcome
     * answers the page with an empty response.
     */
    @Subscribe
    public void onEventMainThread(FacebookLoginEvent event) {
        if (event.getResultCode() == Activity.RESULT_OK) {
            LoginResult result = event.getLoginResult();
            if(result.getAccessToken() != null) {
                Map<String, String> results = FaceBookHelper.parseFBInfo(result.getAccessToken());
                authResultCallback.respondWithMap(results);
            } else {
                authResultCallback.respondEmpty();
            }
        } else {
            authResultCallback.respondEmpty();
        }
    }
}
