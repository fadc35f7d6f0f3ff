/*
 * Wraps an SDK interstitial behind AdController and reports its listener callbacks to AdsHelper as
 * status strings. Every SDK call runs inside a runnable posted to one main-thread Handler. The
 * constructor queues SDK setup and creation of the ad, and later load or display calls queue
 * behind it, so the ad object exists before it is used. display(false) arms pendingShow and loads;
 * the loaded callback then shows the ad once, and a failed load disarms it.
 */
package app.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.teltetix.ezdisplay.helper.AdsHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

import app.util.Logger;

public class AdmobInterstitialAd extends AdListener implements AdController {
    private InterstitialAd interstitialAd;
    /**
     * Supplies the ad unit id and is passed back with every status report, so the helper can tell
     * which ad fired.
     */
    private AdInfo config;
    private AdsHelper helper;
    /**
     * Bound to the main looper; its queue runs runnables in post order, which keeps the setup
     * posted by the constructor ahead of any later load or show.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    // Show the ad as soon as it has loaded
    private boolean pendingShow = false;

    public AdmobInterstitialAd(Context context, AdInfo config, AdsHelper helper) {
        this.config = config;
        this.helper = helper;
        initAd(context, config.getAdID());
    }

    /**
     * Deferred: interstitialAd stays null until this runnable has run on the main thread, and the
     * listener is attached before any load can be posted.
     */
    private void initAd(final Context context, final String adUnitId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                initSdk(context, adUnitId);
                interstitialAd = new InterstitialAd(context);
                interstitialAd.setAdUnitId(adUnitId);
                interstitialAd.setAdListener(AdmobInterstitialAd.this);
            }
        });
    }

    private void initSdk(Context context, String adUnitId) {
        // The Mobile Ads SDK is initialized with the application id from the manifest before the ad
        // object is created.
        MobileAds.initialize(context);
    }

    private void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    private void showAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                interstitialAd.show();
            }
        });
    }

    @Override
    public void load() {
        loadAd();
    }

    @Override
    public void display(boolean immediately) {
        if (immediately) {
            // No load is requested on this path, so it relies on an ad loaded earlier through
            // load().
            showAd();
        } else {
            // Armed before the load is posted, so the loaded callback for this request already
            // sees it.
            pendingShow = true;
            loadAd();

        }
    }

    @Override
    public void onAdClicked() {
        super.onAdClicked();
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
        helper.reportStatus(config, "InterstitialDidDismissScreen");
    }

    @Override
    public void onAdFailedToLoad(LoadAdError adError) {
        // Each part of the error is logged separately, and the whole error is logged once more
        // through its toString.
        adError.getDomain();
        Logger.log("AdmobInterstitialAd", "errorCode : " + adError.getCode());
        Logger.log("AdmobInterstitialAd", "errorMessage : " + adError.getMessage());
        Logger.log("AdmobInterstitialAd", "responseInfo : " + adError.getResponseInfo());
        Logger.log("AdmobInterstitialAd", "cause : " + adError.getCause());
        Logger.log("AdmobInterstitialAd", adError.toString());
        // Disarms the pending show, so a later load started through load() only reports when it
        // completes and does not show the ad.
        pendingShow = false;
        helper.reportStatus(config, "InterstitialDidFailedLoad");
    }

    @Override
    public void onAdImpression() {
        super.onAdImpression();
    }

    @Override
    public void onAdLeftApplication() {
        super.onAdLeftApplication();
        helper.reportStatus(config, "InterstitialWillLeaveApplication");
    }

    @Override
    public void onAdLoaded() {
        helper.reportStatus(config, "InterstitialDidCompleteLoad");
        // Example: display(false) sets pendingShow and posts a load; here the status is reported,
        // the flag is cleared and a show is posted, so a second load through load() will not show
        // it again.
        if (pendingShow) {
            pendingShow = false;
            showAd();
        }
    }

    @Override
    public void onAdOpened() {
        super.onAdOpened();
        helper.reportStatus(config, "InterstitialWillPresentScreen");
    }
}
