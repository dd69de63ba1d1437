/*
 * Connects a splash-ad SDK to SplashAdapter. reset stores the app and splash IDs from the record.
 * loadAndShow builds a SplashAD in the activity's R.id.splash RelativeLayout with a listener and
 * makes no further load or show call. Callbacks become ADLSplashManager events tagged with name().
 * Dismissal and a no-ad result both close the host activity without a transition, while
 * presentation and clicks only notify.
 */
package com.mivania.adlayer;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import java.lang.ref.WeakReference;

public class GDTSplashAdapter extends SplashAdapter {

    GDTSplashAdapter() {
        m_appid = "";
        m_splashid = "";
        m_splashAD = null;
        m_weakSelf = new WeakReference<GDTSplashAdapter>(this);
    }

    @Override
    public String name() {
        return "gdt";
    }

    @Override
    public boolean reset(final Records.SplashADInfoRecord rec) {
        // The assert runs only when assertions are enabled; otherwise a null record fails on the
        // next line with NullPointerException.
        assert(rec != null);
        m_splashid = rec.splashID;
        m_appid = rec.appID;
        return true;
    }

    @Override
    public void loadAndShow(final Activity parent) {
        m_parent = parent;

        SplashADListener listener = new SplashADListener() {
            @Override
            public void onADDismissed() {
                if (m_weakSelf.get().getListener() != null)
                    m_weakSelf.get().getListener().splashManagerDidGetEvent(ADLSplashManager.SplashEvent.ADL_SPLASH_EVENT_DIDDISMISS, m_weakSelf.get().name());
                // Finishing the activity ends the splash screen, and the 0, 0 transition
                // suppresses its exit animation.
                m_parent.finish();
                m_parent.overridePendingTransition(0, 0);
            }

            @Override
            public void onNoAD(AdError adError) {
                if (m_weakSelf.get().getListener() != null)
                    m_weakSelf.get().getListener().splashManagerDidGetEvent(ADLSplashManager.SplashEvent.ADL_SPLASH_EVENT_PRESENT_FAILED, m_weakSelf.get().name());
                // A no-ad result is reported as PRESENT_FAILED and ends the activity exactly like
                // a dismissal, so the host leaves the splash either way.
                m_parent.finish();
                m_parent.overridePendingTransition(0, 0);
            }

            @Override
            public void onADPresent() {
                if (m_weakSelf.get().getListener() != null)
                    m_weakSelf.get().getListener().splashManagerDidGetEvent(ADLSplashManager.SplashEvent.ADL_SPLASH_EVENT_PRESENT, m_weakSelf.get().name());
            }

            @Override
            public void onADClicked() {
                if (m_weakSelf.get().getListener() != null)
                    m_weakSelf.get().getListener().splashManagerDidGetEvent(ADLSplashManager.SplashEvent.ADL_SPLASH_EVENT_DIDCLICKED, m_weakSelf.get().name());
            }

            // Countdown ticks are accepted but produce no event.
            @Override
            public void onADTick(long l) {

            }
        };
        RelativeLayout adsParent = (RelativeLayout) parent.findViewById(R.id.splash);

        // Both IDs come from reset, so reset must run before this or empty strings reach the SDK.
        m_splashAD = new SplashAD(parent, adsParent, m_appid, m_splashid, listener);
    }

    private Activity m_parent;
    private String m_appid;

    private String m_splashid;
    private SplashAD m_splashAD;
    private WeakReference<GDTSplashAdapter> m_weakSelf;
}
