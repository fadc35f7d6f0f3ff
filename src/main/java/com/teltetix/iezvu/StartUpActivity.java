/*
 * Runs the startup sequence before the main screen. onCreate starts crash reporting, handles the
 * push token and looks up views, records any push click and restart reason, then makes sure the
 * shared EzCast SDK is initialized before calling startAnnouncementOrMain. That method either
 * shows the announcement page with a skip link or moves straight on. When the announcement is
 * shown, its reply decides the next step: a reply with "show" and a url loads the page, and a
 * reply without "show", or a request error, moves on. The finishing check in startIEzVuActivity
 * keeps a late skip or reply from opening a second main screen.
 */
package com.teltetix.iezvu;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.teltetix.androidkit.ezcast.EzCastSdk;
import com.teltetix.ezcastpro.R;
import com.teltetix.iezvu.activity.IEzVuActivity;
import com.teltetix.iezvu.cloudmessage.FcmUtility;
import com.teltetix.iezvu.config.AppConfig;
import app.service2.ProjectorNameFilter;
import app.common.EzCastUrls;
import com.teltetix.iezvu.notification.FcmTokenSender;
import com.crashlytics.android.Crashlytics;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushManager;

import io.fabric.sdk.android.Fabric;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Startup screen. It initializes the EzCast SDK, may show a web announcement, and then opens
 * IEzVuActivity with this intent's extras passed on and finishes.
 */
public class StartUpActivity extends Activity {
    private WebView webView;
    private ImageView progressImageView;
    /**
     * Null unless the launch came from a tapped push message; read later in startIEzVuActivity to
     * override the payload.
     */
    private XGPushClickedResult pushClickedResult = null;
    /**
     * 0 means a normal start. 1 also shows the "stopped by projector" toast, and any non-zero
     * value skips the announcement.
     */
    private int restartReason = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting starts first, so failures in the rest of onCreate are reported.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_start_up);
        checkFcm();
        initViews();

        // Paired with onActivityStoped in onDestroy.
        pushClickedResult = XGPushManager.onActivityStarted(this);
        restartReason = getIntent().getIntExtra("restart reason", 0);

        if(restartReason == 1) {
            Toast.makeText(StartUpActivity.this, getString(R.string.message_stopped_by_projector), Toast.LENGTH_SHORT).show();
        }

        // The shared instance is reused when present; otherwise a new one is built from the key
        // and secret resources.
        EzCastSdk sdk = EzCastSdk.getSharedSdk();
        if(sdk == null)
            sdk = new EzCastSdk(getApplicationContext(), getResources().getString(R.string.amsdk_key), getResources().getString(R.string.amsdk_secret));
        if(!sdk.isInitialized()) {
            // init runs on the thread pool. The check is repeated there because another path may
            // finish initialization in the meantime. onPostExecute then continues on the UI
            // thread.
            new AsyncTask<EzCastSdk, Void, Void>() {
                @Override
                protected Void doInBackground(EzCastSdk... sdk) {
                    if(!sdk[0].isInitialized())
                        sdk[0].init(null, new ProjectorNameFilter());
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    onInitFinished(aVoid);
                }

                protected void onInitFinished(Void aVoid) {
                    startAnnouncementOrMain();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sdk);
        }else{
            startAnnouncementOrMain();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        XGPushManager.onActivityStoped(this);
    }

    private void initViews(){
        webView = (WebView) findViewById(R.id.webview);
        progressImageView = (ImageView)findViewById(R.id.progress_imageview);
    }

    /**
     * Left empty so Back cannot leave the startup screen; the user leaves only through skip or the
     * automatic flow.
     */
    @Override
    public void onBackPressed() {
        // do nothing.
    }

    private void startAnnouncementOrMain() {
        // The announcement appears only when the embedded web feature is on and this is a normal
        // start; restartReason 1 goes straight to the main screen.
        if(AppConfig.isEmbeddedWebEnabled() && restartReason == 0) {
            // The skip link is wired before the request starts, so the user can move on at any
            // point while it loads.
            findViewById(R.id.skip_textview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startIEzVuActivity();
                }
            });
            showAnnouncement();
        }else {
            startIEzVuActivity();
        }
    }

    private void showAnnouncement() {
        findViewById(R.id.announce_board_place).setVisibility(View.VISIBLE);
        configureWebView(webView);
        com.koushikdutta.async.http.AsyncHttpGet request = new com.koushikdutta.async.http.AsyncHttpGet(EzCastUrls.getAnnounceUrl(getApplicationContext()));
        // A 3-second limit; a timeout arrives as an error and leads straight to the main screen.
        request.setTimeout(3000);
        showProgress();
        com.koushikdutta.async.http.AsyncHttpClient.getDefaultInstance().executeJSONObject(request, new com.koushikdutta.async.http.AsyncHttpClient.JSONObjectCallback() {

            @Override
            public void onCompleted(Exception e, com.koushikdutta.async.http.AsyncHttpResponse info, JSONObject jsonObject) {
                // A reply with no error but no JSON object does nothing here, so the spinner keeps
                // running and only the skip link moves on.
                if(null == e) {
                    if(jsonObject != null) {
                        hideProgress();
                        if (jsonObject.optBoolean("show")) {
                            String url = jsonObject.optString("url");
                            // For example, {"show":true,"url":""} hides the spinner but loads
                            // nothing, leaving the blank board until the user skips.
                            if (!url.isEmpty()) {
                                loadPageUrl(url);
                            }
                        } else {
                            startIEzVuActivity();
                        }
                    }
                } else {
                    // The main screen is started before the error is printed.
                    startIEzVuActivity();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The request callback may arrive off the UI thread, hence runOnUiThread. The view's
     * background must be an AnimationDrawable for the cast to succeed.
     */
    private void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressImageView.setVisibility(View.VISIBLE);
                AnimationDrawable anim = (AnimationDrawable) progressImageView.getBackground();
                anim.start();
            }
        });
    }

    private void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressImageView.setVisibility(View.GONE);
                AnimationDrawable anim = (AnimationDrawable) progressImageView.getBackground();
                anim.stop();
            }
        });
    }

    private void loadPageUrl(final String url) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(webView != null) {
                    webView.loadUrl(url);
                }
            }
        });
    }

    /**
     * Forwards mode_selection (default 0), the "payload" extra, the "web shared bundle" intent and
     * the push payload. Put last, the push payload replaces any intent payload. Once this screen is
     * finishing, a later skip or announcement reply starts nothing.
     */
    private void startIEzVuActivity() {
        if (isFinishing()) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), IEzVuActivity.class);
        // The mode defaults to 0 when the launching intent has no mode extra.
        intent.putExtra("com.teltetix.iezvu.mode_selection", getIntent().getIntExtra("com.teltetix.iezvu.mode_selection", 0));
        if(getIntent().getExtras() != null) {
            String payload = (String) getIntent().getExtras().get("payload");
            if (payload != null && !payload.isEmpty()) {
                intent.putExtra("payload", payload);
            }
        }

        Intent bundleIntent = getIntent().getParcelableExtra("web shared bundle");
        if(null != bundleIntent) {
            intent.putExtra("web shared bundle", bundleIntent);
        }
        // The push custom content must be JSON with a "payload" string. Otherwise the
        // JSONException is printed and any payload from the launching intent is kept.
        if (null != pushClickedResult) {
            String customContent = pushClickedResult.getCustomContent();
            try {
                JSONObject object = new JSONObject(customContent);
                String payloadUrl = object.getString("payload");
                intent.putExtra("payload", payloadUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        startActivity(intent);
        // Finishing after the start keeps this screen out of the back stack, and it makes
        // isFinishing true for any later call.
        finish();
    }

    /**
     * With an existing token, it is sent again through FcmTokenSender; without one, registration
     * starts only when FcmUtility says it is needed.
     */
    private void checkFcm() {
        if(FcmUtility.getToken(this) != null) {
            FcmTokenSender sender = new FcmTokenSender();
            sender.setContext(this);
            sender.execute();
        }else{
            if(FcmUtility.isRegistrationNeeded(this)) {
                new FcmUtility(this).register();
            }
        }
    }

    /**
     * The settings go to the view passed in, but the client goes to the field. showAnnouncement
     * passes the field, so both reach the same view.
     */
    private void configureWebView(WebView webView) {
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setDomStorageEnabled(true);

        // Mixed-content mode and third-party cookie control exist only from API 21, so older
        // devices keep their defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        // Bind the setting action to actual WebView.
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
    }
}
