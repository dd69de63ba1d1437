// Stands in for the Baidu Mobads SDK's com.baidu.mobads.SplashAd: it shows the solid 广告 Baidu view
// in the container (onAdPresent, a tap gives onAdClick) and ends after AdCreative.SPLASH_MILLIS
// (onAdDismissed).
package com.baidu.mobads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import standin.AdCreative;

public class SplashAd {
    public SplashAd(final Context context, final ViewGroup container, final SplashAdListener listener,
                    String adPlaceId, boolean canClick) {
        AdCreative.post(new Runnable() {
            @Override
            public void run() {
                TextView view = AdCreative.view(context, "Baidu");
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onAdClick();
                    }
                });
                container.addView(view);
                listener.onAdPresent();
                AdCreative.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdDismissed();
                    }
                }, AdCreative.SPLASH_MILLIS);
            }
        });
    }
}
