package com.google.android.gms.ads.reward;

/** Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which no registry serves: only the members the app calls. There is no ad server here: every ad request answers "no ad". */
public interface RewardItem {
    String getType();

    int getAmount();
}
