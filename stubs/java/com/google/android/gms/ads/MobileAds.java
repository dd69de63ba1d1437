// Stands in for the Google Mobile Ads (AdMob) SDK's com.google.android.gms.ads.MobileAds: nothing to
// set up; each rewarded video instance is a new RewardedVideoAd.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }

    /**
     * This gives a new instance on every call, unlike AdMob, which gives one shared instance.
     */
    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd(context);
    }
}
