package com.brarefen.hx.ad;

import android.content.Context;

import java.util.Random;

public class DRAgent {
	
	public static DRAgent drAgent=null;
	public int advertisementType=0;
	
	public static DRAgent getInstance(){
		if(drAgent==null){
			drAgent=new DRAgent();
		}
		return drAgent;
	}
	/**
     * 初始化广告管理器
     */
	public void init(Context context,String appkey,boolean ifMcc){
		AppCache.getInstance().init(context);
		AppCache.getInstance().setValue("appkey",appkey);
		AppGlobal.sendHander(1111, new Object[]{context,appkey,ifMcc});
	}
	/**
     * 显示广告
     */
	public void getOpenView(Context context,int adtype,Boolean isbanner,IAdSuccessBack back){
		LogUtil.e("aaa", "开始加在view");
		advertisementType=adtype;
		AppGlobal.sendHander(1112, new Object[]{context,adtype+"",isbanner,back});
	}
	/**
     * 上传展示
     */
	public void uploadShow(Context context,Advertisement adbean){
		AppGlobal.sendHander(1116, new Object[]{context,"0",adbean});
	}
	/**
     * 上传点击
     */
	public void uploadShowCLick(Context context,Advertisement adbean){
		AppGlobal.sendHander(1116, new Object[]{context,"1",adbean});
	}
	
	/**
	 * 请求原生广告
	 */
	public void getOpenNativeAd(Context context,int adtype,IAdNativeSuccessBack adl){
		advertisementType=adtype;
		AppGlobal.sendHander(1115, new Object[]{context,adtype+"",adl});
	}

	public String getRandomString() {
		Random random = new Random();
		StringBuffer sb = new StringBuffer();
		String keyString = "abcdefghijklmnopqrstuvwxyz0123456789";
		for (int i = 0; i < 15; i++) {
			int number = random.nextInt(keyString.length());
			sb.append(keyString.charAt(number));
		}
		return sb.toString();
	}
}
