package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.InterstitialAd;

/** Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which no registry serves: only the members the app calls. There is no ad server here: a load ends in onAdFailedToLoad, as for InterstitialAd. */
public class PublisherInterstitialAd extends InterstitialAd {

    public PublisherInterstitialAd(Context context) {
        super(context);
    }

    public void loadAd(PublisherAdRequest request) {
        super.loadAd(null);
    }
}
