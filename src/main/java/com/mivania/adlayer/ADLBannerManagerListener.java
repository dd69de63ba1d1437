/*
 * Callbacks for a banner's failed load, received ad and click, each with message text.
 */
package com.mivania.adlayer;

public interface ADLBannerManagerListener {
	void bannerDidFailToReceiveAd(ADLBanner view, String error, String message);

	void bannerDidReceiveAd(ADLBanner view, String message);

	void bannerDidClickAd(ADLBanner view, String message);
}
