// Stands in for the Google Mobile Ads (AdMob) SDK's banner com.google.android.gms.ads.AdView: empty
// until loadAd, which shows the solid 广告 AdMob view.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.TextView;

import standin.AdCreative;

public class AdView extends TextView {
    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Unlike AdMob's loadAd, this never throws when the ad size or unit id is unset.
     */
    public void loadAd(AdRequest request) {
        AdCreative.post(new Runnable() {
            @Override
            public void run() {
                AdCreative.banner(AdView.this, "AdMob");
            }
        });
    }
}
