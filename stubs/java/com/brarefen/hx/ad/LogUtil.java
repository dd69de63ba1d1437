// Stands in for the Luomi ad SDK's logger com.brarefen.hx.ad.LogUtil.
package com.brarefen.hx.ad;

import android.util.Log;

public class LogUtil {
	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
