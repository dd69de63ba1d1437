/*
 * Runs a full-screen DRAgent splash inside the given activity. reset stores the record's app ID,
 * and loadAndShow requests the view. The callbacks attach it to the R.id.splash RelativeLayout and
 * forward present, click, dismiss and failure events to the splash listener. The activity is
 * finished without an exit animation on error, on success and when no view is delivered.
 */
package com.mivania.adlayer;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.brarefen.hx.ad.ADType;
import com.brarefen.hx.ad.DRAgent;
import com.brarefen.hx.ad.IAdSuccessBack;

import java.lang.ref.WeakReference;

public class LuomiSplashAdapter extends SplashAdapter {
    private String                  m_appid = "";
    /**
     * Set by each loadAndShow so the asynchronous callbacks can add the view to the activity or
     * finish it.
     */
    private Activity                m_parent;
    private WeakReference<LuomiSplashAdapter> m_weakSelf = new WeakReference<LuomiSplashAdapter>(this);

    LuomiSplashAdapter() {
    }

    @Override
    public String name() {
        return "luomi";
    }

    @Override
    public boolean reset(Records.SplashADInfoRecord rec) {
        assert(rec != null);
        m_appid = rec.appID;
        return true;
    }

    @Override
    public void loadAndShow(Activity parent) {
        m_parent = parent;
        DRAgent.getInstance().getOpenView(m_parent, ADType.FULL_SCREEN, true, new IAdSuccessBack() {
            @Override
            public void onError(String s) {
                if(m_weakSelf.get().getListener() != null) {
                    m_weakSelf.get().getListener().splashManagerDidGetEvent(ADLSplashManager.SplashEvent.ADL_SPLASH_EVENT_PRESENT_FAILED, m_weakSelf.get().name());
                }
                m_parent.finish();
                // overridePendingTransition(0, 0) right after finish() suppresses the exit
                // animation.
                m_parent.overridePendingTransition(0, 0);
            }

            @Override
            public void onClick(String s) {
                if(m_weakSelf.get().getListener() != null) {
                    m_weakSelf.get().getListener().splashManagerDidGetEvent(ADLSplashManager.SplashEvent.ADL_SPLASH_EVENT_DIDCLICKED, m_weakSelf.get().name());
                }
            }

            @Override
            public void OnSuccess(String s) {
                // OnSuccess marks the end of the splash: it is reported as a dismiss, then the
                // activity closes.
                if(m_weakSelf.get().getListener() != null) {
                    m_weakSelf.get().getListener().splashManagerDidGetEvent(ADLSplashManager.SplashEvent.ADL_SPLASH_EVENT_DIDDISMISS, m_weakSelf.get().name());
                }
                m_parent.finish();
                m_parent.overridePendingTransition(0, 0);
            }

            @Override
            public void OnLoadAd(View view) {
                // A null view closes the splash without any listener event, unlike onError.
                if(view == null) {
                    m_parent.finish();
                    m_parent.overridePendingTransition(0, 0);
                } else {
                    // The parent's layout must contain a RelativeLayout with id splash for the
                    // view to be attached.
                    RelativeLayout relativeLayout =  (RelativeLayout) m_parent.findViewById(R.id.splash);
                    relativeLayout.addView(view);
                    if(m_weakSelf.get().getListener() != null) {
                        m_weakSelf.get().getListener().splashManagerDidGetEvent(ADLSplashManager.SplashEvent.ADL_SPLASH_EVENT_PRESENT, m_weakSelf.get().name());
                    }
                }
            }
        });
    }
}
