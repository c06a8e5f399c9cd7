/*
 * Holds one lazily created, process-wide ThreadPoolExecutor with eight core threads at normal
 * priority.
 */
package com.baidu.music.threadpool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CachedPool extends ThreadPoolExecutor{

	private static CachedPool sInstance;

	public CachedPool(int corePoolSize,
			int maximumPoolSize,
			long keepAliveTime,
			TimeUnit unit,
			BlockingQueue<Runnable> workQueue,
			ThreadFactory threadFactory) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
	}

	/**
	 * The unlocked check serves later calls cheaply. The second check inside the lock keeps two
	 * threads that both saw null from creating two pools.
	 */
	public static CachedPool getInstance() {
		if (sInstance != null) {
			return sInstance;
		}

		synchronized (CachedPool.class) {
			if (sInstance == null) {
				// Core threads stay alive; the 10-second keep-alive applies only to threads beyond
				// the eight core ones.
				sInstance = new CachedPool(
						8, Integer.MAX_VALUE, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
							public Thread newThread(Runnable runnable) {
								Thread thread = new Thread(runnable);
								thread.setPriority(Thread.NORM_PRIORITY);
								return thread;
							}
						});
			}
		}

		return sInstance;
	}

	/**
	 * shutdown refuses new tasks but lets queued ones finish. Clearing the field makes the next
	 * getInstance build a fresh pool.
	 */
	public static void destroy() {
		getInstance().purge();
		getInstance().shutdown();
		sInstance = null;
	}

}
