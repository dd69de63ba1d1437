/*
 * Wraps the SDK's InMobiBanner as a BannerAdapter whose placement ID is numeric. loadWithADInfo
 * parses the banner ID and refuses values that are not positive. It then builds the banner with a
 * horizontal rotate animation and starts loading, returning true once the request is sent. Load
 * success, load failure with the status message, and interactions go to the banner listener as
 * receive, fail and click. Display, dismiss, leaving the app and reward callbacks are ignored.
 */
package com.mivania.adlayer;

import android.app.Activity;
import android.view.View;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;

import java.lang.ref.WeakReference;
import java.util.Map;

public class InmobBannerAdapter extends BannerAdapter {

    public InmobBannerAdapter() {
        m_bannerView = null;
        // Zero means no placement has been parsed yet; adView returns null until a load builds the
        // view.
        m_bannerid = 0;
        m_weakSelf = new WeakReference<>(this);
    }

    @Override
    public View adView() {
        return m_bannerView;
    }

    @Override
    String name() {
        return "inmob";
    }

    @Override
    boolean loadWithADInfo(final Records.BannerADInfoRecord adinfo, Activity parent) {
        // A bannerID that is not a decimal long throws NumberFormatException out of this method.
        // "0" or a negative number returns false before any view is built, so adView keeps its
        // previous value.
        m_bannerid = Long.parseLong(adinfo.bannerID);
        if (m_bannerid <= 0)
            return false;
        // Each successful call builds a new banner that replaces the view adView returned before.
        m_bannerView = new InMobiBanner(parent, m_bannerid);

        m_bannerView.setAnimationType(InMobiBanner.AnimationType.ROTATE_HORIZONTAL_AXIS);
        m_bannerView.setListener(new InMobiBanner.BannerAdListener() {
            @Override
            public void onAdLoadSucceeded(InMobiBanner inMobiBanner) {
                if (m_weakSelf.get().getListener() != null)
                    m_weakSelf.get().getListener().bannerDidReceiveAd(m_weakSelf.get(), m_weakSelf.get().name());
            }

            @Override
            public void onAdLoadFailed(InMobiBanner inMobiBanner, InMobiAdRequestStatus inMobiAdRequestStatus) {
                if (m_weakSelf.get().getListener() != null)
                    m_weakSelf.get().getListener().bannerDidFailToReceiveAd(m_weakSelf.get(), m_weakSelf.get().name(), inMobiAdRequestStatus.getMessage());
            }

            @Override
            public void onAdDisplayed(InMobiBanner inMobiBanner) {
            }

            @Override
            public void onAdDismissed(InMobiBanner inMobiBanner) {
            }

            @Override
            public void onAdInteraction(InMobiBanner inMobiBanner, Map<Object, Object> map) {
                // Every interaction is reported to the listener as a click.
                if (m_weakSelf.get().getListener() != null)
                    m_weakSelf.get().getListener().bannerDidClickAd(m_weakSelf.get(), m_weakSelf.get().name());
            }

            @Override
            public void onUserLeftApplication(InMobiBanner inMobiBanner) {
            }

            @Override
            public void onAdRewardActionCompleted(InMobiBanner inMobiBanner, Map<Object, Object> map) {
            }
        });
        m_bannerView.load();

        return true;
    }

    private InMobiBanner m_bannerView;
    private long m_bannerid;
    private WeakReference<InmobBannerAdapter> m_weakSelf;
}
