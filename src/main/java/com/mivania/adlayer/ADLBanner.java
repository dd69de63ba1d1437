/*
 * Base banner handle whose adView returns null here; the banner manager hands out BannerAdapter
 * instances as this type.
 */
package com.mivania.adlayer;

import android.view.View;

public class ADLBanner {

	public View adView() {
		return null;
	}
}
