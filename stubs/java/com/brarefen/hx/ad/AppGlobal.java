// Stands in for the Luomi ad SDK's core com.brarefen.hx.ad.AppGlobal, which DRAgent hands its
// requests to. Each request is handled on the main thread: 1112 (a view ad) gives the solid 广告 Luomi
// view to OnLoadAd, a tap on it calls onClick, and a FULL_SCREEN ad ends with OnSuccess after
// AdCreative.SPLASH_MILLIS; 1115 (a native ad) gives an Advertisement to onSuccess. 1111 (init) and
// 1116 (show/click reports) need nothing here: there is no Luomi server.
package com.brarefen.hx.ad;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import standin.AdCreative;

public class AppGlobal {
	public static void sendHander(final int what, final Object[] args) {
		AdCreative.post(new Runnable() {
			@Override
			public void run() {
				handle(what, args);
			}
		});
	}

	private static void handle(int what, Object[] args) {
		switch (what) {
			case 1112: {
				final String adtype = (String) args[1];
				final IAdSuccessBack back = (IAdSuccessBack) args[3];
				TextView view = AdCreative.view((Context) args[0], "Luomi");
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						back.onClick(adtype);
					}
				});
				back.OnLoadAd(view);
				if (adtype.equals(String.valueOf(ADType.FULL_SCREEN))) {
					AdCreative.postDelayed(new Runnable() {
						@Override
						public void run() {
							back.OnSuccess(adtype);
						}
					}, AdCreative.SPLASH_MILLIS);
				}
			}
			break;
			case 1115:
				((IAdNativeSuccessBack) args[2]).onSuccess(new Advertisement());
				break;
		}
	}
}
