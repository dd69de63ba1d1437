/*
 * Lazily created singleton that picks one ad network for each banner request and builds its
 * adapter. Construction registers the network adapter classes with ADLayer and builds one record
 * per named config entry; Update later adds or refreshes records. getBanner selects the working
 * record with the fewest showTimes, filtered by China preference when GPS mode is on. It then
 * bumps that record's count and instantiates the matching adapter with the current listener. The
 * chosen name is kept for mostRecentNetworkName.
 */
package com.mivania.adlayer;

import android.app.Activity;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

public class ADLBannerManager {
	private static ADLBannerManager m_manager = null;
	private ADLBannerManagerListener m_listener = null;
	private String m_recentADName = "";

	/**
	 * Maps each network name to its record; as a Hashtable, its enumeration order in findRecord is
	 * unspecified.
	 */
	private Dictionary<String, Records.BannerADInfoRecord> m_adapterInfoSet = null;

	private ADLBannerManager() {
	m_adapterInfoSet = new Hashtable<String, Records.BannerADInfoRecord>();
	setupADAdapters();
	}

	private void setupADAdapters() {
	ADLayer adl = ADLayer.getInstance();
	adl.registerBannerAdapterName("gdt", GDTBannerAdapter.class);
	adl.registerBannerAdapterName("baidu", BaiduBannerAdapter.class);
	adl.registerBannerAdapterName("inmob", InmobBannerAdapter.class);
	adl.registerBannerAdapterName("admob", AdmobBannerAdapter.class);
	// Entries without a name are skipped, and a repeated name replaces the earlier record.
	for (Dictionary<String, Object> adinfo : adl.getADConfig()) {
		String adName = (String) adinfo.get("name");
		if (adName != null) {
		Records.BannerADInfoRecord rec = new Records.BannerADInfoRecord();
		rec.adName = adName;
		rec.resetInfo(adinfo);
		m_adapterInfoSet.put(adName, rec);
		}
	}
	}

	public void setListener(ADLBannerManagerListener listener) {
	assert listener != null;
	m_listener = listener;
	}

	public ADLBannerManagerListener getListener() {
	return m_listener;
	}

	public void Update(Dictionary adinfo) {
	assert adinfo != null;
	String adName = (String) adinfo.get("name");
	Records.BannerADInfoRecord rec = m_adapterInfoSet.get(adName);
	if (rec == null) {
		rec = new Records.BannerADInfoRecord();
		rec.adName = adName;
		// New records start not working; resetInfo then applies the entry's values.
		rec.isWorking = false;
		m_adapterInfoSet.put(adName, rec);
	}
	rec.resetInfo(adinfo);
	}

	String mostRecentNetworkName() {
	return m_recentADName;
	}

	/**
	 * Returns the adapter only when loadWithADInfo reports true. It returns null if no class is
	 * registered for the name, if the load fails, or if instantiation throws.
	 */
	private ADLBanner createADViewByADInfo(Records.BannerADInfoRecord rec,
		Activity parent) {
	assert rec != null;
	assert parent != null;
	ADLBanner banner = null;
	ADLayer adl = ADLayer.getInstance();
	try {
		Class<?> cls = adl.bannerAdapterWithName(rec.adName);
		if (cls != null) {
		BannerAdapter adapter = (BannerAdapter) cls.newInstance();
		adapter.setListener(getListener());
		if (adapter.loadWithADInfo(rec, parent) == true)
			banner = adapter;
		}
	} catch (Exception e) {
		e.printStackTrace();
		banner = null;
	}
	return banner;
	}

	private Records.BannerADInfoRecord findRecord(boolean gpsMode) {
	Records.BannerADInfoRecord showAdapter = null;
	// Starts at 0x00FFFFFF (16777215), so only records shown fewer times than that can be chosen.
	// The strict < keeps the first enumerated record on a tie: counts 2, 1, 1 pick the first
	// record with 1.
	long lastShowTimes = 0x00FFFFFF;
	ADLayer adl = ADLayer.getInstance();
	boolean isInChina = adl.isInChinaLocation();
	Enumeration<String> iter = m_adapterInfoSet.keys();
	while (iter.hasMoreElements()) {
		String adName = iter.nextElement();
		Records.BannerADInfoRecord rec = m_adapterInfoSet.get(adName);
		if (rec != null && rec.isWorking) {
		// In GPS mode, only preferredInChina records qualify inside China, and only records
		// without that flag qualify elsewhere.
		if (gpsMode) {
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
			showAdapter = rec;
		}
		}
	}
	return showAdapter;
	}

	public ADLBanner getBanner(Activity activity) {
	ADLBanner banner = null;

	ADLayer adl = ADLayer.getInstance();
	boolean isGps = adl.getGPSMode();
	Records.BannerADInfoRecord showAdapter = findRecord(isGps);
	// If the region filter leaves nothing, retry over all working records.
	if (showAdapter == null) {
		showAdapter = findRecord(false);
	}

	if (showAdapter != null) {
		m_recentADName = showAdapter.adName;
		// The count rises before the adapter loads, so a failed load still counts and shifts later
		// picks toward other networks.
		showAdapter.showTimes += 1;
		banner = createADViewByADInfo(showAdapter, activity);
	}
	return banner;
	}

	public void onCheckADView() {
	}

	public static ADLBannerManager getInstance() {
	if (m_manager == null) {
		m_manager = new ADLBannerManager();
	}
	return m_manager;
	}

}
