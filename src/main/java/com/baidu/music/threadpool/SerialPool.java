/*
 * Lazily created JobScheduler with a single thread at minimum priority, so jobs passed to execute
 * run one at a time in submission order. Each timeout counts from submission, including time spent
 * waiting behind earlier jobs.
 */
package com.baidu.music.threadpool;

public class SerialPool extends JobScheduler {

	private static SerialPool sInstance;

	private SerialPool() {
		super(1, 1, 0, Thread.MIN_PRIORITY);
	}

	public static SerialPool getInstance() {
		if (sInstance != null) {
			return sInstance;
		}

		synchronized (SerialPool.class) {
			if (sInstance == null) {
				sInstance = new SerialPool();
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
