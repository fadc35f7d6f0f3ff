/*
 * Wraps the SDK's shared rewarded-video instance behind AdController, loading with publisher
 * requests, and reports each listener callback to AdsHelper as a status string. The constructor
 * posts setup to a main-thread Handler, and load and show post to the same queue afterwards, so
 * rewardedVideoAd is assigned first. display(false) arms pendingShow and loads; the loaded
 * callback plays the video once, and a failed load disarms it.
 */
package app.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.teltetix.ezdisplay.helper.AdsHelper;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class DfpRewardedVideoAd implements AdController, RewardedVideoAdListener {
    private RewardedVideoAd rewardedVideoAd;
    private AdInfo config;
    /**
     * Main-looper handler whose in-order queue keeps setup ahead of any load or show.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    private AdsHelper helper;
    private boolean pendingShow = false;

    public DfpRewardedVideoAd(Context context, AdInfo config, AdsHelper helper) {
        this.config = config;
        this.helper = helper;
        initRewardedVideo(context);
    }

    private void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The ad unit id from config goes with every load, and a new empty publisher
                // request is built each time.
                rewardedVideoAd.loadAd(config.getAdID(), new PublisherAdRequest.Builder().build());
            }
        });

    }

    private void showAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                rewardedVideoAd.show();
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
            // No load is queued here, so it depends on a video loaded earlier through load().
            showAd();
        } else {
            // Set before queueing the load, so that load's callback sees it.
            pendingShow = true;
            loadAd();
        }
    }

    /**
     * Also called by the constructor; rewardedVideoAd remains null until this runnable runs on the
     * main thread.
     */
    public void initRewardedVideo(final Context context) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
                rewardedVideoAd.setRewardedVideoAdListener(DfpRewardedVideoAd.this);
            }
        });
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        helper.reportStatus(config, "RewardDidReward");
    }

    @Override
    public void onRewardedVideoAdClosed() {
        helper.reportStatus(config, "RewardDidClose");
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        // The error code is ignored; clearing the flag keeps a later load through load() from
        // playing the video.
        pendingShow = false;
        helper.reportStatus(config, "RewardDidFailLoad");

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        helper.reportStatus(config, "RewardWillLeaveApplication");
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        helper.reportStatus(config, "RewardDidDidCompleteLoad");
        // Example: display(false) leaves the flag true; this callback clears it and queues show,
        // so only one show follows each display call.
        if (pendingShow) {
            pendingShow = false;
            showAd();
        }

    }

    @Override
    public void onRewardedVideoAdOpened() {
        helper.reportStatus(config, "RewardDidOpen");
    }

    @Override
    public void onRewardedVideoCompleted() {
        helper.reportStatus(config, "RewardDidCompletePlaying");
    }

    @Override
    public void onRewardedVideoStarted() {
        helper.reportStatus(config, "RewardDidStartPlaying");
    }
}
