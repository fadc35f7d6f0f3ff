package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which no registry serves: only the members the app calls. There is no ad server here: every ad request answers "no ad". */
public abstract class AdListener {
    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
