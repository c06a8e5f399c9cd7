/*
 * Lazily created JobScheduler with two core threads, up to eight, and thread priority 3. execute
 * goes through submit so timeouts apply, and destroy cancels all jobs, shuts the pool down and
 * clears the singleton.
 */
package com.baidu.music.threadpool;

public class LowPriorityPool extends JobScheduler {

	private static LowPriorityPool sInstance;
	
	private LowPriorityPool() {
		super(2, 8, 0, 3);
	}
	
	public static LowPriorityPool getInstance() {
		if (sInstance != null) {
			return sInstance;
		}
		
		synchronized (LowPriorityPool.class) {
			if (sInstance == null) {
				sInstance = new LowPriorityPool();
			}
		}
		
		return sInstance;
	}
	
	public static void execute(Job job) {
		getInstance().submit(job);
	}
	public static void destroy() {
		getInstance().cancelAll();
		getInstance().shutdown();
		sInstance = null;
	}
}
