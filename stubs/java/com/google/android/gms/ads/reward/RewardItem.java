// Stands in for the Google Mobile Ads (AdMob) SDK's reward com.google.android.gms.ads.reward.RewardItem;
// the app reads nothing from it.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
