// Stands in for the GDT (Tencent 广点通) SDK's com.qq.e.ads.interstitial.InterstitialAD: a load
// succeeds (onADReceive); show puts the solid 广告 GDT view in a dialog (onADExposure, a tap gives
// onADClicked) until 关闭 (onADClosed).
package com.qq.e.ads.interstitial;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import standin.AdCreative;

public class InterstitialAD {
    private AbstractInterstitialADListener m_listener = null;

    public InterstitialAD(Activity activity, String appId, String posId) {
    }

    public void setADListener(AbstractInterstitialADListener listener) {
        m_listener = listener;
    }

    public void loadAD() {
        AdCreative.post(new Runnable() {
            @Override
            public void run() {
                m_listener.onADReceive();
            }
        });
    }

    public void show(Activity activity) {
        AdCreative.interstitial(activity, "GDT", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_listener.onADClicked();
            }
        }, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                m_listener.onADClosed();
            }
        });
        m_listener.onADExposure();
    }

    public void destroy() {
    }
}
