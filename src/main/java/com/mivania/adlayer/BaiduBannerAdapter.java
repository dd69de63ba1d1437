package com.mivania.adlayer;

import android.app.Activity;
import android.view.View;

import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Banner adapter for the Baidu SDK, whose AdView starts loading when created. It relays ready,
 * fail and click callbacks to the listener, tagged "baidu".
 */
public class BaiduBannerAdapter extends BannerAdapter {

    private String m_bannerid;
    private AdView m_bannerView;
    private WeakReference<BaiduBannerAdapter> m_weakSelf;

    public BaiduBannerAdapter() {
        m_weakSelf = new WeakReference<>(this);
    }

    @Override
    public View adView() {
        // Null until loadWithADInfo has run; after a reload it is the newest view only.
        return m_bannerView;
    }

    @Override
    String name() {
        return "baidu";
    }

    @Override
    boolean loadWithADInfo(Records.BannerADInfoRecord adinfo, Activity parent) {
        m_bannerid = adinfo.bannerID;

        // Each call builds a new AdView, and loading starts with it; adView() stops returning the
        // previous one.
        m_bannerView = new AdView(parent, m_bannerid);
        m_bannerView.setListener(new AdViewListener() {
            @Override
            public void onAdReady(AdView adView) {
                if (m_weakSelf.get().getListener() != null)
                    m_weakSelf.get().getListener().bannerDidReceiveAd(m_weakSelf.get(), m_weakSelf.get().name());
            }

            @Override
            public void onAdFailed(String reason) {
                if (m_weakSelf.get().getListener() != null)
                    m_weakSelf.get().getListener().bannerDidFailToReceiveAd(m_weakSelf.get(), m_weakSelf.get().name(), reason);
            }

            @Override
            public void onAdClick(JSONObject info) {
                if (m_weakSelf.get().getListener() != null)
                    m_weakSelf.get().getListener().bannerDidClickAd(m_weakSelf.get(), m_weakSelf.get().name());
            }
        });

        // Always true; success or failure arrives through the listener.
        return true;
    }
}
