package com.brarefen.hx.ad;

public interface DRLocationListener {
	public void getLocation(String location);
}
