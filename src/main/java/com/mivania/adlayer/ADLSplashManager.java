/*
 * Keeps one splash adapter per named ad config entry and picks which one to show. Construction
 * registers the adapter classes and builds a record and an adapter for every named config entry,
 * keeping them in two tables keyed by that name. Update adds or refreshes entries later. Show
 * counts are stored as strings in the "ADLayer" preferences of ADLayer's current activity and read
 * back into each record. loadAndShow picks the working adapter with the fewest shows, optionally
 * limited to the user's region, saves its new count and opens SplashActivity for it.
 */
package com.mivania.adlayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

//
// This class is the interface to AD modules, use this class instead of the real implementation
//
public class ADLSplashManager {
    /**
     * Event kinds passed to ADLSplashManagerListener.splashManagerDidGetEvent.
     */
    public enum SplashEvent {
        ADL_SPLASH_EVENT_NONE           ,
        ADL_SPLASH_EVENT_PRESENT        ,
        ADL_SPLASH_EVENT_PRESENT_FAILED ,
        ADL_SPLASH_EVENT_DIDCLICKED     ,
        ADL_SPLASH_EVENT_DIDDISMISS     ,
    }


    /**
     * Returns the stored string for key from the private "ADLayer" preferences. It returns "0"
     * when there is no activity, no value for the key, or any exception. Callers parse the result
     * as an int, so "0" reads as a count of zero.
     */
    public String getSetting(final String key) {
        assert key != null;
        Activity activity = ADLayer.getInstance().getActivity();
        try {
            if(activity != null ) {
                SharedPreferences settings = activity.getSharedPreferences("ADLayer", Context.MODE_PRIVATE);
                if (settings != null) {
                    return settings.getString(key, "0");
                }
            }
            return "0";
        }
        catch (Exception e) {
            e.printStackTrace();
            try {
                return "0";
            }
            catch (Exception ei) {
                ei.printStackTrace();
            }
            return "0";
        }
    }

    /**
     * Stores key=val in the same "ADLayer" preferences that getSetting reads, and does nothing
     * when ADLayer has no activity. A false result from commit is only logged as a warning, and
     * the editor is then also handed to apply.
     */
    public void setSetting(final String key, final String val) {
        assert key != null; assert val != null;
        Activity activity = ADLayer.getInstance().getActivity();
        if(activity != null ) {
            SharedPreferences settings = activity.getSharedPreferences("ADLayer", Context.MODE_PRIVATE);
            if(settings != null ) {
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null) {
                    editor.putString(key, val);
                    if(!editor.commit()) {
                        ADLayer.getInstance().logWithFormat(ADLayer.Level.WARNING, "Failed save settings (%s : %s)", key, val);
                    }
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the name-to-class mappings first so that splashAdapterWithName can resolve config
     * names in the loop below. Entries with no name, or with no registered class, are skipped.
     * Both tables are written together only after the adapter is created and reset without an
     * exception, so a failing entry leaves neither table changed.
     */
    private void setupADAdapters() {
        ADLayer adl = ADLayer.getInstance();

        adl.registerSplashAdapterName("baidu",  BaiduSplashAdapter.class);
        adl.registerSplashAdapterName("gdt",    GDTSplashAdapter.class);
        adl.registerSplashAdapterName("luomi",  LuomiSplashAdapter.class);

        for(Dictionary cfg : adl.getADConfig()) {
            // Get "name" field from the config file
            String name = (String)cfg.get("name");
            if(name != null) {
                // Build a SplashADInfoRecord
                Records.SplashADInfoRecord rec = new Records.SplashADInfoRecord();
                rec.adName = name;
                rec.resetInfo(cfg);
                // Read showTime states from storage
                try {
                    // A missing or non-numeric stored count falls back to 0 through parseInt's
                    // exception.
                    String val = getSetting(name);
                    rec.showTimes = Integer.parseInt(val);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    rec.showTimes = 0;
                }
                // Based on "name" field, decide which adapter to use
                Class cls = adl.splashAdapterWithName(rec.adName);
                if(cls != null) {
                    try {
                        // Reset the adapter, add them into internal sets
                        SplashAdapter adapter = (SplashAdapter) cls.newInstance();
                        // During construction m_listener is still null, so adapters start without
                        // a listener until setListener or Update passes one.
                        adapter.setListener(this.getListener());
                        adapter.reset(rec);
                        m_splashSet.put(name, adapter);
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

    /**
     * Records and adapters keyed by the config "name"; both are added together wherever entries
     * are created.
     */
    private Dictionary<String, Records.SplashADInfoRecord>  m_adapterInfoSet = new Hashtable();
    private Dictionary<String, SplashAdapter>               m_splashSet      = new Hashtable();
    /**
     * Name of the adapter most recently chosen by loadAndShow; empty until then.
     */
    private String                                          m_recentADName  = "";
    private static ADLSplashManager                         m_instance      = null;
    private ADLSplashManagerListener              m_listener     = null;

    private ADLSplashManager() {
        setupADAdapters();
    }
    /**
     * Only adapters whose record is working receive the new listener now; others get it at their
     * next Update.
     */
    public void setListener(final ADLSplashManagerListener listener) {
        assert listener != null;
        m_listener = listener;
        // Walks the records rather than the adapters so the isWorking flag can be checked, then
        // updates the adapter stored under the same key.
        Enumeration<String> e = m_adapterInfoSet.keys();
        while(e.hasMoreElements()) {
            String key = e.nextElement();
            Records.SplashADInfoRecord rec = m_adapterInfoSet.get(key);
            if(rec != null) {
                if(rec.isWorking) {
                    // setup listener
                    SplashAdapter adapter = m_splashSet.get(key);
                    adapter.setListener(this.getListener());
                }
            }
        }
    }
    public ADLSplashManagerListener getListener() {
        return m_listener;
    }

    /**
     * Refreshes one ad source from a config dictionary keyed by its "name". An unknown name gets a
     * new record and adapter, built as in setupADAdapters. A known name has its record reset in
     * place. In both cases the show count is reloaded from settings and the adapter is reset with
     * the current listener.
     */
    public void Update(Dictionary adinfo) {
        assert adinfo != null;
        String name = (String)adinfo.get("name");
        Records.SplashADInfoRecord rec = m_adapterInfoSet.get(name);
        if(rec == null) {
            try {
                // create a new adapter based on name
                ADLayer adl = ADLayer.getInstance();
                Records.SplashADInfoRecord newRec = new Records.SplashADInfoRecord();
                newRec.adName = name;
                // New records start as not working before resetInfo applies the dictionary.
                newRec.isWorking = false;
                newRec.resetInfo(adinfo);
                try {
                    String val = getSetting(name);
                    newRec.showTimes = Integer.parseInt(val);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    newRec.showTimes = 0;
                }
                // Based on "name" field, decide which adapter to use
                Class cls = adl.splashAdapterWithName(newRec.adName);
                // If no class is registered for the name, nothing is stored, so a later Update
                // with that name takes this branch again.
                if (cls != null) {
                    // Reset the adapter, add them into internal sets
                    SplashAdapter adapter = (SplashAdapter) cls.newInstance();
                    adapter.setListener(this.getListener());
                    adapter.reset(newRec);
                    m_splashSet.put(name, adapter);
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
            // Re sync the showTime variable
            try {
                String val = getSetting(name);
                rec.showTimes = Integer.parseInt(val);
            }
            catch (Exception e) {
                e.printStackTrace();
                rec.showTimes = 0;
            }
            SplashAdapter adapter = m_splashSet.get(rec.adName);
            adapter.setListener(this.getListener());
            adapter.reset(rec);
        }
    }


    /**
     * Does nothing, and raises no event, if no adapter qualifies.
     */
    public void loadAndShow( Activity parent ) {
        ADLayer adl = ADLayer.getInstance();
        boolean gpsMode = adl.getGPSMode();
        boolean isInChina = adl.isInChinaLocation();

        // Find which adapter need to be used
        long minShowTimes = 0x00FFFFFF;     // use the adapter has minmum showtimes in the whole adapter set
        SplashAdapter showAdapter = null;
        Records.SplashADInfoRecord showAdapterInfo = null;
        // Runs at most twice. With GPS mode on, the first pass keeps only records whose
        // preferredInChina matches the location. If that finds nothing, gpsMode is cleared and the
        // second pass considers every working record. For example, in China with only
        // non-preferred records working, pass one finds none and pass two takes the least-shown of
        // them.
        while(true) {
            Enumeration<String> e = m_adapterInfoSet.keys();
            while(e.hasMoreElements()) {
                String key = e.nextElement();
                Records.SplashADInfoRecord rec = m_adapterInfoSet.get(key);
                if(rec != null) {
                    if(rec.isWorking) {
                        SplashAdapter adapter = m_splashSet.get(key);
                        if (gpsMode) {
                            if (isInChina) {
                                if (!rec.preferredInChina) {
                                    continue;
                                }
                            }
                            else {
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

        // Try to load and show
        if(showAdapter != null) {
            m_recentADName = showAdapter.name();
            // The count is bumped and saved before the activity starts, so it rises whether or not
            // the splash later presents.
            showAdapterInfo.showTimes++;
            setSetting(showAdapter.name(), String.valueOf(showAdapterInfo.showTimes));

            // Show AD using new Activity
            Intent myIntent = new Intent(parent, SplashActivity.class);
            // setFlags replaces any flags on the intent with no-animation alone.
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // The chosen adapter's name and the parent's current orientation travel as the extras
            // "name" and "orientation".
            myIntent.putExtra("name", showAdapter.name());
            int parentOrientation = parent.getResources().getConfiguration().orientation;
            myIntent.putExtra("orientation",    parentOrientation);

            parent.startActivity(myIntent);

            ADLayer.getInstance().logWithFormat(ADLayer.Level.DEBUG, "load splash name : %s", m_recentADName);
        }
    }

    /**
     * Returns null for any name not in the table.
     */
    public SplashAdapter getAdapterByName(final String name) {
        assert name != null;
        return m_splashSet.get(name);
    }

    /**
     * Created lazily on the first call; the constructor builds adapters from whatever
     * ADLayer.getADConfig returns at that moment.
     */
    public static ADLSplashManager  getInstance() {
        if(m_instance == null) m_instance = new ADLSplashManager();
        return m_instance;
    }
}
