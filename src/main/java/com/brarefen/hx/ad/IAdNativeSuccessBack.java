package com.brarefen.hx.ad;

public interface IAdNativeSuccessBack {
	public void onSuccess(Advertisement adBean);
	public void onFailed(String error);
}
