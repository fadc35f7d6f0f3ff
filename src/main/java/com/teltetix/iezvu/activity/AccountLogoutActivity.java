/*
 * Hosts the account sign-out page in a WebView and clears local account state when the page
 * reports a sign-out. onCreate sets up the WebView, loads the logout URL and registers the single
 * "ssoOnUserSignOut" bridge handler, and each finished page gets the SSO proxy stub injected. A
 * sign-out payload without an "error" key clears the stored UGC token, user info, mobile token and
 * cookies, logs out of Facebook and sets result 30001. The payload's closeCurrentTab flag decides
 * whether the activity finishes, whether or not an error was reported.
 */
package com.teltetix.iezvu.activity;

import app.common.AccountStore;
import app.common.EzCastUrls;
import app.js.JavaScriptHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.teltetix.ezcastpro.R;
import com.facebook.FaceBookHelper;

import app.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import com.teltetix.androidaiurjsproxy.bridge.JsBridge;
import com.teltetix.androidaiurjsproxy.bridge.JsBridgeManager;

public class AccountLogoutActivity extends AppCompatActivity {

    private WebView webView;
    private ProgressDialog progressDialog;
    private JavaScriptHelper ssoScriptHelper = new JavaScriptHelper();

    private void hideProgressDialog() {
        if(progressDialog != null) progressDialog.dismiss();
    }

    /**
     * Shows the progress dialog while each page loads and injects the SSO stub once it finishes;
     * the dialog is created before loadUrl so the first onPageStarted finds it.
     */
    @SuppressLint("JavascriptInterface")
    private void setupWebView() {
        webView = (WebView) findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        // The logout page and the injected stub need JavaScript, and DOM storage lets the page use
        // web storage.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, final String url) {
                super.onPageFinished(view, url);
                hideProgressDialog();
                injectSSOProxyScript();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showProgressDialog();
            }
        });
        progressDialog = new ProgressDialog(this, android.R.style.Theme_Material_Dialog);
        progressDialog.setCancelable(false);

        String url = EzCastUrls.getLogoutUrl(this);
        webView.loadUrl(url);
        registerJsBridgeHandlers(this, webView);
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
     * A missing stub resource is only printed, so the page carries on without the SSO proxy.
     */
    private void injectSSOProxyScript() {
        Logger.debug("AccountLogoutActivity", "injectSSOProxyJavaScript");
        try {
            String ssoProxyScript = ssoScriptHelper.getStubScript(this);
            evaluateScript(ssoProxyScript);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The payload comes from the bridge event's url argument. For example
     * {"error":"x","closeCurrentTab":true} clears nothing yet still finishes, while {} clears
     * everything and stays open; malformed JSON is only printed.
     */
    private void handleSsoSignOut(String data) {
        Logger.debug("AccountLogoutActivity", data);
        try {
            JSONObject dataObj = new JSONObject(data);
            boolean closeCurrentTab = dataObj.optBoolean("closeCurrentTab", false);
            if (!dataObj.has("error")) {
                AccountStore.clearUgcToken(AccountLogoutActivity.this);
                AccountStore.clearUserInfo(AccountLogoutActivity.this);
                AccountStore.clearMobileToken(AccountLogoutActivity.this);
                AccountStore.clearCookies(AccountLogoutActivity.this);
                FaceBookHelper.logout();
                setResult(30001);
            }
            if (closeCurrentTab) finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void registerJsBridgeHandlers(Activity activity, WebView webView) {
        JsBridgeManager.getInstance().attach(activity, webView);

        JsBridge.JsEventCallback ssoSignOutCb = new JsBridge.JsEventCallback() {
            @Override
            public void onEvent(String url, JsBridge.JsEventResponse response) {
                Logger.debug("AccountLogoutActivity", "ssoOnUserSignOut");
                handleSsoSignOut(url);
            }
        };
        JsBridgeManager.getInstance().register("ssoOnUserSignOut", ssoSignOutCb);
    }

    /**
     * The custom layout is set after show(), once the dialog has built its own content, and the
     * transparent window background leaves only that layout visible.
     */
    private void showProgressDialog() {
        if(progressDialog != null) {
            progressDialog.show();
            progressDialog.setContentView(R.layout.progress_dlg);
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_webview);
        setupWebView();
    }
}
