package com.brarefen.hx.morethreads.db;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 已下载完成的文件表<表名：downloaded>
 */
public class DownloadedTable {
	/**
	 * Query-only instance; url is unset on it.
	 */
	public static DownloadedTable dao = new DownloadedTable();
	private String url;

	public DownloadedTable() {
	}

	/**
	 * 查询该URL是否已记录为下载完成
	 */
	public boolean isStoreByUrl(String url) {
		// Any matching row counts, so duplicate rows for one url do not change the answer.
		String sql = "select * from downloaded where url = ?";
		String[] selectionArgs = { url };
		List<Map<String, Object>> listMap = DatabaseUtil.getInstance().queryListMap(sql, selectionArgs);
		return !listMap.isEmpty();
	}

	/**
	 * Each call inserts a new row; nothing here checks isStoreByUrl first, so saving twice stores
	 * the url twice.
	 */
	public boolean save() {
		Map<String, Object> conditionValues = new HashMap<String, Object>();
		conditionValues.put("url", url);

		return DatabaseUtil.getInstance().insert("downloaded", conditionValues);
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
