package com.brarefen.hx.morethreads.tool;

import android.util.Log;

/**
 * 日志输出
 */
public class MLog {

	/**
	 * Logs at error level under the caller's tag.
	 */
	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
