// Stands in for the GDT (Tencent 广点通) SDK's com.qq.e.ads.banner.BannerView: empty until loadAD,
// which shows the solid 广告 GDT view and reports onADReceiv; a tap reports onADClicked. There is
// one ad, so refreshing changes nothing.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import standin.AdCreative;

public class BannerView extends TextView {
    private AbstractBannerADListener m_listener = null;

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
    }

    public void setRefresh(int seconds) {
    }

    public void setADListener(AbstractBannerADListener listener) {
        m_listener = listener;
    }

    public void loadAD() {
        AdCreative.post(new Runnable() {
            @Override
            public void run() {
                AdCreative.banner(BannerView.this, "GDT");
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        m_listener.onADClicked();
                    }
                });
                m_listener.onADReceiv();
            }
        });
    }
}
