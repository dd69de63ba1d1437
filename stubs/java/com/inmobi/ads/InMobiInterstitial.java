// Stands in for the InMobi SDK's com.inmobi.ads.InMobiInterstitial: a load succeeds
// (onAdLoadSucceeded); show puts the solid 广告 InMobi view in a dialog over the activity it was
// made with (onAdDisplayed, a tap gives onAdInteraction) until 关闭 (onAdDismissed).
package com.inmobi.ads;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import standin.AdCreative;

public class InMobiInterstitial {
    public interface InterstitialAdListener2 {
        void onAdWillDisplay(InMobiInterstitial inMobiInterstitial);

        void onAdDisplayed(InMobiInterstitial inMobiInterstitial);

        void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial);

        void onAdDismissed(InMobiInterstitial inMobiInterstitial);

        void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map);

        void onUserLeftApplication(InMobiInterstitial inMobiInterstitial);

        void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map);

        void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial);

        void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus);

        void onAdReceived(InMobiInterstitial inMobiInterstitial);
    }

    private Context m_context;
    private InterstitialAdListener2 m_listener;
    private boolean m_ready = false;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdListener2 listener) {
        m_context = context;
        m_listener = listener;
    }

    public boolean isReady() {
        return m_ready;
    }

    public void load() {
        AdCreative.post(new Runnable() {
            @Override
            public void run() {
                m_ready = true;
                m_listener.onAdLoadSucceeded(InMobiInterstitial.this);
            }
        });
    }

    public void show() {
        m_ready = false;
        AdCreative.interstitial((Activity) m_context, "InMobi", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_listener.onAdInteraction(InMobiInterstitial.this, new HashMap<Object, Object>());
            }
        }, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                m_listener.onAdDismissed(InMobiInterstitial.this);
            }
        });
        m_listener.onAdDisplayed(this);
    }
}
