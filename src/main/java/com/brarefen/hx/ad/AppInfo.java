package com.brarefen.hx.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.UUID;

@SuppressLint("NewApi") 
public final class AppInfo {
	private static AppInfo instance=null;
	
	public static AppInfo getInstance(){
		if(instance==null)
			instance=new AppInfo();
		return instance;
	}
	private  AppInfo(){
		
	}


	private static String callCmd(String cmd,String filter) { 
		String result = "";
		String line = ""; 
		try {
			Process proc = Runtime.getRuntime().exec(cmd); 
			InputStreamReader is = new InputStreamReader(proc.getInputStream()); 
			BufferedReader br = new BufferedReader (is); 

			// 读到第一条包含 filter 的行为止
			while ((line = br.readLine ()) != null  && line.contains(filter)== false) 
			{ 
			} 

			result = line; 
			br.close();
			proc.destroy();
		}
		catch(Exception e) {
		}
		return result; 
	}

	public static String getLocalMacAddressFromBusybox(){ 
		String result = "";
		String Mac = ""; 
		result = callCmd("busybox ifconfig","HWaddr");

		if(result == null) {
			return "网络出错,请检查网络";
		}

		if(result.length()>0 && result.contains("HWaddr") == true) { 
			Mac = result.substring(result.indexOf("HWaddr")+6, result.length()-1); 
		} 
		return Mac;
	}

	private static boolean isSystemApp(ApplicationInfo pInfo) { 
		boolean isSysApp=true; 
		try{
			if((pInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)!=0 || (pInfo.flags & ApplicationInfo.FLAG_SYSTEM)==0) {
				isSysApp=false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return isSysApp; 
	} 


	public String getAppKey(Context context) {
		Object obj = null;
		PackageManager packageManager = context.getApplicationContext().getPackageManager();
		try {
			ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo != null && appInfo.metaData != null) {
				obj = appInfo.metaData.get("luomi_key");// 获取AndroidManifest.xml中application节点下的meta-data节点的value
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not read the name in the manifest file.", e);
		}
		if (obj == null) {
			throw new RuntimeException("The name 'luomi_key' is not defined in the manifest file's meta data.");
		}
		return obj.toString();
	}

	public String getChangShang(){
		return Build.MANUFACTURER;
	}

	/************************* 获得 当前 网络子类型 *****************************/
	/**
	 * @return 当前网络的子类型，获取失败时为 -1
	 * 
	 */
	public int getCurrentNetType(Context mContext) {
		int type = -1;
		try{
			ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			type = info.getSubtype();
		}catch(Exception e){
		}
		return type;
	}

	public String getCurronProgramVer(Context et){
		String ver="";
		try {
			ver = et.getPackageManager().getPackageInfo(et.getPackageName(), 0).versionName;
		} catch (Exception e) {}
		return ver;
	}

	public String getDevice(Context mContext) {
		String strDeviceID = null;
		try{
			TelephonyManager tm = (TelephonyManager) mContext.getApplicationContext().getSystemService(
					Context.TELEPHONY_SERVICE);
			strDeviceID = tm.getDeviceId();
			if (TextUtils.isEmpty(strDeviceID)) {
				if(AppCache.getInstance().getValue("uuid").equals("9")){
					String uuid = UUID.randomUUID().toString();
					AppCache.getInstance().setValue("uuid", uuid);
				}
				strDeviceID=AppCache.getInstance().getValue("uuid");
			}
		}catch(Exception e){
			System.out.println(">>>>>>>>>>设备号获取异常");
			if(AppCache.getInstance().getValue("uuid").equals("9")){
				String uuid = UUID.randomUUID().toString();
				AppCache.getInstance().setValue("uuid", uuid);
			}
			strDeviceID=AppCache.getInstance().getValue("uuid");
		}
		return strDeviceID;
	}

	public String getICCID(Context et){
		String ICCID="000000";
		try {
			TelephonyManager TelephonyMgr = (TelephonyManager)et.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			String DeviceID = TelephonyMgr.getDeviceId();
			if(DeviceID!=null)
				ICCID=TelephonyMgr.getSimSerialNumber();
		} catch (Exception e) {
		}
		return ICCID;

	}

	public String getIMEI(Context et) {
		String IMEI = "000000";
		try {
			TelephonyManager TelephonyMgr = (TelephonyManager)et.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			if(TelephonyMgr.getDeviceId()!=null)
				IMEI=TelephonyMgr.getDeviceId();
			else
				IMEI="";
			System.out.println(">>>>>>>>>>>>>>>>imei:"+IMEI);
		} catch (Exception e) {
			IMEI="000000";
		}
		return IMEI;
	}

	/*********************************************************************** 
	 * SIM卡信息
	 **********************************************************************/  
	public String getIMSI(Context context) {
		String IMSI = null;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

			// 获取SIM卡的IMSI码  
			IMSI = telephonyManager.getSubscriberId();

			if (IMSI == null || "".equals(IMSI)) {
				IMSI = telephonyManager.getSimOperator();
			}

			// 双卡机型尝试通过getSubscriberIdGemini获取IMSI
			Class<?>[] paramClasses = { int.class };
			Integer p1 = 1;
			if (IMSI == null || "".equals(IMSI)) {
				try {
					Method getSimID = telephonyManager.getClass().getDeclaredMethod("getSubscriberIdGemini", paramClasses);
					getSimID.setAccessible(true);
					IMSI = (String) getSimID.invoke(telephonyManager, p1);
				} catch (Exception e) {
					IMSI = null;
				}
			}

			if (IMSI == null || "".equals(IMSI)) {
				try {
					Class<?> phoneFactoryCls = Class.forName("com.android.internal.telephony.PhoneFactory");
					Method getServiceName = phoneFactoryCls.getMethod("getServiceName", String.class, int.class);
					String nameString = (String) getServiceName.invoke(phoneFactoryCls, Context.TELEPHONY_SERVICE, 1);
					IMSI = ((TelephonyManager) context.getApplicationContext().getSystemService(nameString)).getSubscriberId();
				} catch (Exception e) {
					IMSI = null;
				} 
			}

			// 连着上面3步都获取不到的情况下使用getSimSerialNumber获取IMSI(即iccid)  
			if (IMSI == null || "".equals(IMSI)) {
				try {
					Method getSimID = telephonyManager.getClass().getDeclaredMethod("getSimSerialNumber", paramClasses);
					getSimID.setAccessible(true);
					IMSI = (String) getSimID.invoke(telephonyManager, p1);
				} catch (Exception e) {
					IMSI = null;
				}
				if (IMSI == null || "".equals(IMSI)) {
					IMSI = "000000";
				}
			}
		} catch (Exception e) {

			IMSI = "000000";
		}
		return IMSI;
	}

	public String getMacId(Context et){
		String ret=null;
		WifiManager wifi=(WifiManager)et.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info=wifi.getConnectionInfo();
		ret=info.getMacAddress();
		if (ret==null) {
			ret = "0.0.0.0";
		}
		return ret;
	}

	public String getNativePhoneNumber(Context context){
		String NativePhoneNumber="";
		return NativePhoneNumber;
	}

	public String getMobiles(Context context){
		String mobiles = "";

		try{
			if(!getNativePhoneNumber(context).equals(""))
				return  getNativePhoneNumber(context);

		}catch(Exception e){
			e.printStackTrace();
		}

		return mobiles;
	}
    
	public String getModel(){
		return Build.MODEL.replaceAll(" ","");
	}

	@SuppressWarnings("unused")
	public String getMyAllApps(Context myContext){
		List<String> myAllapps=new ArrayList<String>();
		StringBuffer buff=new StringBuffer();
		PackageManager pm = myContext.getPackageManager();
		@SuppressWarnings("deprecation")
		List<PackageInfo> packageinfos = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);  
		for (int i=0;i<packageinfos.size();i++ ){  
			PackageInfo packageinfo = packageinfos.get(i);  
			ApplicationInfo appInfo = packageinfo.applicationInfo;  
			//判断是否为系统程序  
			if(isSystemApp(appInfo)==false){ 
				buff.append(appInfo.loadLabel(pm)+",");
			}  
		}  
		return buff.toString();
	}

	public String getOsVer(Context et){
		String ver="";
		try {
			ver = android.os.Build.VERSION.RELEASE;
		} catch (Exception e) {

		}
		return ver;
	}

	public String getPower(Context context){
		String power = "";
		try{
			DisplayMetrics metrics=new DisplayMetrics();
			Activity activity = (Activity) context;
			activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics); 
			int width=metrics.widthPixels;
			int height=metrics.heightPixels;
			System.out.println(">>>>>>>>>>>手机分辨率:"+width+"*"+height);
			power = width+"*"+height;
		}catch(Exception e){}

		return power;
	}

	public String getProvidersName(Context context){
		String ProvidersName = "";
		try{
			TelephonyManager telephonyManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);  
			ProvidersName = "1";  
			if(getSimState(context).equals("就绪状态")){
				// 返回唯一的用户ID;就是这张卡的编号神马的  
				String IMSI = telephonyManager.getSubscriberId();  
				if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) {  
					ProvidersName = "1";  
				} else if (IMSI.startsWith("46001")) {  
					ProvidersName = "2";  
				} else if (IMSI.startsWith("46003")) {  
					ProvidersName = "3";  
				}  
			}
		}
		catch(Exception e){}
		return ProvidersName;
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

	public String getRunningServicesInfo(Context mContext) {
		StringBuffer runningServiceInfo=new StringBuffer();

		ActivityManager activityManager = (ActivityManager) mContext.getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);

		List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(100);
		if (serviceList.isEmpty()) {
			return runningServiceInfo.toString();
		}
		for (int i = 0; i < serviceList.size(); i++) {
			runningServiceInfo.append("\nservice: " + serviceList.get(i).service);
		}
		return runningServiceInfo.toString();
	}

	public String getSdkVer(Context et){
		return "6.9";
	}

	public String getSimState(Context context){
		String SimState[]=new String[2];
		try {
			TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
			int sim_state = tm.getSimState();
			switch (sim_state) {
			case TelephonyManager.SIM_STATE_UNKNOWN:
				SimState[0]="0";
				SimState[1]="未知状态";
				break;
			case TelephonyManager.SIM_STATE_ABSENT:
				SimState[0]="1";
				SimState[1]="卡不存在";
				break;
			case TelephonyManager.SIM_STATE_PIN_REQUIRED:
				SimState[0]="2";
				SimState[1]="锁定状态，要用户的PIN码解";
				break;
			case TelephonyManager.SIM_STATE_PUK_REQUIRED:
				SimState[0]="3";
				SimState[1]="锁定状态，要用户的PUK码解";
				break;
			case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
				SimState[0]="4";
				SimState[1]="锁定状态，要网络的PIN码解";
				break;
			case TelephonyManager.SIM_STATE_READY:
				SimState[0]="5";
				SimState[1]="就绪状态";
				break;
			default:
				SimState[0]="0";
				SimState[1]="未知状态";
				break;
			}
		} catch (Exception e) {
		}
		return SimState[1];
	}

	public int getSize(Context context){
		int code = 0;
		try{
			DisplayMetrics dm = context.getApplicationContext().getResources().getDisplayMetrics();
			int screenWidth = dm.widthPixels;
			int screenHeight = dm.heightPixels;
			double x = Math.pow(screenWidth / dm.xdpi, 2);
			double y = Math.pow(screenHeight / dm.ydpi, 2);
			double inch = Math.sqrt(x+y);
			if(inch<4)
				code = 1;
			else if(inch>=4 && inch < 4.49)
				code = 2;
			else if(inch>=4.5 && inch < 4.99)
				code = 3;
			else if(inch>=5 && inch < 5.49)
				code = 4;
			else if(inch>5.49)
				code = 5;
			else
				code = 6;

		}catch(Exception e){
		}
		return code;
	}

	public String getSubtype(Context mContext) {
		String strNetworkType = "null";
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getApplicationContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo == null)
				return "null";
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				return "wifi";
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				int subType = networkInfo.getSubtype();
				if (subType == TelephonyManager.NETWORK_TYPE_GPRS || subType == TelephonyManager.NETWORK_TYPE_CDMA || // 电信的2g
						subType == TelephonyManager.NETWORK_TYPE_EDGE) {
					strNetworkType = "2g";
				} else if (subType == TelephonyManager.NETWORK_TYPE_UMTS || subType == TelephonyManager.NETWORK_TYPE_HSDPA // 联通的3g
						|| subType == TelephonyManager.NETWORK_TYPE_EVDO_0 // 电信的3g
						|| subType == TelephonyManager.NETWORK_TYPE_EVDO_A // 电信的3g
						|| subType == TelephonyManager.NETWORK_TYPE_EVDO_B) { // 电信的3g
					{
						strNetworkType = "3g";
					}
				} else if (subType == TelephonyManager.NETWORK_TYPE_LTE)
					strNetworkType = "4g";
				else
					strNetworkType = "null";
			}
		} catch (Exception e) {
			strNetworkType = "null";
		}
		return strNetworkType;
	}

	public String getTaskApks(Context context){
		StringBuffer buffer=new StringBuffer();

		try {
			ArrayList taskList = getTasks(context);

			List<PackageInfo> pis=context.getPackageManager().getInstalledPackages(0);

			for (int k = 0; k < taskList.size(); k++) {
				String packageName_temp=(String) taskList.get(k);
				for (int i = 0; i < pis.size(); i++) {
					PackageInfo pi=pis.get(i);
					ApplicationInfo applicationInfo= pi.applicationInfo;
					String packageName=applicationInfo.packageName;
					if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)==0) {
						if (packageName_temp.indexOf(packageName)!=-1) {
							String defaultName=applicationInfo.loadLabel(context.getPackageManager()).toString();
							if (defaultName.equals("支付宝")) {
								buffer.append("zfb"+",");
							}else if (defaultName.equals("QQ")){
								buffer.append("qq"+",");
							}else if (defaultName.equals("微信")){
								buffer.append("wx"+",");
							}else if (defaultName.equals("陌陌")){
								buffer.append("mm"+",");
							}else if (defaultName.equals("王者荣耀")){
								buffer.append("wzry"+",");
							}else if (defaultName.equals("今日头条")){
								buffer.append("jrtt"+",");
							}else if (defaultName.equals("搜狐新闻")){
								buffer.append("shxw"+",");
							}else if (defaultName.equals("豌豆荚")){
								buffer.append("wdj"+",");
							}else if (defaultName.equals("招商银行")){
								buffer.append("zsyh"+",");
							}else if (defaultName.equals("爱奇艺")){
								buffer.append("aqy"+",");
							}else if (defaultName.equals("百度地图")){
								buffer.append("bddt"+",");
							}else if (defaultName.equals("唯品会")){
								buffer.append("wph"+",");
							}else if (defaultName.equals("京东")){
								buffer.append("jd"+",");
							}else if (defaultName.equals("手机淘宝")){
								buffer.append("tb"+",");
							}else if (defaultName.equals("铁路12306")){
								buffer.append("12306"+",");
							}else if (defaultName.equals("摩拜单车")){
								buffer.append("mbdc"+",");
							}else if (defaultName.equals("QQ浏览器")){
								buffer.append("qqllq"+",");
							}else if (defaultName.equals("携程")){
								buffer.append("xc"+",");
							}else if (defaultName.equals("途牛")){
								buffer.append("tn"+",");
							}else if (defaultName.equals("ofo小黄车")){
								buffer.append("ofo"+",");
							}else if (defaultName.equals("书旗小说")){
								buffer.append("sqxs"+",");
							}

						}
					}

				}
			}

		} catch (Exception e) {
		}

		return buffer.toString();
	}

	public ArrayList getTasks(Context context){
		ArrayList activityNameList=new ArrayList();
		ActivityManager mActivityManager = (ActivityManager) context.getApplicationContext()    
				.getSystemService(Context.ACTIVITY_SERVICE);    
		List<ActivityManager.AppTask> tasks = new ArrayList<ActivityManager.AppTask>();    
		List<ActivityManager.RunningTaskInfo> lists=mActivityManager.getRunningTasks(30);
		for (int i = 0; i < lists.size(); i++) {
			ActivityManager.RunningTaskInfo task=lists.get(i);
			String name= task.baseActivity.getClassName(); 
			activityNameList.add(name);
		}
		return activityNameList;
	}

	public String getTime(){
		String result="";
		SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date=new Date();
		result= simpleDateFormat.format(date);
		return result;
	}

	public  String getTimeForFeeInfo() {
		Date date = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		return df.format(date);
	}

	public boolean isMobileNumber(String phonenumber){ 
		boolean tag=false;
		if(phonenumber!=null){
			if(phonenumber.matches("1(3[4-9]|4[7]|5[012789]|8[278])\\d{8}")){
				tag=true;
			}else if(phonenumber.matches("1(3[0-2]|5[56]|8[56])\\d{8}")){
				tag=true;
			}else if(phonenumber.matches("(?!00|015|013)(0\\d{9,11})|(1(33|53|80|89)\\d{8})")){
				tag=true;
			}
		}
		return tag; 
	} 

	public boolean isNetworkAvailable(Context mContext) {
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getApplicationContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivityManager.getActiveNetworkInfo();
			if (info != null) {
				if (info.isAvailable()) {
					return true;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	@SuppressWarnings("deprecation")
	public boolean isRunning(Context context) {

		ActivityManager activityManager = (ActivityManager) context.getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		PackageManager pm = context.getPackageManager();

		try {
			String packageName = pm.getPackageInfo(context.getPackageName(), 0).packageName;

			List<ActivityManager.RunningAppProcessInfo> app = activityManager.getRunningAppProcesses();

			for ( ActivityManager.RunningAppProcessInfo rap : app)   
			{   

				if(rap.processName.equals(packageName))   
				{   
					return true;   
				}   
			}   

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();   
		}   

		return false;   
	}

	public String toHex(byte[] buffer){
		if (buffer == null)
			return null;
		StringBuffer strBuf = new StringBuffer(buffer.length * 2);
		for (int i = 0; i < buffer.length; i++) {
			int itmp = buffer[i] & 0xFF;
			if (itmp < 0x10) {
				strBuf.append("0");
			}
			strBuf.append(Integer.toString(itmp, 16));
		}
		return strBuf.toString();
	}
}
