/*
 * Wraps the ad layer's splash, banner, interstitial and video managers behind one lazily created
 * shared instance. load must run first: it wires listeners that log analytics events and send a
 * one-time reload broadcast, applies the config cached on disk, then starts asyncRefresh, which
 * downloads fresh JSON, caches it and reapplies it on the main thread. Every public ad method
 * checks m_isLoaded and returns null, false or nothing before load, so the manager fields are only
 * used once set. showAdInstlView prefers an interstitial over a video and shows one only on every
 * second eligible request.
 */
package com.mivania.mediaclassicbase;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mivania.adlayer.ADLBanner;
import com.mivania.adlayer.ADLBannerManager;
import com.mivania.adlayer.ADLBannerManagerListener;
import com.mivania.adlayer.ADLInstlManager;
import com.mivania.adlayer.ADLInstlManagerListener;
import com.mivania.adlayer.ADLSplashManager;
import com.mivania.adlayer.ADLSplashManagerListener;
import com.mivania.adlayer.ADLVideoManager;
import com.mivania.adlayer.ADLVideoManagerListener;
import com.mivania.adlayer.ADLayer;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AdsManager {
    private static AdsManager m_instance = null;
    
    /**
     * Guards load so listeners and config are set up once, and makes every public ad method a
     * no-op until load has run.
     */
    private boolean m_isLoaded = false;
    
    private ADLayer m_adlayer = null;
    private ADLSplashManager m_splashMgr = null;
    private ADLBannerManager m_bannerMgr = null;
    private ADLInstlManager m_instlMgr = null;
    private ADLVideoManager m_videoMgr = null;
    
    /**
     * Value put in the "name" extra of the reload broadcast, so receivers of the shared notify
     * action can tell this message apart.
     */
    public static String NOTI_NEED_RELOAD_AD = "NOTI_NEED_RELOAD_AD";
    /**
     * Set by the first interstitial event that asks for a reload and never cleared in this class,
     * so at most one NOTI_NEED_RELOAD_AD broadcast is sent per process.
     */
    private boolean m_isReloaded = false;
    
    /**
     * Counts showAdInstlView requests that found a ready ad; its parity decides whether one is
     * actually shown.
     */
    private int m_instlCount = 0;
    
    /**
     * Builds the ad layer config from JSON text. Test, log and GPS modes start true, and only GPS
     * can be overridden, by a top-level gpsMode. Each name in ADLayer.ads that has a matching
     * object gets its own Hashtable holding whichever ID keys, preferedInChina and extraInfo are
     * present; names without an object are left out. Invalid JSON or a non-object root makes Gson
     * throw, so callers must catch.
     */
    private static Dictionary loadAdsByJson(String json_str) {
        Dictionary ad_info = new Hashtable();
        
        ad_info.put("ADL_TEST_MODE", true);
        ad_info.put("ADL_LOG_MODE", true);
        ad_info.put("ADL_GPS_MODE", true);
        
        JsonElement jelement = new JsonParser().parse(json_str);
        JsonObject jobj = jelement.getAsJsonObject();
        JsonPrimitive val;
        
        val = jobj.getAsJsonPrimitive("gpsMode");
        if (val != null) {
            ad_info.put("ADL_GPS_MODE", val.getAsBoolean() ? true : false);
        }
        
        // Example: with X listed in ADLayer.ads, {"gpsMode":false,"X":{"appID":"a"}} gives
        // ADL_GPS_MODE false, test and log modes true, and X mapped to {appID=a}.
        for (String name : ADLayer.ads) {
            JsonObject ad_obj = jobj.getAsJsonObject(name);
            if (ad_obj == null) {
                continue;
            }
            
            Dictionary info = new Hashtable();
            
            val = ad_obj.getAsJsonPrimitive("appID");
            if (val != null)
                info.put("appID", val.getAsString());
            
            val = ad_obj.getAsJsonPrimitive("bannerID");
            if (val != null)
                info.put("bannerID", val.getAsString());
            
            val = ad_obj.getAsJsonPrimitive("instlID");
            if (val != null)
                info.put("instlID", val.getAsString());
            
            val = ad_obj.getAsJsonPrimitive("splashID");
            if (val != null)
                info.put("splashID", val.getAsString());
            
            val = ad_obj.getAsJsonPrimitive("videoID");
            if (val != null)
                info.put("videoID", val.getAsString());
            
            val = ad_obj.getAsJsonPrimitive("preferedInChina");
            if (val != null)
                info.put("preferedInChina", val.getAsBoolean() ? true : false);
            
            if (ad_obj.getAsJsonObject("extraInfo") != null) {
                JsonObject extra_info_obj = ad_obj.getAsJsonObject("extraInfo");
                
                // Copying into a Hashtable means a null key or value makes put throw; the catch
                // then drops extraInfo for this entry while keeping its other keys.
                try {
                    Map extra_map = com.mivania.smedia.Common.Json.jsonToMap(extra_info_obj);
                    
                    Hashtable result = new Hashtable();
                    
                    Iterator it = extra_map.keySet().iterator();
                    
                    while (it.hasNext()) {
                        Object key = it.next();
                        Object value = extra_map.get(key);
                        
                        result.put(key, value);
                    }
                    
                    info.put("extraInfo", result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            ad_info.put(name, info);
        }
        
        return ad_info;
    }
    
    /**
     * Reads the ad config cached by asyncRefresh. A missing or unparsable file gives an empty
     * Hashtable, never null.
     */
    private static Dictionary getDefaultAds() {
        Dictionary result;
        
        String adinfoDataPath = Common.Default.getADInfoDataPath();
        
        try {
            String ad_json_str = com.mivania.smedia.Common.FileUtil.readStringFromFile(adinfoDataPath);
            result = loadAdsByJson(ad_json_str);
        } catch (Exception e) {
            result = new Hashtable();
        }
        
        return result;
    }
    
    private AdsManager() {
    }
    
    /**
     * Creates the shared instance on first call and returns the same one afterwards.
     */
    public static AdsManager getInstance() {
        if (m_instance == null) {
            m_instance = new AdsManager();
        }
        
        return m_instance;
    }
    
    /**
     * Runs setup once; later calls return at once. Always returns true. The cached config is
     * applied synchronously, and the network config from asyncRefresh replaces it later only if
     * the download succeeds.
     */
    public boolean load(Activity main_act) {
        assert main_act != null;
        
        if (!m_isLoaded) {
            m_isLoaded = true;
            
            m_adlayer = ADLayer.getInstance();
            m_adlayer.setActivity(main_act);
            m_adlayer.setRunCount(Settings.getInstance().runCount);
            
            m_splashMgr = ADLSplashManager.getInstance();
            
            m_splashMgr.setListener(new ADLSplashManagerListener() {
                @Override
                public void splashManagerDidGetEvent(final ADLSplashManager.SplashEvent eType, final String name) {
                    Map<String, String> attr = new HashMap<String, String>();
                    attr.put("ADProvider", com.mivania.smedia.Common.Str.SafeStr(name));
                    
                    switch (eType) {
                        case ADL_SPLASH_EVENT_PRESENT: {
                            Common.logEvent(Common.UMENGEvent.SHOW_SPLASHAD, attr);
                        }
                        break;
                        case ADL_SPLASH_EVENT_DIDCLICKED: {
                            Common.logEvent(Common.UMENGEvent.CLICK_SPLASHAD, attr);
                        }
                        break;
                        default: {
                        }
                        break;
                    }
                }
            });
            
            m_instlMgr = ADLInstlManager.getInstance();
            
            m_instlMgr.setListener(new ADLInstlManagerListener() {
                @Override
                public void instlViewManagerDidGetEvent(ADLInstlManager.InstlEvent eType, final String name) {
                    Map<String, String> attr = new HashMap<String, String>();
                    attr.put("ADProvider", com.mivania.smedia.Common.Str.SafeStr(name));
                    
                    boolean needReload = false;
                    
                    switch (eType) {
                        case ADL_INSTL_EVENT_FAILED_LOAD_AD: {
                            needReload = true;
                            Common.logEvent(Common.UMENGEvent.LOAD_INSTAD_FAILED, attr);
                        }
                        break;
                        case ADL_INSTL_EVENT_DID_SHOW_AD: {
                            needReload = true;
                            Common.logEvent(Common.UMENGEvent.SHOW_INSTAD, attr);
                        }
                        break;
                        case ADL_INSTL_EVENT_DID_CLICK_AD: {
                            Common.logEvent(Common.UMENGEvent.CLICK_INST, attr);
                        }
                        break;
                        case ADL_INSTL_EVENT_DID_DISMISS_AD:
                        case ADL_INSTL_EVENT_DID_DISMISS_MODAL: {
                            needReload = true;
                        }
                    }
                    
                    // Only an event that asks for a reload consumes the flag.
                    if (needReload && !m_isReloaded) {
                        m_isReloaded = true;
                        
                        if (needReload) {
                            Intent intent = new Intent();
                            intent.setAction(Common.getInstance().getNotifyTag());
                            intent.putExtra("name", NOTI_NEED_RELOAD_AD);
                            // The activity passed to setActivity in load serves as the broadcast
                            // context.
                            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(ADLayer.getInstance().getActivity());
                            lbm.sendBroadcast(intent);
                        }
                    }
                }
            });
            
            m_bannerMgr = ADLBannerManager.getInstance();
            
            m_bannerMgr.setListener(new ADLBannerManagerListener() {
                @Override
                public void bannerDidReceiveAd(ADLBanner banner, String adName) {
                    Common.Debug.d(adName);
                }
                
                @Override
                public void bannerDidFailToReceiveAd(ADLBanner banner, String adName, String reason) {
                    Common.Debug.d(adName);
                }
                
                @Override
                public void bannerDidClickAd(ADLBanner banner, String adName) {
                    Map<String, String> attr = new HashMap<String, String>();
                    attr.put("ADProvider", com.mivania.smedia.Common.Str.SafeStr(adName));
                    
                    Common.logEvent(Common.UMENGEvent.CLICK_BANNER, attr);
                }
            });
            
            m_videoMgr = ADLVideoManager.getInstance();
            
            m_videoMgr.setListener(new ADLVideoManagerListener() {
                // Video events are accepted but ignored.
                @Override
                public void videoViewManagerDidGetEvent(ADLVideoManager.VideoEvent eType, String name) {
                }
            });
            
            m_adlayer.updateConfig(getDefaultAds());
            
            // asyncRefresh repeats this check, so this guard only skips the call.
            if (!Settings.getInstance().isADReviewVersion()) {
                asyncRefresh();
            }
        }
        
        return true;
    }
    
    /**
     * Nothing to persist; always returns true.
     */
    public boolean save() {
        return true;
    }
    
    /**
     * Returns null before load; otherwise the banner manager supplies a banner for the given
     * activity.
     */
    public ADLBanner buildBanner(final Activity parent) {
        if (!m_isLoaded) {
            return null;
        }
        
        ADLBanner banner = m_bannerMgr.getBanner(parent);
        
        return banner;
    }
    
    public boolean adInstlIsShowing() {
        if (!m_isLoaded) {
            return false;
        }
        
        return m_instlMgr.adIsShowing();
    }
    
    /**
     * Preloads both the interstitial and the video. Returns true if either is already ready;
     * starting a load does not count, so a call that only starts loads returns false.
     */
    public boolean loadAdInstlView(final Activity parent) {
        if (!m_isLoaded) {
            return false;
        }
        
        boolean result = false;
        
        if (m_instlMgr.isReady()) {
            result = true;
        } else {
            m_instlMgr.loadAD(parent);
        }
        
        if (m_videoMgr.isReady()) {
            result = true;
        } else {
            m_videoMgr.loadAD(parent);
        }
        
        return result;
    }
    
    /**
     * Returns false before load, while an interstitial or video is on screen, when neither is
     * ready, or on a skipped turn. Missing ads are asked to load first and readiness is checked
     * again afterwards. A ready interstitial wins over the video, which is shown with an empty
     * message and no action.
     */
    public boolean showAdInstlView(final Activity parent) {
        boolean result = false;
        
        if (!m_isLoaded) {
            return result;
        }
        
        if (!adInstlIsShowing() && !adVideoIsShowing()) {
            if (!m_instlMgr.isReady()) {
                m_instlMgr.loadAD(parent);
            }
            
            if (!m_videoMgr.isReady()) {
                m_videoMgr.loadAD(parent);
            }
            
            if (m_instlMgr.isReady() || m_videoMgr.isReady()) {
                // only every second request actually shows an ad
                boolean show_now = m_instlCount++ % 2 == 0;
                
                if (show_now) {
                    if (m_instlMgr.isReady()) {
                        result = m_instlMgr.showAD(parent);
                    } else if (m_videoMgr.isReady()) {
                        result = m_videoMgr.showAD(parent, "", null);
                    }
                }
            }
        }
        
        return result;
    }
    
    public void loadAndShowSplash(final Activity parent) {
        if (!m_isLoaded) {
            return;
        }
        
        m_splashMgr.loadAndShow(parent);
    }
    
    public boolean adVideoIsShowing() {
        if (!m_isLoaded) {
            return false;
        }
        
        return m_videoMgr.adIsShowing();
    }
    
    public boolean adVideoIsReady() {
        if (!m_isLoaded) {
            return false;
        }
        
        return m_videoMgr.isReady();
    }
    
    public boolean loadAdVideo(final Activity parent) {
        if (!m_isLoaded) {
            return false;
        }
        
        return m_videoMgr.loadAD(parent);
    }
    
    /**
     * If the video isn't ready, starts loading it and returns loadAD's result, so true can mean a
     * load began rather than a video played. If it is ready but already showing, returns false.
     */
    public boolean showAdVideo(final Activity parent, String msg, ADLVideoManager.Action act) {
        boolean result = false;
        
        if (!m_isLoaded) {
            return result;
        }
        
        if (!adVideoIsReady()) {
            result = loadAdVideo(parent);
        } else if (!m_videoMgr.adIsShowing()) {
            result = m_videoMgr.showAD(parent, msg, act);
        }
        
        return result;
    }
    
    /**
     * Downloads the ad config on a background thread and applies it. Returns without work for a
     * null or empty URL or when isADReviewVersion() is true.
     */
    public void asyncRefresh() {
        String url = Common.getInstance().adInfoURL();
        
        if (url == null || url.isEmpty()) {
            return;
        }
        
        if (Settings.getInstance().isADReviewVersion()) {
            return;
        }
        
        AsyncTask<Void, Void, Dictionary> task = new AsyncTask<Void, Void, Dictionary>() {
            @Override
            protected Dictionary doInBackground(Void... voids) {
                Dictionary result;
                
                try {
                    // noCache makes the request go to the server instead of taking a cached
                    // response, so each refresh sees the current config.
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder()
                            .cacheControl(new CacheControl.Builder().noCache().build())
                            .url(url)
                            .build();
                    Response response = client.newCall(request).execute();
                    
                    // The body is read before the status is checked; only a 200 reply is parsed.
                    byte[] org_data = response.body().bytes();
                    
                    if (response.code() == 200 && org_data != null) {
                        String jsonStr = com.mivania.smedia.Common.FileUtil.readStringFromBinary(org_data);
                        
                        result = loadAdsByJson(jsonStr);
                        
                        if (result == null) {
                            return null;
                        }
                        
                        // Raw JSON is written to the cache file only after it parsed, so
                        // getDefaultAds later reads text that parsed once.
                        String adinfoDataPath = Common.Default.getADInfoDataPath();
                        
                        com.mivania.smedia.Common.FileUtil.saveStringToFile(adinfoDataPath, jsonStr);
                    } else {
                        result = null;
                    }
                } catch (Exception e) {
                    // Network, parse and write failures all yield null, which leaves the current
                    // config in place.
                    result = null;
                }
                
                return result;
            }
            
            protected void onProgressUpdate(Integer... progress) {
            }
            
            @Override
            protected void onPostExecute(Dictionary adObj) {
                if (adObj != null) {
                    m_adlayer.updateConfig(adObj);
                }
            }
        };
        
        task.execute();
    }
}
