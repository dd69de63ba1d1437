/*
 * Drives one interstitial ad object through a status field that the manager reads via adStatus().
 * reset either tears the ad down for a record that is not working or stores its IDs. loadAD
 * creates the InterstitialAD if needed and, unless an ad is already loaded, marks LOADING, stamps
 * the time and starts a load. The SDK listener moves the status to loaded, failed, presented or
 * back to not-initialised and forwards each change as an instl event; failure and close also
 * destroy the object. showAD shows only a loaded ad, and onCheckADView drops a load left pending
 * too long.
 */
package com.mivania.adlayer;

import android.app.Activity;

import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.comm.util.AdError;

import java.lang.ref.WeakReference;

public class GDTInstlAdapter extends InstlAdapter {

    GDTInstlAdapter() {
        m_instlAD = null;
        m_weakSelf = new WeakReference<>(this);
        // Stays zero until the first load; onCheckADView reads it only while the status is
        // LOADING.
        m_lastLoadTime = 0;
    }

    @Override
    public String name() {
        return "gdt";
    }

    @Override
    public boolean reset(final Records.InstlADInfoRecord rec) {
        assert(rec != null);
        // A disabled record destroys any existing ad and returns false, leaving the stored IDs as
        // they were.
        if (!rec.isWorking) {
            if (m_instlAD != null) {
                m_instlAD.destroy();
                m_instlAD = null;
            }
            m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
            return false;
        } else {
            m_instlid = rec.instlID;
            m_appid = rec.appID;
            m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
            return true;
        }
    }

    @Override
    public boolean loadAD(final Activity parent) {
        // The object is created only when none exists, so new IDs from reset take effect only
        // after the old object has been destroyed and dropped.
        if (m_instlAD == null)
            m_instlAD = new InterstitialAD(parent, m_appid, m_instlid);
        // A loaded ad is left alone and the call still returns true; a LOADING status does not
        // block this, so a second call replaces the listener and loads again.
        if (adStatus() != ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_DID_LOAD_AD) {
            m_instlAD.setADListener(new AbstractInterstitialADListener() {
                @Override
                public void onADReceive() {
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_DID_LOAD_AD;
                    if (m_weakSelf.get().getListener() != null)
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_LOAD_AD, m_weakSelf.get().name());
                }

                @Override
                public void onNoAD(AdError error) {
                    // Failure drops the object so the next loadAD builds a fresh one.
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_FAILED_LOAD_AD;
                    if (m_weakSelf.get().getListener() != null)
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_FAILED_LOAD_AD, m_weakSelf.get().name());
                    if (m_instlAD != null) {
                        m_instlAD.destroy();
                        m_instlAD = null;
                    }
                }

                @Override
                public void onADExposure() {
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_DID_PRESENT_AD;
                    if (m_weakSelf.get().getListener() != null)
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_SHOW_AD, m_weakSelf.get().name());
                }

                @Override
                public void onADClicked() {
                    if (m_weakSelf.get().getListener() != null)
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_CLICK_AD, m_weakSelf.get().name());
                }

                @Override
                public void onADClosed() {
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
                    if (m_weakSelf.get().getListener() != null)
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_DISMISS_AD, m_weakSelf.get().name());
                    // After a close the object is destroyed and dropped, so every later show
                    // needs a new load.
                    if (m_instlAD != null)
                        m_instlAD.destroy();
                    m_instlAD = null;
                }
            });
            // The time is stamped before loadAD so the timeout in onCheckADView counts from the
            // start of this request.
            m_lastLoadTime = System.currentTimeMillis();
            m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_LOADING;
            m_instlAD.loadAD();
        }

        return true;
    }

    @Override
    public boolean showAD(Activity parent) {
        // Returns true only when show was called on a loaded ad; with no object at all it returns
        // false and changes nothing.
        boolean result = false;
        if (m_instlAD != null) {
            if (adStatus() != ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_DID_LOAD_AD) {
                // A load still in progress keeps its object, whose listener marks it loaded.
                if (adStatus() != ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_LOADING) {
                    // Any status other than loaded or loading, such as failed or presented,
                    // destroys the object so the next loadAD starts over.
                    m_instlAD.destroy();
                    m_instlAD = null;
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
                }
            } else {
                // The status stays DID_LOAD_AD until onADExposure moves it to presented.
                m_instlAD.show(parent);
                result = true;
            }
        }
        return result;
    }

    @Override
    public void onCheckADView() {
        // Meant to be polled. Example: a load stamped at 0 and checked at 16000 ms exceeds 15000
        // and is discarded, while a check at exactly 15000 ms keeps it.
        if (m_status == ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_LOADING) {
            long currTime = System.currentTimeMillis();
            // give up on a load that has been pending for more than 15 seconds
            if (currTime - m_lastLoadTime > 15 * 1000) {
                if (m_instlAD != null) {
                    m_instlAD.destroy();
                    m_instlAD = null;
                }
                m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
            }
        }
    }

    private InterstitialAD m_instlAD;
    private String m_appid;
    private String m_instlid;
    private WeakReference<GDTInstlAdapter> m_weakSelf;
    private long m_lastLoadTime;
}
