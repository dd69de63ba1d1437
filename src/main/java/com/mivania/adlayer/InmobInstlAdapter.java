/*
 * Wraps an InMobi interstitial behind the InstlAdapter contract so a manager can drive it through
 * reset, loadAD, showAD and the periodic onCheckADView poll. reset parses the placement ID from
 * the record. loadAD builds the InMobiInterstitial once and starts a load if it is not ready. The
 * SDK callbacks then move m_status through loading, loaded, presented and back to not-initialised,
 * and forward load, show, click and dismiss events to the manager listener. A dismissal, a show of
 * a not-ready ad, a disabled record or a stalled load each drop the interstitial, so the next
 * loadAD builds a fresh one. reset must run first, since loadAD uses the parsed ID.
 */
package com.mivania.adlayer;

import android.app.Activity;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;

import java.lang.ref.WeakReference;
import java.util.Map;

public class InmobInstlAdapter extends InstlAdapter {
    /**
     * Placement ID parsed in reset; stays zero until a working record with a positive ID arrives.
     */
    private long                 m_instlid = 0;
    /**
     * Null means the next loadAD must construct a new interstitial.
     */
    private InMobiInterstitial   m_instlAD = null;
    /**
     * The callbacks reach the listener and name() through this reference.
     */
    private WeakReference<InmobInstlAdapter>    m_weakSelf = new WeakReference<InmobInstlAdapter>(this);
    /**
     * Wall-clock milliseconds of the last load() call, compared by onCheckADView against the 15000
     * ms limit.
     */
    private long                 m_lastLoadTime = 0;

    InmobInstlAdapter() {
    }

    @Override
    public String name() {
        return "inmob";
    }

    @Override
    public boolean reset(Records.InstlADInfoRecord rec) {
        assert(rec != null);
        // A disabled record drops the interstitial and returns false but keeps the old m_instlid.
        if(!rec.isWorking) {
            if(m_instlAD != null) {
                m_instlAD = null;
            }
            m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
            return false;
        } else {
            // Long.parseLong throws NumberFormatException on a non-numeric instlID. A parsed ID of
            // zero or less falls through to return false with m_status unchanged.
            m_instlid = Long.parseLong(rec.instlID);
            if(m_instlid > 0) {
                m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean loadAD(Activity parent) {
        final ADLayer adl = ADLayer.getInstance();
        if(m_instlAD == null) {
            // The callbacks below write this adapter's m_status and m_instlAD, so the state the
            // manager reads changes asynchronously as the SDK reports progress.
            m_instlAD = new InMobiInterstitial(parent, m_instlid, new InMobiInterstitial.InterstitialAdListener2() {
                @Override
                public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {

                }

                @Override
                public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_DID_PRESENT_AD;
                    if(m_weakSelf.get().getListener() != null) {
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_SHOW_AD, m_weakSelf.get().name());
                    }
                }

                @Override
                public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {

                }

                @Override
                public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
                    // Status is reset and the dismiss event sent before the interstitial is
                    // dropped, so a later loadAD builds a new one instead of reusing a shown ad.
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
                    if(m_weakSelf.get().getListener() != null) {
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_DISMISS_AD, m_weakSelf.get().name());
                    }
                    if(m_instlAD != null) {
                        m_instlAD = null;
                    }
                }

                @Override
                public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
                    if(m_weakSelf.get().getListener() != null) {
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_CLICK_AD, m_weakSelf.get().name());
                    }
                }

                @Override
                public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {

                }

                @Override
                public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {

                }

                @Override
                public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_DID_LOAD_AD;
                    if(m_weakSelf.get().getListener() != null) {
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_DID_LOAD_AD, m_weakSelf.get().name());
                    }
                }

                @Override
                public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus) {
                    adl.logWithFormat(ADLayer.Level.WARNING, "inmobi instl reqFailed %d", inMobiAdRequestStatus);
                    m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_FAILED_LOAD_AD;
                    if(m_weakSelf.get().getListener() != null) {
                        m_weakSelf.get().getListener().instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent.ADL_INSTL_EVENT_FAILED_LOAD_AD, m_weakSelf.get().name());
                    }
                }

                @Override
                public void onAdReceived(InMobiInterstitial inMobiInterstitial) {

                }
            });
        }
        // An already-ready interstitial is not reloaded. loadAD still returns true and leaves
        // m_status as it was.
        if(!m_instlAD.isReady()) {
            // The timestamp is taken before load(), so the timeout runs from the request.
            m_lastLoadTime = System.currentTimeMillis();
            m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_LOADING;
            m_instlAD.load();
        }
        return true;
    }

    @Override
    public boolean showAD(Activity parent) {
        if(m_instlAD != null) {
            if(!m_instlAD.isReady()) {
                // A not-ready ad is discarded rather than shown, so the caller's next loadAD
                // starts over.
                m_instlAD = null;
                m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
                return false;
            }
            // show() leaves m_status alone; the presented state is set only when onAdDisplayed
            // fires.
            m_instlAD.show();
            return true;
        }
        return false;
    }

    @Override
    public void onCheckADView() {
        // give up a load that has been pending for more than 15 seconds
        if(m_status == ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_LOADING) {
            final long currTime = System.currentTimeMillis();
            // Example: a load at t=1000 checked at t=16001 gives 15001 > 15000 and is dropped,
            // while a check at t=16000 keeps waiting. Only the status goes back to NOT_INIT so the
            // manager may reload; no listener event is sent.
            if(currTime - m_lastLoadTime > 15000) {
                if(m_instlAD != null) {
                    m_instlAD = null;
                }
                m_status = ADLInstlManager.InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;
            }
        }
    }
}
