/*
 * Central singleton of the ad layer. It keeps the current ad configuration and turns each
 * network's entry into per-format dictionaries. It hands those to the banner, interstitial, splash
 * and video managers, and keeps registries of adapter classes by network name. updateConfig stores
 * a new dictionary, reads the test, log and GPS flags, then runs updateADS, which walks the ads
 * array, sets up each network's SDK through setupADInfo and calls Update on all four managers. A
 * static key-value store lets activities pick up objects parked under unique tags. Construction
 * starts a timer that has the banner and interstitial managers check their views every two
 * seconds.
 */
package com.mivania.adlayer;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.baidu.mobads.AdSettings;
import com.baidu.mobads.AdView;
import com.baidu.mobads.BaiduManager;
import com.google.android.gms.ads.MobileAds;
import com.brarefen.hx.ad.DRAgent;
import com.inmobi.sdk.InMobiSdk;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Platform: Android
 * <p/>
 * ADLayer是一个广告中间层，用于统一管理各种广告对象，广告更新，
 * 广告检查的定时器管理等等。
 * <p/>
 * 广告配置信息：
 * 1.adname 广告名字，比如baidu，adwo
 * 2.appid 广告app id
 * 3.bannerid
 * 4.splashid
 * 5.videoid
 * 6.instlid
 * <p/>
 * ADLayer会取出每个广告中有效的配置，初始化对应的SDK，
 * 并把配置交给各个管理器。
 */
public class ADLayer {
    /**
     * Severity for logWithFormat; DEBUG, MESSAGE and WARNING go to Log.d, Log.i and Log.w, while
     * ERROR and anything else go to Log.e.
     */
    public enum Level {
        DEBUG,
        MESSAGE,
        WARNING,
        ERROR,
    }

    /**
     * Top-level keys of the dictionary given to updateConfig; the test, log and GPS entries must
     * hold Boolean values, and an absent key means false.
     */
    public final static String ADL_LOG_MODE =  "ADL_LOG_MODE";
    public final static String ADL_TEST_MODE =  "ADL_TEST_MODE";
    public final static String ADL_COLOR_BACKGROUND =  "ADL_COLOR_BACKGROUND";
    public final static String ADL_COLOR_TEXT =  "ADL_COLOR_TEXT";
    public final static String ADL_GPS_MODE =  "ADL_GPS_MODE";

    /**
     * Keys inside one network's entry, which the configuration holds under that network's name;
     * updateADS and getADConfig reuse them in the per-format dictionaries they build.
     */
    public final static String ADL_AD_APPID_ID = "appID";
    public final static String ADL_AD_BANNER_ID = "bannerID";
    public final static String ADL_AD_VIDEO_ID = "videoID";
    public final static String ADL_AD_SPLASH_ID = "splashID";
    public final static String ADL_AD_INSTL_ID  = "instlID";
    public final static String ADL_AD_SHOW_CLOSE_BUTTON = "showCloseButton";
    public final static String ADL_AD_PREFERED_INCHINA = "preferedInChina";
    public final static String ADL_AD_EXTRA = "extraInfo";

    /**
     * Log tag used by logWithFormat for every message.
     */
    private static String TAG = "com.mivania.adlayer-TAG";
    /**
     * Broadcast action returned by getNotifyTag; ADTransparentBackground2 sends it when it closes.
     */
    private static String NotifyTAG = "com.mivania.adlayer-NotifyTAG";

    /**
     * Each name is both a key into the configuration and the value stored under "name" in the info
     * given to the managers.
     */
    public final static String ADL_ADS_BAIDU = "baidu";
    public final static String ADL_ADS_GDT = "gdt";
    public final static String ADL_ADS_CHANCE = "chance";
    public final static String ADL_ADS_TANX = "tanx";
    public final static String ADL_ADS_ADMOB = "admob";
    public final static String ADL_ADS_INMOB = "inmob";
    public final static String ADL_ADS_WANDOUJIA = "wandoujia";
    public final static String ADL_ADS_AWESOME = "awesome";
    public final static String ADL_ADS_JD = "jd";
    public final static String ADL_ADS_ADWO = "adwo";
    public final static String ADL_ADS_YOUMI = "youmi";
    public final static String ADL_ADS_LUOMI = "luomi";

    /**
     * Fixed order in which updateADS updates networks and getADConfig lists them; a configuration
     * entry under a name not in this array is ignored.
     */
    public static final String[] ads = {
        ADL_ADS_BAIDU,
        ADL_ADS_GDT,
        ADL_ADS_CHANCE,
        ADL_ADS_TANX,
        ADL_ADS_ADMOB,
        ADL_ADS_INMOB,
        ADL_ADS_WANDOUJIA,
        ADL_ADS_AWESOME,
        ADL_ADS_JD,
        ADL_ADS_ADWO,
        ADL_ADS_YOUMI,
        ADL_ADS_LUOMI
    };

    /**
     * Only stored and returned here; nothing in this class changes it on its own.
     */
    private int m_runCount = 0;
    /**
     * Created lazily by getInstance.
     */
    private static ADLayer m_instance;
    private Timer m_checkTimer;
    /**
     * Source for getUniqueID, starting at 0; the atomic counter keeps IDs distinct across threads.
     */
    private AtomicInteger m_uni_id = new AtomicInteger(0);
    private Activity m_mainActivity = null;
    private boolean m_testMode = false;
    private boolean m_logMode = false;
    private boolean m_gpsMode;
    /**
     * Whole dictionary from updateConfig, mixing Boolean flags with per-network dictionaries;
     * readers check for Dictionary before using a network's entry.
     */
    private Dictionary<String, Dictionary> m_config = new Hashtable<String, Dictionary>();
    /**
     * One adapter-class map per ad format, keyed by name; the first class registered for a name
     * stays.
     */
    private Dictionary<String, Class> m_splashAdapter = new Hashtable<String, Class>();
    private Dictionary<String, Class> m_bannerAdapter = new Hashtable<String, Class>();
    private Dictionary<String, Class> m_instlAdapter = new Hashtable<String, Class>();
    private Dictionary<String, Class> m_videoAdapter = new Hashtable<String, Class>();
    /**
     * Static, so stored objects are shared by every caller; Hashtable rejects null keys and values
     * with NullPointerException.
     */
    private static Map<String, Object> m_globalStorage = new Hashtable<String, Object>();

    public int runCount() {
        return m_runCount;
    }

    public void setRunCount(int cnt) {
        m_runCount = cnt;
    }

    /**
     * A second put under an existing id returns false and keeps the first value; ids from
     * getUniqueTag are distinct from each other, so they avoid this clash.
     */
    public boolean putObject(String id, Object val) {
        if (m_globalStorage.containsKey(id)) {
            return false;
        }
        m_globalStorage.put(id, val);
        return true;
    }

    public Object getObject(String id) {
        return m_globalStorage.get(id);
    }

    /**
     * Returns the removed value, or null if nothing was stored under the id, in which case nothing
     * else changes.
     */
    public Object removeObject(String id) {
        Object val = m_globalStorage.get(id);
        m_globalStorage.remove(id);
        return val;
    }

    public String getNotifyTag() {
        return NotifyTAG;
    }

    public int getUniqueID() {
        return m_uni_id.getAndIncrement();
    }

    /**
     * Example: the first three calls give "0-tag", "1-tag" and "2-tag"; the counter is shared with
     * getUniqueID, so the two never hand out the same number.
     */
    public String getUniqueTag() {
        return String.valueOf(getUniqueID()) + "-tag";
    }

    private void setupCheckTimer() {
        // new Handler() binds to the looper of the thread constructing ADLayer and throws if that
        // thread has none, so the first getInstance call must come from a looper thread, normally
        // the main thread; the checks then run there.
        Handler handler = new Handler() {
            public void handleMessage(Message msg) { // handle message
                switch (msg.what) {
                    // The timer task only ever sends what = 1; any other code falls through to the
                    // superclass.
                    case 1:
                        ADLBannerManager.getInstance().onCheckADView();
                        ADLInstlManager.getInstance().onCheckADView();
                        break;
                }
                super.handleMessage(msg);
            }
        };

        // Runs on the Timer's background thread and only posts a message, so the manager checks
        // themselves run on the handler's thread.
        TimerTask task = new TimerTask() {
            public void run() {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };

        // Daemon timer, so it does not keep the process alive; the first check comes after 1000
        // ms, then one every 2000 ms.
        m_checkTimer = new Timer(true);
        m_checkTimer.schedule(task, 1000, 2000);
    }

    /**
     * Private so instances come only from getInstance; each construction starts its own check
     * timer.
     */
    private ADLayer() {
        setupCheckTimer();
    }

    /**
     * Set this before updateConfig or updateSettings, since SDK setup and wifiIsAvailable read
     * this activity.
     */
    public void setActivity(Activity activity) {
        m_mainActivity = activity;
    }

    public Activity getActivity() {
        return m_mainActivity;
    }

    public boolean getTestMode() {
        return  m_testMode;
    }

    public void setTestMode(boolean mode) {
        m_testMode = mode;
    }

    public  boolean getLogMode() {
        return  m_logMode;
    }

    public void setLogMode(boolean mode) {
        m_logMode = mode;
    }

    public boolean getGPSMode() {
        return m_gpsMode;
    }

    public void setGPSMode(boolean mode) {
        m_gpsMode = mode;
    }

    /**
     * Reruns the manager updates from the stored configuration without rereading the test, log or
     * GPS flags.
     */
    public void updateSettings() {
        updateADS();
    }

    /**
     * Only baidu, inmob, admob and luomi need SDK-wide initialisation here; other names fall
     * through. An exception is printed and gives false, so updateADS skips that network.
     */
    private boolean setupADInfo(String adname, String appid, Dictionary  extraInfo) {
        try {
            // The network names differ, so at most one branch runs per call; for baidu, AdSettings
            // gets a fixed key list and AdView.setAppSid gets the app id.
            if (adname.equals(ADL_ADS_BAIDU)) {
                BaiduManager.init(m_mainActivity); //  初始化
                AdSettings.setKey(new String[]{"baidu", "中国"});
                AdView.setAppSid(m_mainActivity, appid);
            } else if (adname.equals(ADL_ADS_INMOB)) {
                InMobiSdk.init(getActivity(), appid);
            }

            if (adname.equals(ADL_ADS_ADMOB)) {
                MobileAds.initialize(this.getActivity(), appid);
            }

            if(adname.equals(ADL_ADS_LUOMI)) {
                // getApplicationContext throws NullPointerException when no activity is set, and
                // the catch below turns that into false.
                DRAgent.getInstance().init(getActivity().getApplicationContext(), appid, true);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Every network in ads gets exactly one Update call on each manager, even when it has no
     * config, so managers can drop a network whose settings disappeared. Such an info holds only
     * "name". A network whose SDK setup fails gets none.
     */
    private void updateADS() {
        for (String ad: ADLayer.ads) {
            Object val = m_config.get(ad);
            // A fresh info per network, so no manager sees keys left over from the previous
            // network.
            Dictionary info = new Hashtable();

            // A value that is not a Dictionary under a network name is treated like a missing
            // entry.
            if (val != null && (val instanceof Dictionary)) {
                Dictionary adinfo = (Dictionary)val;
                // These casts throw ClassCastException for values of the wrong type; that
                // exception leaves updateADS, so the networks after this one get no Update.
                String appid = (String)adinfo.get(ADL_AD_APPID_ID);
                String bannerid = (String)adinfo.get(ADL_AD_BANNER_ID);
                String instlid = (String)adinfo.get(ADL_AD_INSTL_ID);
                String splashid = (String)adinfo.get(ADL_AD_SPLASH_ID);
                String videoid = (String)adinfo.get(ADL_AD_VIDEO_ID);
                Boolean showCloseButton = (Boolean)adinfo.get(ADL_AD_SHOW_CLOSE_BUTTON);
                Boolean preferedInChina = (Boolean)adinfo.get(ADL_AD_PREFERED_INCHINA);
                Dictionary extraInfo = (Dictionary)adinfo.get(ADL_AD_EXTRA);

                // These defaults let an entry with only appID and bannerID still yield a complete
                // banner dictionary.
                if (showCloseButton == null) showCloseButton = false;
                if (preferedInChina == null) preferedInChina = false;
                if (extraInfo == null) extraInfo = new Hashtable();

                info.put("name", ad);
                // Without an appID no format dictionary is built and no SDK is set up, yet the
                // info holding only "name" still reaches the managers below.
                if (appid != null && !appid.isEmpty()) {
                    if (bannerid != null && !bannerid.isEmpty()) {
                        // Example: {appID:"a1", bannerID:"b1"} gives banner = {appID:"a1",
                        // bannerID:"b1", showCloseButton:false, preferedInChina:false,
                        // extraInfo:{}}, and all formats share that one extraInfo object.
                        Dictionary<String, Object> banner_dict = new Hashtable<String, Object>();
                        banner_dict.put(ADL_AD_APPID_ID, appid);
                        banner_dict.put(ADL_AD_BANNER_ID, bannerid);
                        banner_dict.put(ADL_AD_SHOW_CLOSE_BUTTON, showCloseButton);
                        banner_dict.put(ADL_AD_PREFERED_INCHINA, preferedInChina);
                        banner_dict.put(ADL_AD_EXTRA, extraInfo);
                        info.put("banner", banner_dict);
                    }

                    if (instlid != null && !instlid.isEmpty()) {
                        Dictionary<String, Object> instl_dict = new Hashtable<String, Object>();
                        instl_dict.put(ADL_AD_APPID_ID, appid);
                        instl_dict.put(ADL_AD_INSTL_ID, instlid);
                        instl_dict.put(ADL_AD_SHOW_CLOSE_BUTTON, showCloseButton);
                        instl_dict.put(ADL_AD_PREFERED_INCHINA, preferedInChina);
                        instl_dict.put(ADL_AD_EXTRA, extraInfo);
                        info.put("instl", instl_dict);
                    }

                    if (splashid != null && !splashid.isEmpty()) {
                        Dictionary<String, Object> splash_dict = new Hashtable<String, Object>();
                        splash_dict.put(ADL_AD_APPID_ID, appid);
                        splash_dict.put(ADL_AD_SPLASH_ID, splashid);
                        splash_dict.put(ADL_AD_SHOW_CLOSE_BUTTON, showCloseButton);
                        splash_dict.put(ADL_AD_PREFERED_INCHINA, preferedInChina);
                        splash_dict.put(ADL_AD_EXTRA, extraInfo);
                        info.put("splash", splash_dict);
                    }

                    if (videoid != null && !videoid.isEmpty()) {
                        Dictionary<String, Object> video_dict = new Hashtable<String, Object>();
                        video_dict.put(ADL_AD_APPID_ID, appid);
                        video_dict.put(ADL_AD_VIDEO_ID, videoid);
                        video_dict.put(ADL_AD_SHOW_CLOSE_BUTTON, showCloseButton);
                        video_dict.put(ADL_AD_PREFERED_INCHINA, preferedInChina);
                        video_dict.put(ADL_AD_EXTRA, extraInfo);
                        info.put("video", video_dict);
                    }

                    // Runs after the dictionaries are built, so the continue discards them;
                    // setupADInfo is called again on every update for each network that has an
                    // appID.
                    if (setupADInfo(ad, appid, extraInfo) == false) {
                        continue;
                    }
                }
            } else {
                info.put("name", ad);
            }

            // Each manager gets the same info object, in the order banner, interstitial, splash,
            // video.
            ADLBannerManager.getInstance().Update(info);
            ADLInstlManager.getInstance().Update(info);
            ADLSplashManager.getInstance().Update(info);
            ADLVideoManager.getInstance().Update(info);
        }
    }

    /**
    *  updateConfig方法
    *  每当需要更新广告配置的时候，就需要调用这个函数
    * */
    public boolean updateConfig(Dictionary cfg) {
        // Assertions are normally off on Android, so a null cfg fails with NullPointerException at
        // the first get rather than here.
        assert (cfg != null);
        // Replaces rather than merges, so a network absent from cfg is then sent an info holding
        // only "name".
        m_config = cfg;

        // A non-Boolean value throws ClassCastException while unboxing, after m_config has already
        // been replaced.
        Object val = m_config.get(ADLayer.ADL_TEST_MODE);
        if (val != null )
            m_testMode = (boolean)val;
        else
            m_testMode = false;

        val = m_config.get(ADLayer.ADL_LOG_MODE);
        if (val != null )
            m_logMode = (boolean) val;
        else
            m_logMode = false;

        val = m_config.get(ADLayer.ADL_GPS_MODE);
        if (val != null )
            m_gpsMode = (boolean) val;
        else
            m_gpsMode = false;

        // It returns true whenever it returns at all; a network whose SDK setup fails is skipped
        // silently.
        updateADS();
        return true;
    }

    /**
     * Builds the same per-format dictionaries as updateADS, in ads order, but calls no SDK and no
     * manager.
     */
    public ArrayList<Dictionary> getADConfig() {
        ArrayList<Dictionary> result = new ArrayList<Dictionary>();

        for (String ad: ADLayer.ads) {
            Object val = m_config.get(ad);

            if (val != null && (val instanceof Dictionary)) {
                Dictionary adinfo = (Dictionary)val;
                String appid = (String)adinfo.get(ADL_AD_APPID_ID);
                String bannerid = (String)adinfo.get(ADL_AD_BANNER_ID);
                String instlid = (String)adinfo.get(ADL_AD_INSTL_ID);
                String splashid = (String)adinfo.get(ADL_AD_SPLASH_ID);
                String videoid = (String)adinfo.get(ADL_AD_VIDEO_ID);
                Boolean showCloseButton = (Boolean)adinfo.get(ADL_AD_SHOW_CLOSE_BUTTON);
                Boolean preferedInChina = (Boolean)adinfo.get(ADL_AD_PREFERED_INCHINA);
                Dictionary extraInfo = (Dictionary)adinfo.get(ADL_AD_EXTRA);

                if (showCloseButton == null) showCloseButton = new Boolean(false);
                if (preferedInChina == null) preferedInChina = new Boolean(false);
                // extraInfo is the object held in the configuration, so changing it through the
                // result also changes the stored entry.
                if (extraInfo == null) extraInfo = new Hashtable();

                Dictionary info = new Hashtable();
                info.put("name", ad);

                // Unlike updateADS, a network without an appID is left out of the result entirely.
                if (appid == null || appid.isEmpty()) {
                    continue;
                }

                if (bannerid != null && !bannerid.isEmpty()) {
                    Dictionary<String, Object> banner_dict = new Hashtable<String, Object>();
                    banner_dict.put(ADL_AD_APPID_ID, appid);
                    banner_dict.put(ADL_AD_BANNER_ID, bannerid);
                    banner_dict.put(ADL_AD_SHOW_CLOSE_BUTTON, showCloseButton);
                    banner_dict.put(ADL_AD_PREFERED_INCHINA, preferedInChina);
                    banner_dict.put(ADL_AD_EXTRA, extraInfo);
                    info.put("banner", banner_dict);
                }

                if (instlid != null && !instlid.isEmpty()) {
                    Dictionary<String, Object> instl_dict = new Hashtable<String, Object>();
                    instl_dict.put(ADL_AD_APPID_ID, appid);
                    instl_dict.put(ADL_AD_INSTL_ID, instlid);
                    instl_dict.put(ADL_AD_SHOW_CLOSE_BUTTON, showCloseButton);
                    instl_dict.put(ADL_AD_PREFERED_INCHINA, preferedInChina);
                    instl_dict.put(ADL_AD_EXTRA, extraInfo);
                    info.put("instl", instl_dict);
                }

                if (splashid != null && !splashid.isEmpty()) {
                    Dictionary<String, Object> splash_dict = new Hashtable<String, Object>();
                    splash_dict.put(ADL_AD_APPID_ID, appid);
                    splash_dict.put(ADL_AD_SPLASH_ID, splashid);
                    splash_dict.put(ADL_AD_SHOW_CLOSE_BUTTON, showCloseButton);
                    splash_dict.put(ADL_AD_PREFERED_INCHINA, preferedInChina);
                    splash_dict.put(ADL_AD_EXTRA, extraInfo);
                    info.put("splash", splash_dict);
                }

                if (videoid != null && !videoid.isEmpty()) {
                    Dictionary<String, Object> video_dict = new Hashtable<String, Object>();
                    video_dict.put(ADL_AD_APPID_ID, appid);
                    video_dict.put(ADL_AD_VIDEO_ID, videoid);
                    video_dict.put(ADL_AD_SHOW_CLOSE_BUTTON, showCloseButton);
                    video_dict.put(ADL_AD_PREFERED_INCHINA, preferedInChina);
                    video_dict.put(ADL_AD_EXTRA, extraInfo);
                    info.put("video", video_dict);
                }

                result.add(info);
            }
        }

        return result;
    }

    /**
     * 目前始终返回true。
     */
    public boolean isInChinaLocation() {
        return true;
    }

    public boolean wifiIsAvailable() {
        // Needs setActivity first; it asks only about the wifi network type, so a connection over
        // mobile data still gives false.
        ConnectivityManager connManager = (ConnectivityManager) m_mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return mWifi.isConnected();
    }

    public void logWithFormat(ADLayer.Level level, String format, Object... args) {
        try {
            // String.format throws on a bad pattern or mismatched arguments, and the empty catch
            // then drops the message instead of crashing; output does not depend on getLogMode().
            String msg = String.format(format, args);
            switch (level) {
                case DEBUG:
                    Log.d(TAG, msg);
                    break;
                case MESSAGE:
                    Log.i(TAG, msg);
                    break;
                case WARNING:
                    Log.w(TAG, msg);
                    break;
                case ERROR:
                default:
                    Log.e(TAG, msg);
                    break;
            }
        } catch (Exception e) {

        }
    }

    /**
     * First registration wins: registering another class under a known name returns false and
     * changes nothing; a null name or class throws NullPointerException from Hashtable.
     */
    boolean registerBannerAdapterName(String name, Class cls) {
        Class adapter_cls = m_bannerAdapter.get(name);
        if (adapter_cls != null ) {
            return false;
        }

        m_bannerAdapter.put(name, cls);
        return true;
    }

    /**
     * Returns null when no banner adapter was registered under this name.
     */
    Class bannerAdapterWithName(String name) {
        assert (name != null);
        return m_bannerAdapter.get(name);
    }

    /**
     * Same first-wins rule as the banner registry.
     */
    boolean registerInstlAdapterName(String name, Class cls) {
        Class adapter_cls = m_instlAdapter.get(name);
        if (adapter_cls != null ) {
            return false;
        }

        m_instlAdapter.put(name, cls);
        return true;
    }

    Class instlAdapterWithName(String name) {
        assert (name != null);
        return m_instlAdapter.get(name);
    }

    boolean registerSplashAdapterName(String name, Class cls) {
        Class adapter_cls = m_splashAdapter.get(name);
        if (adapter_cls != null ) {
            return false;
        }

        m_splashAdapter.put(name, cls);
        return true;
    }

    /**
     * Null for an unregistered name, like the other lookups.
     */
    Class splashAdapterWithName(String name) {
        assert (name != null);
        return m_splashAdapter.get(name);
    }

    boolean registerVideoAdapterName(String name, Class cls) {
        Class adapter_cls = m_videoAdapter.get(name);
        if (adapter_cls != null ) {
            return false;
        }

        m_videoAdapter.put(name, cls);
        return true;
    }

    Class videoAdapterWithName(String name) {
        assert (name != null);
        return m_videoAdapter.get(name);
    }

    /**
     * The first call builds ADLayer and starts its check timer, so that call's thread decides
     * which looper runs the checks.
     */
    public static ADLayer getInstance() {
        if (m_instance == null) {
            m_instance = new ADLayer();
        }

        return m_instance;
    }
}
