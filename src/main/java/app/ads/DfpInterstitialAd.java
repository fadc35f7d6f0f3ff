/*
 * Wraps a publisher interstitial behind AdController and reports its listener callbacks to
 * AdsHelper as status strings. Setup, loading and showing each run in a runnable posted to one
 * main-thread Handler, so the ad object built by the constructor's runnable exists before a queued
 * load or show uses it. display(false) arms pendingShow and loads; onAdLoaded then shows the ad
 * once, while a failed load clears the flag.
 */
package app.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.teltetix.ezdisplay.helper.AdsHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

import app.util.Logger;

public class DfpInterstitialAd extends AdListener implements AdController {
    private PublisherInterstitialAd publisherInterstitialAd;
    /**
     * Holds the ad unit id and is handed back to the helper with each status report.
     */
    private AdInfo config;
    private AdsHelper helper;
    /**
     * Runs posted work on the main thread in post order, which keeps setup ahead of load and show.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean pendingShow = false;

    public DfpInterstitialAd(Context context, AdInfo config, AdsHelper helper) {
        this.config = config;
        this.helper = helper;
        initInterstitial(context, config.getAdID());
    }

    /**
     * Deferred to the main thread, so publisherInterstitialAd is null until this runnable has run.
     */
    private void initInterstitial(final Context context, final String adUnitId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                publisherInterstitialAd = new PublisherInterstitialAd(context);
                publisherInterstitialAd.setAdUnitId(adUnitId);
                publisherInterstitialAd.setAdListener(DfpInterstitialAd.this);

            }
        });

    }

    private void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A fresh, empty request is built for each load.
                publisherInterstitialAd.loadAd(new PublisherAdRequest.Builder().build());
            }
        });

    }

    private void showAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                publisherInterstitialAd.show();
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
            // Skips loading, so an ad must already have been loaded through load().
            showAd();
        } else {
            // Armed before posting the load, so the callback for that load sees it.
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
        // The error is logged field by field and then as a whole.
        adError.getDomain();
        Logger.log("DfpInterstitialAd", "errorCode : " + adError.getCode());
        Logger.log("DfpInterstitialAd", "errorMessage : " + adError.getMessage());
        Logger.log("DfpInterstitialAd", "responseInfo : " + adError.getResponseInfo());
        Logger.log("DfpInterstitialAd", "cause : " + adError.getCause());
        Logger.log("DfpInterstitialAd", adError.toString());
        // Clears the armed show, so a later load through load() reports completion without
        // showing.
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
        // Example: display(false) arms the flag and loads; this callback reports, clears the flag
        // and queues a show, so the ad is shown once per display call.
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
