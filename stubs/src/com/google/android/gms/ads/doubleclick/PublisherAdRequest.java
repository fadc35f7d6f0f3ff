package com.google.android.gms.ads.doubleclick;

/** Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), which no registry serves: only the members the app calls. There is no ad server here: every ad request answers "no ad". */
public class PublisherAdRequest {
    public static class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
