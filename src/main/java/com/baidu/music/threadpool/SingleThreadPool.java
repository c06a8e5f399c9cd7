/*
 * Lazily created JobScheduler with one normal-priority thread, so its jobs run one at a time in
 * submission order. destroy cancels everything, shuts the pool down and clears the singleton.
 */
package com.baidu.music.threadpool;

public class SingleThreadPool extends JobScheduler {

	private static SingleThreadPool sInstance;

	private SingleThreadPool() {
		super(1, 1, 0, Thread.NORM_PRIORITY);
	}

	public static SingleThreadPool getInstance() {
		if (sInstance != null) {
			return sInstance;
		}

		synchronized (SingleThreadPool.class) {
			if (sInstance == null) {
				sInstance = new SingleThreadPool();
			}
		}

		return sInstance;
	}
	
	public static void destroy() {
		getInstance().cancelAll();
		getInstance().shutdown();
		sInstance = null;
	}
}
