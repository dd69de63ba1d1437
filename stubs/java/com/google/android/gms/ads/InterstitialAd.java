// Stands in for the Google Mobile Ads (AdMob) SDK's com.google.android.gms.ads.InterstitialAd: a load
// succeeds (onAdLoaded); show puts the solid 广告 AdMob view in a dialog over the activity it was made
// with (onAdOpened, a tap gives onAdClicked) until 关闭 (onAdClosed).
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import standin.AdCreative;

public final class InterstitialAd {
    private Context m_context;
    private AdListener m_listener = null;
    private boolean m_loaded = false;

    public InterstitialAd(Context context) {
        m_context = context;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        m_listener = listener;
    }

    public void loadAd(AdRequest request) {
        AdCreative.post(new Runnable() {
            @Override
            public void run() {
                m_loaded = true;
                m_listener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return m_loaded;
    }

    /**
     * This shows even when no ad is loaded, unlike AdMob, which then shows nothing.
     */
    public void show() {
        m_loaded = false;
        AdCreative.interstitial((Activity) m_context, "AdMob", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_listener.onAdClicked();
            }
        }, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                m_listener.onAdClosed();
            }
        });
        m_listener.onAdOpened();
    }
}
