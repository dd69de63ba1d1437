// Stands in for the Baidu Mobads SDK's com.baidu.mobads.InterstitialAd: a load succeeds (onAdReady);
// showAd shows the solid 广告 Baidu view in a dialog (onAdPresent, a tap gives onAdClick) until 关闭
// (onAdDismissed).
package com.baidu.mobads;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import standin.AdCreative;

public class InterstitialAd {
    private InterstitialAdListener m_listener = null;
    private boolean m_ready = false;

    public InterstitialAd(Context context, String adPlaceId) {
    }

    public void setListener(InterstitialAdListener listener) {
        m_listener = listener;
    }

    public void loadAd() {
        AdCreative.post(new Runnable() {
            @Override
            public void run() {
                m_ready = true;
                m_listener.onAdReady();
            }
        });
    }

    public boolean isAdReady() {
        return m_ready;
    }

    public void showAd(Activity activity) {
        m_ready = false;
        AdCreative.interstitial(activity, "Baidu", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_listener.onAdClick(InterstitialAd.this);
            }
        }, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                m_listener.onAdDismissed();
            }
        });
        m_listener.onAdPresent();
    }
}
