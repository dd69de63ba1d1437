package com.brarefen.hx.ad;

import android.view.View;

public interface IAdSuccessBack {
	public void OnSuccess(String string);
	public void onError(String string);
	public void onClick(String string);
	public void OnLoadAd(View view);
}
