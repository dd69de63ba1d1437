package com.brarefen.hx.morethreads.tool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载线程池，线程按需创建，一个任务的各下载块同时运行
 */
public class ThreadExecutor {
	private static ThreadExecutor instance = null;
	/**
	 * A cached pool has no thread limit, so every download block starts at once; idle threads are
	 * reused and later reclaimed.
	 */
	private ExecutorService executorService = Executors.newCachedThreadPool();

	public static synchronized ThreadExecutor getInstance() {
		if (instance == null)
			instance = new ThreadExecutor();
		return instance;
	}

	private ThreadExecutor() {
	}

	public void execute(Runnable runnable) {
		// The task always runs on a pool thread, never on the caller's.
		executorService.execute(runnable);
	}
}
