/*
 * Lazily created singleton that keeps one Instl adapter and one record per configured network and
 * coordinates loading and showing across them. Construction registers the adapter classes and
 * fills both maps; Update adds or refreshes entries later, and setListener pushes the listener to
 * working adapters. loadAD asks every eligible working adapter to load, and showAD shows the
 * loaded one with the fewest showTimes. Both apply the China filter in GPS mode and fall back to
 * no filter when it yields nothing. adStatus, isReady and adIsShowing summarise the working
 * adapters.
 */
package com.mivania.adlayer;

import android.app.Activity;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

public class ADLInstlManager {
	/**
	 * Only ADL_INSTL_STATUS_DID_LOAD_AD is compared in this class; the other values come from
	 * adapters.
	 */
	public static enum InstlADStatus {
	ADL_INSTL_STATUS_NOT_INIT, ADL_INSTL_STATUS_FAILED_LOAD_AD, ADL_INSTL_STATUS_DID_PRESENT_AD, ADL_INSTL_STATUS_LOADING, ADL_INSTL_STATUS_DID_LOAD_AD
	}

	public static enum InstlEvent {
	ADL_INSTL_EVENT_NONE, ADL_INSTL_EVENT_DID_LOAD_AD, ADL_INSTL_EVENT_FAILED_LOAD_AD, ADL_INSTL_EVENT_WILL_PRESENT_AD, ADL_INSTL_EVENT_DID_DISMISS_AD, ADL_INSTL_EVENT_WILL_PRESENT_MODAL, ADL_INSTL_EVENT_DID_DISMISS_MODAL, ADL_INSTL_EVENT_DID_SHOW_AD, ADL_INSTL_EVENT_DID_CLICK_AD,
	}

	private static ADLInstlManager m_manager = null;
	private ADLInstlManagerListener m_listener = null;
	/**
	 * Both maps use the network name as key and are filled together, so a name in one has an entry
	 * in the other; the lookups below rely on that.
	 */
	Dictionary<String, Records.InstlADInfoRecord> m_adapterInfoSet = null;
	Dictionary<String, InstlAdapter> m_instlSet = null;
	String m_recentADName = "";

	private ADLInstlManager() {
	m_adapterInfoSet = new Hashtable<String, Records.InstlADInfoRecord>();
	m_instlSet = new Hashtable<String, InstlAdapter>();
	setupADAdapters();
	}

	private void setupADAdapters() {
	ADLayer adl = ADLayer.getInstance();

	adl.registerInstlAdapterName("baidu", BaiduInstlAdapter.class);
	adl.registerInstlAdapterName("gdt", GDTInstlAdapter.class);
	adl.registerInstlAdapterName("inmob", InmobInstlAdapter.class);
	adl.registerInstlAdapterName("admob", AdmobInstlAdapter.class);
	adl.registerInstlAdapterName("luomi", LuomiInstlAdapter.class);

	// Names with no registered adapter class are dropped entirely, and if instantiation throws,
	// neither map gets the entry.
	for (Dictionary<String, Object> adinfo : adl.getADConfig()) {
		String adName = (String) adinfo.get("name");
		if (adName == null)
		continue;

		Records.InstlADInfoRecord rec = new Records.InstlADInfoRecord();
		rec.adName = adName;
		rec.resetInfo(adinfo);

		Class<?> cls = adl.instlAdapterWithName(rec.adName);
		if (cls == null)
		continue;
		try {
		InstlAdapter adapter = (InstlAdapter) cls.newInstance();
		// This runs from the constructor before any setListener call, so adapters start with a
		// null listener until setListener or Update gives them one.
		adapter.setListener(getListener());
		adapter.reset(rec);

		m_instlSet.put(adName, adapter);
		m_adapterInfoSet.put(adName, rec);
		} catch (Exception e) {
		e.printStackTrace();
		}
	}
	}

	/**
	 * Only working records get the new listener now; the others get it at their next Update.
	 */
	public void setListener(ADLInstlManagerListener listener) {
	m_listener = listener;

	Enumeration<String> iter = m_adapterInfoSet.keys();
	while (iter.hasMoreElements()) {
		String adName = iter.nextElement();
		Records.InstlADInfoRecord rec = m_adapterInfoSet.get(adName);
		if (rec != null && rec.isWorking) {
		InstlAdapter adapter = m_instlSet.get(adName);
		adapter.setListener(getListener());
		}
	}
	}

	public ADLInstlManagerListener getListener() {
	return m_listener;
	}

	/**
	 * For an unknown name, builds a record and adapter and stores both only if a class is
	 * registered. For a known name, refreshes the record and reapplies the listener and reset to
	 * its adapter.
	 */
	public void Update(Dictionary adinfo) {
	assert adinfo != null;
	String adName = (String) adinfo.get("name");
	Records.InstlADInfoRecord rec = m_adapterInfoSet.get(adName);
	if (rec == null) {
		try {
		ADLayer adl = ADLayer.getInstance();

		rec = new Records.InstlADInfoRecord();
		rec.adName = adName;
		// New records start not working before resetInfo applies the entry.
		rec.isWorking = false;
		rec.resetInfo(adinfo);

		Class<?> cls = adl.instlAdapterWithName(rec.adName);
		if (cls == null)
			return;

		InstlAdapter adapter = (InstlAdapter) cls.newInstance();
		adapter.setListener(getListener());
		adapter.reset(rec);

		m_instlSet.put(adName, adapter);
		m_adapterInfoSet.put(adName, rec);
		} catch (Exception e) {
		e.printStackTrace();
		}
	} else {
		rec.resetInfo(adinfo);
		InstlAdapter adapter = m_instlSet.get(rec.adName);
		adapter.setListener(getListener());
		adapter.reset(rec);
	}
	}

	/**
	 * Calls loadAD on every eligible working adapter, not just one, and returns true when any
	 * adapter was asked, whatever the load outcome. The outer loop runs at most twice: a
	 * GPS-filtered pass, then an unfiltered pass if the first asked none.
	 */
	public boolean loadAD(Activity parent) {
	boolean loaded = false;

	ADLayer adl = ADLayer.getInstance();
	boolean isGPS = adl.getGPSMode();
	boolean isInChina = adl.isInChinaLocation();
	while (true) {
		Enumeration<String> iter = m_adapterInfoSet.keys();
		while (iter.hasMoreElements()) {
		String adName = iter.nextElement();
		Records.InstlADInfoRecord rec = m_adapterInfoSet.get(adName);
		if (rec != null && rec.isWorking) {
			if (isGPS) {
			if (isInChina) {
				if (rec.preferredInChina == false)
				continue;
			} else {
				if (rec.preferredInChina == true)
				continue;
			}
			}

			InstlAdapter adapter = m_instlSet.get(adName);
			adapter.loadAD(parent);

			loaded = true;
		}
		}

		if (!isGPS || loaded == true)
		break;

		isGPS = false;
	}
	return loaded;
	}

	public boolean showAD(Activity parent) {
	boolean showed = false;
	ADLayer adl = ADLayer.getInstance();
	boolean isGPS = adl.getGPSMode();
	boolean isInChina = adl.isInChinaLocation();
	long lastShowTimes = 0x00FFFFFF;
	InstlAdapter showAdapter = null;
	Records.InstlADInfoRecord showAdapterInfo = null;
	// Uses the same two-pass pattern as loadAD. lastShowTimes carries over unchanged, since a
	// second pass runs only when the first picked nothing.
	while (true) {
		Enumeration<String> iter = m_adapterInfoSet.keys();

		while (iter.hasMoreElements()) {
		String adName = iter.nextElement();
		Records.InstlADInfoRecord rec = m_adapterInfoSet.get(adName);
		if (rec != null && rec.isWorking) {
			InstlAdapter adapter = m_instlSet.get(adName);
			// Only adapters already in DID_LOAD_AD are candidates. Among them, the strict < picks
			// the first enumerated adapter with the fewest showTimes below 0x00FFFFFF.
			if (adapter.adStatus() == InstlADStatus.ADL_INSTL_STATUS_DID_LOAD_AD) {
			// is GPS or not
			if (isGPS) {
				if (isInChina) {
				if (rec.preferredInChina == false)
					continue;
				} else {
				if (rec.preferredInChina == true)
					continue;
				}
			}
			if (rec.showTimes < lastShowTimes) {
				lastShowTimes = rec.showTimes;
				showAdapter = adapter;
				showAdapterInfo = rec;
			}
			}
		}
		}

		if (!isGPS)
		break;
		else if (showAdapter != null)
		break;
		else
		isGPS = false;
	}
	if (showAdapter != null) {
		// The recent name comes from the adapter's name(), and the count rises before showAD, so a
		// failed show still counts.
		m_recentADName = showAdapter.name();
		showAdapterInfo.showTimes++;
		showed = showAdapter.showAD(parent);
	}
	return showed;
	}

	public boolean isReady() {
	return (adStatus() == InstlADStatus.ADL_INSTL_STATUS_DID_LOAD_AD);
	}

	/**
	 * Reports DID_LOAD_AD if any working adapter has loaded, and NOT_INIT otherwise; no other
	 * status is returned, even while loading or after a failure.
	 */
	public InstlADStatus adStatus() {
	InstlADStatus finalStatus = InstlADStatus.ADL_INSTL_STATUS_NOT_INIT;

	Enumeration<String> iter = m_adapterInfoSet.keys();
	while (iter.hasMoreElements()) {
		String adName = iter.nextElement();
		Records.InstlADInfoRecord rec = m_adapterInfoSet.get(adName);
		if (!rec.isWorking) {
		continue;
		}

		InstlAdapter adapter = m_instlSet.get(adName);
		InstlADStatus status = adapter.adStatus();
		if (status == InstlADStatus.ADL_INSTL_STATUS_DID_LOAD_AD) {
		finalStatus = InstlADStatus.ADL_INSTL_STATUS_DID_LOAD_AD;
		}
	}

	return finalStatus;
	}

	/**
	 * True as soon as any working adapter reports that it is showing.
	 */
	public boolean adIsShowing() {
	Enumeration<String> iter = m_adapterInfoSet.keys();
	while (iter.hasMoreElements()) {
		String adName = iter.nextElement();
		Records.InstlADInfoRecord rec = m_adapterInfoSet.get(adName);
		if (!rec.isWorking) {
		continue;
		}

		InstlAdapter adapter = m_instlSet.get(adName);
		if (adapter.adIsShowing() == true) {
		return true;
		}
	}
	return false;
	}

	/**
	 * Iterates the adapter map, so non-working adapters are checked too.
	 */
	public void onCheckADView() {
	Enumeration<String> iter = m_instlSet.keys();
	while (iter.hasMoreElements()) {
		String adName = iter.nextElement();
		InstlAdapter adapter = m_instlSet.get(adName);
		if (adapter != null) {
		adapter.onCheckADView();
		}
	}
	}

	/**
	 * Created on first call; construction registers the adapters and reads the config.
	 */
	public static ADLInstlManager getInstance() {
	if (m_manager == null) {
		m_manager = new ADLInstlManager();
	}
	return m_manager;
	}
}
