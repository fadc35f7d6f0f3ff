/*
 * Drives native ads for content in a WebView and reports ad status back to that page's script.
 * loadAd and showAd bind an AdInfo to a controller chosen by ad type and source, and remember the
 * WebView. reportStatus then serializes the AdInfo to JSON and calls
 * aiurService.reportNativeADStatus inside that WebView. The controller and WebView are shared
 * state that each bind replaces, so later calls act on the most recently bound ad.
 */
package com.teltetix.ezdisplay.helper;

import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import app.ads.AdController;
import app.ads.AdInfo;
import app.ads.AdmobInterstitialAd;
import app.ads.AdmobRewardedVideoAd;
import app.ads.DfpInterstitialAd;
import app.ads.DfpRewardedVideoAd;

import com.google.gson.Gson;

public class AdsHelper {

    private Context context;
    private AdController adHandler;
    private WebView webView;

    public AdsHelper(Context context) {
        this.context = context;
    }

    /**
     * Maps type "interstitial" or "reward" with source "admob" or "dfp" to one of four
     * controllers, each of which receives this helper. Any other type and source pair yields null.
     */
    private AdController createAdHandler(Context context, AdInfo info) {

        switch (info.getType()) {
            case "interstitial":
                if (info.getSource().equals("admob")) {
                    return new AdmobInterstitialAd(context, info, this);
                } else if (info.getSource().equals("dfp")) {
                    return new DfpInterstitialAd(context, info, this);
                }
                break;
            case "reward":
                if (info.getSource().equals("admob")) {
                    return new AdmobRewardedVideoAd(context, info, this);
                } else if (info.getSource().equals("dfp")) {
                    return new DfpRewardedVideoAd(context, info, this);
                }
                break;
        }
        return null;
    }

    private void bindAd(AdInfo info, WebView webView) {
        this.webView = webView;
        adHandler = createAdHandler(context, info);
    }

    /**
     * Does nothing until a bind has stored a WebView. On KitKat and later the script is evaluated
     * directly; earlier versions run it through a javascript: URL.
     */
    public void runScript(String js) {
        if (webView == null)
            return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(js, null);
        } else {
            webView.loadUrl("javascript:" + js);
        }
    }

    public void showAd(AdInfo info, final WebView webView) {
        bindAd(info, webView);
        adHandler.display(true);
    }

    public void reportStatus(AdInfo info, String status) {
        Gson gson = new Gson();
        info.setStatus(status);
        String json = gson.toJson(info);
        runScript("aiurService.reportNativeADStatus(" + json + ")");
    }

    public void loadAd(AdInfo info, final WebView webView) {
        // When skipLoading is the string "true", no new bind happens, and the controller from the
        // previous load or show is loaded again.
        boolean cacheOnly = info.getSkipLoading() != null && info.getSkipLoading().equals("true");

        if (!cacheOnly) {
            bindAd(info, webView);
        }
        adHandler.load();
    }
}
