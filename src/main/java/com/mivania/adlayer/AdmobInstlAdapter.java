package com.mivania.adlayer;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.lang.ref.WeakReference;

/**
 * Interstitial adapter for the AdMob SDK. It tracks load state in m_status so the manager can poll
 * readiness and time out stuck loads.
 */
public class AdmobInstlAdapter extends InstlAdapter {

    AdmobInstlAdapter() {
        m_instlAD = null;
        m_weakSelf = new WeakReference<>(this);
        m_lastLoadTime = 0;
    }

    @Override
    public String name() {
        return ADLayer.ADL_ADS_ADMOB;
    }

    @Override
    public boolean reset(final Records.InstlADInfoRecord rec) {
        assert(rec != null);
        if (!rec.isWorking) {
            if (m_instlAD != null) {
                m_instlAD = null;
            }
            m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
            return false;
        } else {
            m_instlid = rec.instlID;
            m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
            return true;
        }
    }

    @Override
    public boolean loadAD(final Activity parent) {
        if (m_instlAD == null) {
            m_instlAD = new InterstitialAd(parent);
            m_instlAD.setAdUnitId(m_instlid);
            m_instlAD.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_DID_LOAD_AD;
                    if (m_weakSelf.get().getListener() != null)
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_LOAD_AD, m_weakSelf.get().name());
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_FAILED_LOAD_AD;
                    if (m_weakSelf.get().getListener() != null)
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_FAILED_LOAD_AD, m_weakSelf.get().name());
                    m_instlAD = null;
                }

                @Override
                public void onAdOpened() {
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_DID_PRESENT_AD;
                    if (m_weakSelf.get().getListener() != null)
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_SHOW_AD, m_weakSelf.get().name());
                }

                @Override
                public void onAdClicked() {
                    if (m_weakSelf.get().getListener() != null)
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_CLICK_AD, m_weakSelf.get().name());
                }

                @Override
                public void onAdClosed() {
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
                    if (m_weakSelf.get().getListener() != null)
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_DISMISS_AD, m_weakSelf.get().name());
                    // An interstitial is shown once; the next loadAD makes a new one.
                    m_instlAD = null;
                }
            });
        }
        if (!m_instlAD.isLoaded()) {
            // Stamped so onCheckADView can measure how long this load has been pending.
            m_lastLoadTime = System.currentTimeMillis();
            m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_LOADING;
            m_instlAD.loadAd(new AdRequest.Builder().build());
        }
        return true;
    }

    @Override
    public boolean showAD(Activity parent) {
        if (m_instlAD != null) {
            if (!m_instlAD.isLoaded()) {
                m_instlAD = null;
                m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
                return false;
            }
            m_instlAD.show();
            return true;
        }
        return false;
    }

    @Override
    public void onCheckADView() {
        if (m_status == ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_LOADING) {
            long currTime = System.currentTimeMillis();
            // give up on a load that has been pending for more than 15 seconds
            if (currTime - m_lastLoadTime > 15 * 1000) {
                m_instlAD = null;
                m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
            }
        }
    }

    private InterstitialAd m_instlAD;
    private String m_instlid;
    private WeakReference<AdmobInstlAdapter> m_weakSelf;
    private long m_lastLoadTime;
}
