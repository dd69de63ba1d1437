// Stands in for the GDT (Tencent 广点通) SDK's com.qq.e.ads.splash.SplashAD: it shows the solid
// 广告 GDT view in the container (onADPresent, a tap gives onADClicked) and ends after
// AdCreative.SPLASH_MILLIS (onADDismissed).
package com.qq.e.ads.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import standin.AdCreative;

public class SplashAD {
    public SplashAD(final Activity activity, final ViewGroup container, String appId, String posId,
                    final SplashADListener listener) {
        AdCreative.post(new Runnable() {
            @Override
            public void run() {
                TextView view = AdCreative.view(activity, "GDT");
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onADClicked();
                    }
                });
                container.addView(view);
                listener.onADPresent();
                AdCreative.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.onADDismissed();
                    }
                }, AdCreative.SPLASH_MILLIS);
            }
        });
    }
}
