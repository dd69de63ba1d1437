package com.brarefen.hx.morethreads.tool;

import android.content.Context;

/**
 * 保存下载器收到的Context，供数据库和提示使用
 */
public class Utils {
	private static Utils instance = null;
	private Context context;

	public static synchronized Utils getInstance() {
		if (instance == null)
			instance = new Utils();
		return instance;
	}

	private Utils() {
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		// DatabaseUtil reads this once, when its single instance is built, so a later change does
		// not reach the database.
		this.context = context;
	}
}
