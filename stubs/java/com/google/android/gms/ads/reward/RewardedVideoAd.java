// Stands in for the Google Mobile Ads (AdMob) SDK's com.google.android.gms.ads.reward.RewardedVideoAd:
// a load succeeds (onRewardedVideoAdLoaded); the video is a dialog over the activity it was made with
// showing the solid 广告 AdMob view (onRewardedVideoAdOpened, a tap gives
// onRewardedVideoAdLeftApplication). 看完 is watching it to the end: onRewarded, then
// onRewardedVideoAdClosed; 关闭 closes it early: onRewardedVideoAdClosed only. Back does not close it.
package com.google.android.gms.ads.reward;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;

import standin.AdCreative;

public class RewardedVideoAd {
    private Context m_context;
    private RewardedVideoAdListener m_listener = null;
    private boolean m_loaded = false;

    public RewardedVideoAd(Context context) {
        m_context = context;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        m_listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        AdCreative.post(new Runnable() {
            @Override
            public void run() {
                m_loaded = true;
                m_listener.onRewardedVideoAdLoaded();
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
        TextView view = AdCreative.view(m_context, "AdMob");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_listener.onRewardedVideoAdLeftApplication();
            }
        });
        AlertDialog dialog = new AlertDialog.Builder((Activity) m_context)
                .setView(view)
                .setPositiveButton("看完", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        m_listener.onRewarded(new RewardItem() {
                        });
                    }
                })
                .setNegativeButton("关闭", null)
                .setCancelable(false)
                .create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                m_listener.onRewardedVideoAdClosed();
            }
        });
        dialog.show();
        m_listener.onRewardedVideoAdOpened();
    }
}
