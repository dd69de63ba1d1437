/*
 * Keeps one video adapter per named config entry and spreads loading and showing across them.
 * Construction registers the admob adapter class and builds a record and an adapter for each named
 * config entry, in two tables keyed by that name. Update adds or refreshes entries, and
 * setListener passes the listener on to working adapters. loadAD asks every eligible working
 * adapter to load, showAD then plays the loaded one with the fewest shows, and adStatus, isReady
 * and adIsShowing summarise the working adapters. When ADLayer is in GPS mode, eligibility can be
 * limited to the user's region.
 */
package com.mivania.adlayer;

import android.app.Activity;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

public class ADLVideoManager {
    private ADLVideoManagerListener m_listener = null;

    /**
     * Event kinds passed to ADLVideoManagerListener.videoViewManagerDidGetEvent.
     */
    public enum VideoEvent {
        /** events **/
        ADL_VIDEO_EVENT_NONE            ,
        ADL_VIDEO_EVENT_SHOW            ,
        ADL_VIDEO_EVENT_NO_AD           ,
        ADL_VIDEO_EVENT_FAILED          ,
        ADL_VIDEO_EVENT_LOADED          ,
        ADL_VIDEO_EVENT_CLOSED          ,
        ADL_VIDEO_EVENT_FINISHED        ,
        ADL_VIDEO_EVENT_CLICKED         ,
    }

    /**
     * Per-adapter load states; the manager's adStatus reduces them to DID_LOADED or NOT_INIT.
     */
    public enum VideoADStatus {
        ADL_VIDEO_STATUS_NOT_INIT       ,
        ADL_VIDEO_STATUS_FAILED_LOAD_AD ,
        ADL_VIDEO_STATUS_LOADING        ,
        ADL_VIDEO_STATUS_DID_LOADED     ,
        ADL_VIDEO_STATUS_SHOWING        ,
    }

    /**
     * Callback passed unchanged to the chosen adapter's showAD.
     */
    public interface Action {
        void run(boolean isFinished);
    }

    /**
     * Stores the listener and gives it to each adapter whose record is working. Adapters that are
     * not working keep their old listener until a later Update resets them.
     */
    public void setListener(ADLVideoManagerListener listener) {
        m_listener = listener;
        Enumeration<String> e = m_adapterInfoSet.keys();
        while(e.hasMoreElements()) {
            String key = e.nextElement();
            Records.VideoADInfoRecord rec = m_adapterInfoSet.get(key);
            if(rec != null) {
                if(rec.isWorking) {
                    // setup listener
                    VideoAdapter adapter = m_videoSet.get(key);
                    adapter.setListener(this.getListener());
                }
            }
        }
    }
    public ADLVideoManagerListener getListener() {
        return m_listener;
    }

    /**
     * Records and adapters keyed by the config "name"; both tables are written together after an
     * adapter is created and reset.
     */
    Dictionary<String, Records.VideoADInfoRecord>  m_adapterInfoSet = new Hashtable();
    Dictionary<String, VideoAdapter>               m_videoSet       = new Hashtable();
    /**
     * Name of the adapter most recently chosen by showAD.
     */
    String                                         m_recentADName   = "";
    private static ADLVideoManager                 m_manager        = null;

    /**
     * Show counts are not read from settings here, unlike in the splash manager.
     */
    private void setupADAdapters() {
        ADLayer adl = ADLayer.getInstance();

        adl.registerVideoAdapterName("admob",           AdmobVideoAdapter.class);

        for(Dictionary cfg : adl.getADConfig()) {
            // Get "name" field from the config file
            String name = (String)cfg.get("name");
            if(name != null) {
                // Build a VideoADInfoRecord
                Records.VideoADInfoRecord rec = new Records.VideoADInfoRecord();
                rec.adName = name;
                rec.resetInfo(cfg);
                // Based on "name" field, decide which adapter to use
                Class cls = adl.videoAdapterWithName(rec.adName);
                if(cls != null) {
                    try {
                        // Reset the adapter, add them into internal sets
                        VideoAdapter adapter = (VideoAdapter) cls.newInstance();
                        // m_listener is null during construction, so adapters begin without a
                        // listener until setListener or Update supplies one.
                        adapter.setListener(this.getListener());
                        adapter.reset(rec);
                        m_videoSet.put(name, adapter);
                        m_adapterInfoSet.put(name, rec);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // No adapter found for this config
                }
            }
            else {
                // incorrect config item : no name field
            }
        }
    }

    private ADLVideoManager() {
        setupADAdapters();
    }
    
    /**
     * Refreshes one ad source from a config dictionary keyed by its "name". An unknown name gets a
     * new record and adapter as in setupADAdapters. A known name has its record reset in place and
     * its adapter reset with the current listener. Show counts are left as they are.
     */
    public void    Update(Dictionary adinfo) {
        assert adinfo != null;
        String name = (String)adinfo.get("name");
        Records.VideoADInfoRecord rec = m_adapterInfoSet.get(name);
        if(rec == null) {
            try {
                // create a new adapter based on name
                ADLayer adl = ADLayer.getInstance();
                Records.VideoADInfoRecord newRec = new Records.VideoADInfoRecord();
                newRec.adName = name;
                // Starts as not working until resetInfo applies the dictionary.
                newRec.isWorking = false;
                newRec.resetInfo(adinfo);
                // Based on "name" field, decide which adapter to use
                Class cls = adl.videoAdapterWithName(newRec.adName);
                if (cls != null) {
                    // Reset the adapter, add them into internal sets
                    VideoAdapter adapter = (VideoAdapter) cls.newInstance();
                    adapter.setListener(this.getListener());
                    adapter.reset(newRec);
                    m_videoSet.put(name, adapter);
                    m_adapterInfoSet.put(name, newRec);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            // If name is found, just reset the adapter record
            rec.resetInfo(adinfo);
            VideoAdapter adapter = m_videoSet.get(rec.adName);
            adapter.setListener(this.getListener());
            adapter.reset(rec);
        }
    }


    /**
     * Starts a load on every eligible working adapter, not just one, and returns whether any was
     * asked. With GPS mode on, only records whose preferredInChina matches the location are used.
     * If none match, the loop runs once more with the region filter off, so it runs at most twice.
     * A true result only means loads were started, not that an ad is ready.
     */
    public boolean   loadAD(Activity parent) {
        ADLayer adl = ADLayer.getInstance();
        boolean gpsMode = adl.getGPSMode();
        boolean isInChina = adl.isInChinaLocation();

        boolean hasLoadedAD = false;
        while(true) {
            Enumeration<String> e = m_adapterInfoSet.keys();
            while (e.hasMoreElements()) {
                String key = e.nextElement();
                Records.VideoADInfoRecord rec = m_adapterInfoSet.get(key);
                if (rec != null) {
                    if (rec.isWorking) {
                        if (gpsMode) {
                            if (isInChina) {
                                if (!rec.preferredInChina) {
                                    continue;
                                }
                            } else {
                                if (rec.preferredInChina) {
                                    continue;
                                }
                            }
                        }
                        VideoAdapter adapter = m_videoSet.get(key);
                        adapter.loadAD(parent);
                        hasLoadedAD = true;
                    }
                }
            }
            if(gpsMode) {
                if(hasLoadedAD) {
                    break;
                }
                else {
                    gpsMode = false;
                }
            }
            else {
                break;
            }
        }

        return hasLoadedAD;
    }

    /**
     * Plays the loaded working adapter with the fewest shows and returns that adapter's own
     * result. It returns false when no adapter has status DID_LOADED. Region filtering and the
     * single fallback pass work as in loadAD.
     */
    public boolean   showAD(Activity parent, final String userID, final Action action) {
        ADLayer adl = ADLayer.getInstance();
        boolean gpsMode = adl.getGPSMode();
        boolean isInChina = adl.isInChinaLocation();
        // Initial bound: the first loaded record with fewer shows replaces it, and the strict test
        // leaves ties with the one enumerated first. For example, loaded counts 2 and 0 pick the
        // 0.
        long minShowTimes = 0x00FFFFFF;     // use the adapter has minmum showtimes in the whole adapter set
        VideoAdapter showAdapter = null;
        Records.VideoADInfoRecord showAdapterInfo = null;

        while(true) {
            Enumeration<String> e = m_adapterInfoSet.keys();
            while (e.hasMoreElements()) {
                String key = e.nextElement();
                Records.VideoADInfoRecord rec = m_adapterInfoSet.get(key);
                if (rec != null) {
                    if (rec.isWorking) {
                        VideoAdapter adapter = m_videoSet.get(key);
                        if(adapter.adStatus() == ADLVideoManager.VideoADStatus.ADL_VIDEO_STATUS_DID_LOADED) {
                            // Only need the loaded video ads
                            if (gpsMode) {
                                if (isInChina) {
                                    if (!rec.preferredInChina) {
                                        continue;
                                    }
                                } else {
                                    if (rec.preferredInChina) {
                                        continue;
                                    }
                                }
                            }
                            if (rec.showTimes < minShowTimes) {
                                minShowTimes = rec.showTimes;
                                showAdapter = adapter;
                                showAdapterInfo = rec;
                            }
                        }
                    }
                }
            }
            if(gpsMode) {
                if(showAdapter != null) {
                    break;
                }
                else {
                    gpsMode = false;
                }
            }
            else {
                break;
            }
        }

        boolean result = false;
        if(showAdapter != null) {
            m_recentADName = showAdapter.name();
            // The in-memory count rises before showAD runs, whatever it returns, so the next call
            // leans toward another loaded adapter.
            showAdapterInfo.showTimes++;
            result = showAdapter.showAD(parent, userID, action);
        }

        return result;
    }

    /**
     * True when at least one working adapter reports DID_LOADED.
     */
    public boolean isReady() {
        return (adStatus() == VideoADStatus.ADL_VIDEO_STATUS_DID_LOADED);
    }

    /**
     * Returns DID_LOADED if any working adapter has loaded, and NOT_INIT otherwise. NOT_INIT also
     * covers empty tables and adapters that are still loading or have failed.
     */
    public VideoADStatus  adStatus() {
        VideoADStatus finalStatus = VideoADStatus.ADL_VIDEO_STATUS_NOT_INIT;

        Enumeration<String> e = m_adapterInfoSet.keys();
        while(e.hasMoreElements()) {
            String key = e.nextElement();
            Records.VideoADInfoRecord rec = m_adapterInfoSet.get(key);
            if(rec.isWorking) {
                VideoAdapter adapter = m_videoSet.get(key);
                VideoADStatus status = adapter.adStatus();
                if(status == VideoADStatus.ADL_VIDEO_STATUS_DID_LOADED) {
                    // if we have any ad is ready to show
                    finalStatus = VideoADStatus.ADL_VIDEO_STATUS_DID_LOADED;
                }
            }
        }

        return finalStatus;
    }

    /**
     * Stops at the first working adapter that reports it is showing.
     */
    public boolean   adIsShowing() {
        Enumeration<String> e = m_adapterInfoSet.keys();
        while(e.hasMoreElements()) {
            String key = e.nextElement();
            Records.VideoADInfoRecord rec = m_adapterInfoSet.get(key);
            if(rec.isWorking) {
                VideoAdapter adapter = m_videoSet.get(key);
                if(adapter.adIsShowing()) return true;
            }
        }

        return false;
    }

    /**
     * Walks m_videoSet directly, unlike the other checks, so every adapter is called whether or
     * not its record is working.
     */
    public void     onCheckADView() {
        Enumeration<String> e = m_videoSet.keys();
        while(e.hasMoreElements()) {
            String key = e.nextElement();
            VideoAdapter adapter = m_videoSet.get(key);
            if(adapter != null) adapter.onCheckADView();
        }
    }

    /**
     * Created lazily on the first call, building adapters from ADLayer's config at that moment.
     */
    public static  ADLVideoManager    getInstance() {
        if(m_manager == null) m_manager = new ADLVideoManager();
        return m_manager;
    }
}
