/*
 * Persists the progress of each download block in thread_info, one row per url and block key,
 * holding the block's start and end offsets and the bytes it has finished. A block looks up its
 * row through the static dao with findThreadInfo and, if none exists, builds and saves a new one,
 * then writes progress back with update. update matches url and key, while delete matches url
 * only, so deleting through any one block's instance removes the rows of every block of that url.
 */
package com.brarefen.hx.morethreads.db;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 生成文件线程下载表<表名thread_info>
 *
 */
public class ThreadInfoTable {

	private String key; // 线程标识，与url一起唯一区分
	private String url; // 下载文件的url地址
	private long start; // 开始位
	private long end; // 结束位
	private long finish; // 下载完成大小

	public static ThreadInfoTable dao = new ThreadInfoTable();

	private ThreadInfoTable() {
	}

	/**
	 * No checks are made; start and end are inclusive byte offsets and finish is counted from
	 * start.
	 */
	public ThreadInfoTable(String url, long start, long end, long finish, String key) {
		super();
		this.url = url;
		this.start = start;
		this.end = end;
		this.finish = finish;
		this.key = key;
	}

	/**
	 * 通过链接把下载信息删除
	 */
	public boolean delete() {
		Map<String, Object> conditionValues = new HashMap<String, Object>();
		conditionValues.put("url", url);

		return DatabaseUtil.getInstance().delete("thread_info", conditionValues);
	}

	/**
	 * 根据线程标识和url查找线程下载信息，找不到返回null
	 */
	public ThreadInfoTable findThreadInfo(String key, String urlString) {
		// Reads the whole table and filters in Java; the first row whose url and key both match
		// wins, and null is returned when none match.
		String sql = "select * from thread_info";
		List<Map<String, Object>> listMap = DatabaseUtil.getInstance().queryListMap(sql, null);

		ThreadInfoTable threadInfoTable = null;

		int sizes = listMap.isEmpty() ? 0 : listMap.size();
		for (int i = 0; i < sizes; i++) {
			Map<String, Object> itemMap = listMap.get(i);

			if (itemMap.containsKey("url") && itemMap.get("url").equals(urlString)
					&& itemMap.containsKey("key") && itemMap.get("key").equals(key)) {

				// Column values go through String so Integer or Long results both parse to long.
				long start = Long.valueOf(String.valueOf(itemMap.get("start")));
				long end = Long.valueOf(String.valueOf(itemMap.get("end")));
				long finish = Long.valueOf(String.valueOf(itemMap.get("finish")));

				threadInfoTable = new ThreadInfoTable(urlString, start, end, finish, key);
				break;
			}
		}

		return threadInfoTable;
	}

	public long getEnd() {
		return end;
	}

	public long getFinish() {
		return finish;
	}

	public long getStart() {
		return start;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Inserts without checking for an existing url and key pair.
	 */
	public boolean save() {
		Map<String, Object> conditionValues = new HashMap<String, Object>();
		conditionValues.put("url", url);
		conditionValues.put("start", start);
		conditionValues.put("end", end);
		conditionValues.put("finish", finish);
		conditionValues.put("key", key);

		return DatabaseUtil.getInstance().insert("thread_info", conditionValues);
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public void setFinish(long finish) {
		this.finish = finish;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Only finish is written; start and end remain as they were saved.
	 */
	public boolean update() {
		Map<String, Object> keyValues = new HashMap<String, Object>();
		keyValues.put("finish", finish);
		Map<String, Object> conditionValues = new HashMap<String, Object>();
		conditionValues.put("url", url);
		conditionValues.put("key", key);

		return DatabaseUtil.getInstance().update("thread_info", keyValues, conditionValues);
	}
}
