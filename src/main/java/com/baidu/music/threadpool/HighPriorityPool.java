/*
 * Provides one shared ThreadPoolExecutor with three core threads at NORM_PRIORITY + 3, that is
 * priority 8, plus a static execute for Job instances. execute hands over the job's Runnable
 * directly, so unlike the JobScheduler pools no timeout message is scheduled and the returned
 * Future is not kept.
 */
package com.baidu.music.threadpool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HighPriorityPool extends ThreadPoolExecutor {

	private static HighPriorityPool sInstance;

	public HighPriorityPool(int corePoolSize,
			int maximumPoolSize,
			long keepAliveTime,
			TimeUnit unit,
			BlockingQueue<Runnable> workQueue,
			ThreadFactory threadFactory) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
	}

	public static HighPriorityPool getInstance() {
		if (sInstance != null) {
			return sInstance;
		}

		synchronized (HighPriorityPool.class) {
			if (sInstance == null) {
				sInstance = new HighPriorityPool(
						3, 4, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
							public Thread newThread(Runnable runnable) {
								Thread thread = new Thread(runnable);
								thread.setPriority(Thread.NORM_PRIORITY + 3);
								return thread;
							}
						});
			}
		}

		return sInstance;
	}

	public static void execute(Job job) {
		getInstance().submit(job.getRunnable());
	}


	public static void destroy() {
		getInstance().purge();
		getInstance().shutdown();
		sInstance = null;
	}
}
