package com.brarefen.hx.morethreads.services;

/**
 * 数据块 找到文件什么时候下载完
 * 
 * 
 */
public class DataBlock {
	/**
	 * Shared by all blocks of one task; it counts finished blocks, errorCount the failed ones.
	 */
	private volatile int count = 0;
	private volatile int errorCount = 0;
	/**
	 * 数据块自增
	 */
	public synchronized int addCount() {
		return ++count;
	}

	/**
	 * 失败块自增
	 */
	public synchronized int addErrorCount() {
		return ++errorCount;
	}

	/**
	 * 判断是否完成
	 */
	public synchronized boolean isOver() {
		// Reaches true only when exactly MAX_DOWN_NUM blocks have added a count.
		return count == DownloadTask.MAX_DOWN_NUM;
	}

}
