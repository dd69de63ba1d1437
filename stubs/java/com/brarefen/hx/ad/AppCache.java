// Stands in for the Luomi ad SDK's key-value store com.brarefen.hx.ad.AppCache: the values live in
// the SharedPreferences "luomi" of the context given to init; an absent key reads "9".
package com.brarefen.hx.ad;

import android.content.Context;
import android.content.SharedPreferences;

public class AppCache {
	private static AppCache instance = null;
	private SharedPreferences prefs;

	public static AppCache getInstance() {
		if (instance == null)
			instance = new AppCache();
		return instance;
	}

	public void init(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences("luomi", Context.MODE_PRIVATE);
	}

	public void setValue(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	public String getValue(String key) {
		return prefs.getString(key, "9");
	}
}
