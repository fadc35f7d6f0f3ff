package com.teltetix.iezvu.activity.IdlingResource;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import app.common.AccountStore;
import app.common.EzCastUrls;
import app.util2.UrlEncoder;

import com.teltetix.ezcastpro.R;

/**
 * The account's profile page (signed in with the stored UGC token), where the user edits the account.
 * It answers 30001, so the main screen shows the account again when it closes.
 */
public class AccountEditActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_webview);
        WebView webView = (WebView) findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(EzCastUrls.getProfileUrl(this) + "?token=" + UrlEncoder.encode(AccountStore.getUgcToken(this)));
        setResult(30001);
    }
}
