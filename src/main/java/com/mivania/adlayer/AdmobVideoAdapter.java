package com.mivania.adlayer;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.lang.ref.WeakReference;

/**
 * Rewarded video adapter for the AdMob SDK. When the video closes, the action given to showAD runs
 * with true only if the video was watched to the end (rewarded), false if it was closed early.
 */
public class AdmobVideoAdapter extends VideoAdapter {

    AdmobVideoAdapter() {
        m_videoAD = null;
        m_action = null;
        m_rewarded = false;
        m_weakSelf = new WeakReference<>(this);
        m_lastLoadTime = 0;
    }

    @Override
    public String name() {
        return ADLayer.ADL_ADS_ADMOB;
    }

    @Override
    public boolean reset(final Records.VideoADInfoRecord rec) {
        assert(rec != null);
        if (!rec.isWorking) {
            if (m_videoAD != null) {
                m_videoAD = null;
            }
            m_status = ADLVideoManager.VideoADStatus.ADL_VIDEO_STATUS_NOT_INIT;
            return false;
        } else {
            m_videoid = rec.videoID;
            m_status = ADLVideoManager.VideoADStatus.ADL_VIDEO_STATUS_NOT_INIT;
            return true;
        }
    }

    @Override
    public boolean loadAD(final Activity parent) {
        if (m_videoAD == null) {
            m_videoAD = MobileAds.getRewardedVideoAdInstance(parent);
            m_videoAD.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                @Override
                public void onRewardedVideoAdLoaded() {
                    m_status = ADLVideoManager.VideoADStatus.ADL_VIDEO_STATUS_DID_LOADED;
                    if (m_weakSelf.get().getListener() != null)
                        m_weakSelf.get().getListener().videoViewManagerDidGetEvent(ADLVideoManager.VideoEvent.ADL_VIDEO_EVENT_LOADED, m_weakSelf.get().name());
                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int errorCode) {
                    m_status = ADLVideoManager.VideoADStatus.ADL_VIDEO_STATUS_FAILED_LOAD_AD;
                    if (m_weakSelf.get().getListener() != null)
                        m_weakSelf.get().getListener().videoViewManagerDidGetEvent(ADLVideoManager.VideoEvent.ADL_VIDEO_EVENT_FAILED, m_weakSelf.get().name());
                    m_videoAD = null;
                }

                @Override
                public void onRewardedVideoAdOpened() {
                    m_status = ADLVideoManager.VideoADStatus.ADL_VIDEO_STATUS_SHOWING;
                    if (m_weakSelf.get().getListener() != null)
                        m_weakSelf.get().getListener().videoViewManagerDidGetEvent(ADLVideoManager.VideoEvent.ADL_VIDEO_EVENT_SHOW, m_weakSelf.get().name());
                }

                @Override
                public void onRewarded(RewardItem reward) {
                    m_rewarded = true;
                    if (m_weakSelf.get().getListener() != null)
                        m_weakSelf.get().getListener().videoViewManagerDidGetEvent(ADLVideoManager.VideoEvent.ADL_VIDEO_EVENT_FINISHED, m_weakSelf.get().name());
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {
                    if (m_weakSelf.get().getListener() != null)
                        m_weakSelf.get().getListener().videoViewManagerDidGetEvent(ADLVideoManager.VideoEvent.ADL_VIDEO_EVENT_CLICKED, m_weakSelf.get().name());
                }

                @Override
                public void onRewardedVideoAdClosed() {
                    m_status = ADLVideoManager.VideoADStatus.ADL_VIDEO_STATUS_NOT_INIT;
                    if (m_weakSelf.get().getListener() != null)
                        m_weakSelf.get().getListener().videoViewManagerDidGetEvent(ADLVideoManager.VideoEvent.ADL_VIDEO_EVENT_CLOSED, m_weakSelf.get().name());
                    // The action is taken before it runs, so one show runs it once.
                    ADLVideoManager.Action action = m_action;
                    m_action = null;
                    if (action != null)
                        action.run(m_rewarded);
                }
            });
        }
        if (!m_videoAD.isLoaded()) {
            // Stamped so onCheckADView can measure how long this load has been pending.
            m_lastLoadTime = System.currentTimeMillis();
            m_status = ADLVideoManager.VideoADStatus.ADL_VIDEO_STATUS_LOADING;
            m_videoAD.loadAd(m_videoid, new AdRequest.Builder().build());
        }
        return true;
    }

    @Override
    public boolean showAD(Activity parent, String screenID, ADLVideoManager.Action action) {
        if (m_videoAD != null) {
            if (!m_videoAD.isLoaded()) {
                m_videoAD = null;
                m_status = ADLVideoManager.VideoADStatus.ADL_VIDEO_STATUS_NOT_INIT;
                return false;
            }
            m_action = action;
            m_rewarded = false;
            m_videoAD.show();
            return true;
        }
        return false;
    }

    @Override
    public void onCheckADView() {
        if (m_status == ADLVideoManager.VideoADStatus.ADL_VIDEO_STATUS_LOADING) {
            long currTime = System.currentTimeMillis();
            // give up on a load that has been pending for more than 15 seconds
            if (currTime - m_lastLoadTime > 15 * 1000) {
                m_videoAD = null;
                m_status = ADLVideoManager.VideoADStatus.ADL_VIDEO_STATUS_NOT_INIT;
            }
        }
    }

    private RewardedVideoAd m_videoAD;
    private String m_videoid;
    private ADLVideoManager.Action m_action;
    private boolean m_rewarded;
    private WeakReference<AdmobVideoAdapter> m_weakSelf;
    private long m_lastLoadTime;
}
