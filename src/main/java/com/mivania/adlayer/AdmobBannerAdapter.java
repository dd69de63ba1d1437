/*
 * Banner adapter for the admob network. loadWithADInfo builds an AdView sized SMART_BANNER with
 * the record's bannerID as its ad unit, starts loading a default request and returns true at once,
 * without waiting for the load result. adView returns null until loadWithADInfo has run.
 */
package com.mivania.adlayer;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdmobBannerAdapter extends BannerAdapter {
    @Override
    public View adView() {
        return m_adView;
    }

    @Override
    String name() {
        return ADLayer.ADL_ADS_ADMOB;
    }

    @Override
    boolean loadWithADInfo(Records.BannerADInfoRecord adinfo, Activity activity) {
        m_bannerid = adinfo.bannerID;

        m_adView = new AdView(activity);
        m_adView.setAdSize(AdSize.SMART_BANNER);
        m_adView.setAdUnitId(m_bannerid);

        AdRequest adRequest = new AdRequest.Builder().build();
        m_adView.loadAd(adRequest);

        return true;
    }

    private AdView m_adView;
    private String m_bannerid;
 }
