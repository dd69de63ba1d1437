/*
 * Keeps a list of waiting downloads in the wait_queue table, each a url with its length. save
 * appends a row, isExistWithUrl checks for a url, and pop reads all rows, takes the first one
 * returned, deletes it by url and hands back a new instance, or null when the table is empty. Work
 * goes through the static dao, since pop and the checks take their arguments rather than using the
 * instance's own fields.
 */
package com.brarefen.hx.morethreads.db;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 创建等待列表
 * 对等待下载的URL进行保存、查询和删除
 */

public class WaitingQueueTable {
	public static WaitingQueueTable dao = new WaitingQueueTable();
	private String url;
	private long length;

	private WaitingQueueTable() {
	}

	public WaitingQueueTable(String url, long length) {
		this.url = url;
		this.length = length;
	}

	/**
	 * Uses the argument, not the instance url, and removes every row with that url.
	 */
	public boolean delete(String url) {
		Map<String, Object> conditionValues = new HashMap<String, Object>();
		conditionValues.put("url", url);

		return DatabaseUtil.getInstance().delete("wait_queue", conditionValues);
	}

	public long getLength() {
		return length;
	}

	public String getUrl() {
		return url;
	}

	public boolean isExistWithUrl(String url) {
		boolean isProp = false;
		String sql = "select * from wait_queue where url = ?";
		String[] selectionArgs = { url };
		List<Map<String, Object>> listMap = DatabaseUtil.getInstance().queryListMap(sql, selectionArgs);

		int sizes = listMap.isEmpty() ? 0 : listMap.size();
		for (int i = 0; i < sizes; i++) {
			Map<String, Object> itemMap = listMap.get(i);

			if (itemMap.containsKey("url") && itemMap.get("url").equals(url)) {
				isProp = true;
				break;
			}
		}

		return isProp;
	}

	/**
	 * "First" is the first row the unordered select returns; deleting by url also drops any
	 * duplicate rows for that url.
	 */
	public WaitingQueueTable pop() {
		WaitingQueueTable waitingQueueTable = null;

		String sql = "select * from wait_queue";
		List<Map<String, Object>> listMap = DatabaseUtil.getInstance().queryListMap(sql, null);

		if (!listMap.isEmpty()) {
			Map<String, Object> itemMap = listMap.get(0); // 取出队首，并从等待列表中删除
			String url = (String) itemMap.get("url");
			long length = Long.valueOf(String.valueOf(itemMap.get("length")));

			delete(url);

			waitingQueueTable = new WaitingQueueTable(url, length);
		}

		return waitingQueueTable;
	}
	
	public boolean save() {
		Map<String, Object> conditionValues = new HashMap<String, Object>();
		conditionValues.put("url", url);
		conditionValues.put("length", length);

		return DatabaseUtil.getInstance().insert("wait_queue", conditionValues);
	}
}
