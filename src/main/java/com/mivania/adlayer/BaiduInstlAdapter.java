package com.mivania.adlayer;

import android.app.Activity;

import com.baidu.mobads.InterstitialAd;
import com.baidu.mobads.InterstitialAdListener;

import java.lang.ref.WeakReference;

/**
 * Interstitial adapter for the Baidu SDK. It tracks load state in m_status so the manager can poll
 * readiness and time out stuck loads.
 */
public class BaiduInstlAdapter extends InstlAdapter {

    BaiduInstlAdapter() {
        m_instlAD = null;
        m_weakSelf = new WeakReference<>(this);
        m_lastLoadTime = 0;
    }

    @Override
    public String name() {
        return "baidu";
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
            m_instlAD = new InterstitialAd(parent, m_instlid);
            m_instlAD.setListener(new InterstitialAdListener() {
                @Override
                public void onAdReady() {
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_DID_LOAD_AD;
                    if (m_weakSelf.get().getListener() != null)
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_LOAD_AD, m_weakSelf.get().name());
                }

                @Override
                public void onAdFailed(String reason) {
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_FAILED_LOAD_AD;
                    if (m_weakSelf.get().getListener() != null)
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_FAILED_LOAD_AD, m_weakSelf.get().name());
                    m_instlAD = null;
                }

                @Override
                public void onAdPresent() {
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_DID_PRESENT_AD;
                    if (m_weakSelf.get().getListener() != null)
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_SHOW_AD, m_weakSelf.get().name());
                }

                @Override
                public void onAdClick(InterstitialAd ad) {
                    if (m_weakSelf.get().getListener() != null)
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_CLICK_AD, m_weakSelf.get().name());
                }

                @Override
                public void onAdDismissed() {
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
                    if (m_weakSelf.get().getListener() != null)
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_DISMISS_AD, m_weakSelf.get().name());
                    // A shown ad is not shown again; the next loadAD makes a new one.
                    m_instlAD = null;
                }
            });
        }
        if (!m_instlAD.isAdReady()) {
            // Stamped so onCheckADView can measure how long this load has been pending.
            m_lastLoadTime = System.currentTimeMillis();
            m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_LOADING;
            m_instlAD.loadAd();
        }
        return true;
    }

    @Override
    public boolean showAD(Activity parent) {
        if (m_instlAD != null) {
            if (!m_instlAD.isAdReady()) {
                m_instlAD = null;
                m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
                return false;
            }
            m_instlAD.showAd(parent);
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
    private WeakReference<BaiduInstlAdapter> m_weakSelf;
    private long m_lastLoadTime;
}
