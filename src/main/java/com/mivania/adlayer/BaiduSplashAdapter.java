/*
 * Adapts a splash-ad SDK to the SplashAdapter contract. reset copies the app and slot IDs from a
 * config record. loadAndShow then builds the SDK's SplashAd inside the activity's R.id.splash
 * RelativeLayout. The SDK callbacks become ADLSplashManager events tagged with name(). Dismissal
 * and failure also finish the host activity with no transition animation.
 */
package com.mivania.adlayer;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.baidu.mobads.SplashAd;
import com.baidu.mobads.SplashAdListener;

import java.lang.ref.WeakReference;

public class BaiduSplashAdapter extends SplashAdapter {

	BaiduSplashAdapter() {
		m_appid = "";
		m_splashid = "";
		m_splashAD = null;
		// Each callback looks the adapter up through this reference to find its listener and name.
		m_weakSelf = new WeakReference<BaiduSplashAdapter>(this);
	}

	@Override
	public String name() {
		return "baidu";
	}

	@Override
	public boolean reset(Records.SplashADInfoRecord rec) {
		// The assert runs only when assertions are enabled; otherwise a null record fails on the
		// next line with NullPointerException.
		assert(rec != null);
		m_splashid = rec.splashID;
		m_appid = rec.appID;
		return true;
	}

	@Override
	public void loadAndShow(Activity parent) {

		m_parent = parent;
		SplashAdListener listener = new SplashAdListener() {
			@Override
			public void onAdDismissed() {
				if (m_weakSelf.get().getListener() != null)
					m_weakSelf.get().getListener()
							.splashManagerDidGetEvent(ADLSplashManager.SplashEvent.ADL_SPLASH_EVENT_DIDDISMISS, m_weakSelf.get().name());
				// Ending the splash closes the host activity, and passing 0, 0 to
				// overridePendingTransition removes its exit animation.
				m_parent.finish();
				m_parent.overridePendingTransition(0, 0);
			}

			@Override
			public void onAdFailed(String s) {
				if (m_weakSelf.get().getListener() != null)
					m_weakSelf.get().getListener()
						.splashManagerDidGetEvent(ADLSplashManager.SplashEvent.ADL_SPLASH_EVENT_PRESENT_FAILED, m_weakSelf.get().name());
				m_parent.finish();
				m_parent.overridePendingTransition(0, 0);
			}

			@Override
			public void onAdPresent() {
				if (m_weakSelf.get().getListener() != null)
					m_weakSelf.get().getListener()
						.splashManagerDidGetEvent(ADLSplashManager.SplashEvent.ADL_SPLASH_EVENT_PRESENT, m_weakSelf.get().name());
			}

			@Override
			public void onAdClick() {
				if (m_weakSelf.get().getListener() != null)
					m_weakSelf.get().getListener()
						.splashManagerDidGetEvent(ADLSplashManager.SplashEvent.ADL_SPLASH_EVENT_DIDCLICKED, m_weakSelf.get().name());
			}
		};
		RelativeLayout adsParent = (RelativeLayout) parent.findViewById(R.id.splash);

		// No separate load or show call follows, so building the SplashAd is what starts the ad;
		// reset must run first or the slot ID is still empty.
		m_splashAD = new SplashAd(parent, adsParent, listener, m_splashid, true);
	}

	private Activity m_parent;

	private String m_appid;
	private String m_splashid;
	private SplashAd m_splashAD;
	private WeakReference<BaiduSplashAdapter> m_weakSelf;
}
