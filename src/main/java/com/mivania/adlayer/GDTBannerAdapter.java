/*
 * Wraps the SDK's BannerView as a BannerAdapter. loadWithADInfo reads the app and banner IDs from
 * the record, creates the view, attaches a listener and starts the load. adView then hands that
 * same view to the caller. Receive, failure with the SDK's error text, and clicks go to the banner
 * listener, each tagged with name().
 */
package com.mivania.adlayer;

import android.app.Activity;
import android.view.View;

import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.comm.util.AdError;

import java.lang.ref.WeakReference;

public class GDTBannerAdapter extends BannerAdapter {

    private String m_appid;
    private String m_bannerid;
    private BannerView m_bannerView;
    private WeakReference<GDTBannerAdapter> m_weakSelf;

    public GDTBannerAdapter() {
        m_weakSelf = new WeakReference<>(this);
    }

    @Override
    public View adView() {
        return m_bannerView;
    }

    @Override
    String name() {
        return "gdt";
    }

    @Override
    boolean loadWithADInfo(Records.BannerADInfoRecord adinfo, Activity parent) {
        m_appid = adinfo.appID;
        m_bannerid = adinfo.bannerID;

        // Each call builds a new BannerView that replaces the one adView returned before.
        m_bannerView = new BannerView(parent, ADSize.BANNER, m_appid, m_bannerid);
        m_bannerView.setRefresh(30);
        m_bannerView.setADListener(new AbstractBannerADListener() {
            @Override
            public void onNoAD(AdError adError) {
                if (m_weakSelf.get().getListener() != null)
                    m_weakSelf.get().getListener().bannerDidFailToReceiveAd(m_weakSelf.get(), m_weakSelf.get().name(), adError.getErrorMsg());
            }

            @Override
            public void onADReceiv() {
                if (m_weakSelf.get().getListener() != null)
                    m_weakSelf.get().getListener().bannerDidReceiveAd(m_weakSelf.get(), m_weakSelf.get().name());
            }

            @Override
            public void onADClicked() {
                if (m_weakSelf.get().getListener() != null)
                    m_weakSelf.get().getListener().bannerDidClickAd(m_weakSelf.get(), m_weakSelf.get().name());
            }
        });
        // The method returns true as soon as the load starts; the outcome arrives later through
        // the listener.
        m_bannerView.loadAD();

        return true;
    }
}
