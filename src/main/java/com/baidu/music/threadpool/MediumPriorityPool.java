/*
 * Keeps one shared ThreadPoolExecutor with two core threads at NORM_PRIORITY + 1, that is priority
 * 6. Callers use the inherited executor methods on getInstance(), so Job timeouts and bookkeeping
 * do not apply. destroy shuts the pool down and clears the singleton, so a later getInstance
 * creates a new pool.
 */
package com.baidu.music.threadpool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MediumPriorityPool extends ThreadPoolExecutor{

	private static MediumPriorityPool sInstance;
	
	private MediumPriorityPool(int corePoolSize,
			int maximumPoolSize,
			long keepAliveTime,
			TimeUnit unit,
			BlockingQueue<Runnable> workQueue,
			ThreadFactory threadFactory) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
	}

	public static MediumPriorityPool getInstance() {
		if (sInstance != null) {
			return sInstance;
		}
		
		synchronized (MediumPriorityPool.class) {
			if (sInstance == null) {
				sInstance = new MediumPriorityPool(
						2, 3, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
						new ThreadFactory() {
							public Thread newThread(Runnable runnable) {
								Thread thread = new Thread(runnable);
								thread.setPriority(Thread.NORM_PRIORITY + 1);
								return thread;
							}
						});
			}
		}
		
		return sInstance;
	}
	
	public static void destroy() {
		getInstance().purge();
		getInstance().shutdown();
		sInstance = null;
	}

}
