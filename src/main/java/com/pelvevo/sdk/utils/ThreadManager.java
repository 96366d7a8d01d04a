/*
 * init() returns the single, lazily created instance, whose cached pool runs each job on an idle
 * thread if one exists or on a new one.
 */
package com.pelvevo.sdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//后台线程池
public class ThreadManager {

	private static ThreadManager manager;
	private final ExecutorService pool = Executors.newCachedThreadPool();

	public static synchronized ThreadManager init() {
		if (manager == null) {
			manager = new ThreadManager();
		}
		return manager;
	}

	public void exe(Runnable job) {
		pool.execute(job);
	}
}
