/*
 * Runs Jobs on its own ThreadPoolExecutor and enforces their timeouts. submit posts a delayed
 * message to a main-thread handler, submits the job's Runnable and records the returned Future
 * under the job. cancel takes that Future out, interrupts it and detaches the job. When the
 * timeout message arrives, an unfinished job gets onTimeout, and then every job is cancelled,
 * which has no effect on the scheduler for a job that already finished and detached itself.
 */
package com.baidu.music.threadpool;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.music.util.Logger;

import java.util.ConcurrentModificationException;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class JobScheduler {
	
	private static Handler sTimeoutHandler = new Handler(Looper.getMainLooper()) {

		private final static int MSG_JOB_TIMEOUT = 1;
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_JOB_TIMEOUT:
				Job job = (Job)msg.obj;
				if (job != null) {
					if (!job.isFinished()) {
						Logger.log("ThreadPool", job.getName() + " time out!");
						job.onTimeout();
					}
					
					job.cancel();
				}
				break;
			}

		}
	};
	
	private ThreadPoolExecutor mExecutor;
	private LinkedBlockingQueue<Runnable> mQueue;
	/**
	 * Weak keys let an entry disappear once its Job is otherwise unreachable. submit and cancel
	 * lock on the map itself.
	 */
	private WeakHashMap<Job, Future<?>> mFutures;
	
	/**
	 * priority is applied to every thread the factory creates. Threads beyond corePoolSize exit
	 * after keepAliveSeconds idle.
	 */
	public JobScheduler(int corePoolSize, int maxPoolSize, long keepAliveSeconds, int priority) {
		mFutures = new WeakHashMap<Job, Future<?>>();
		mQueue = new LinkedBlockingQueue<Runnable>();
		mExecutor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS,
				mQueue, new ThreadFactory() {
					@Override
					public Thread newThread(Runnable runnable) {
						Thread thread = new Thread(runnable);
						thread.setPriority(priority);
						return thread;
					}
				});
	}
	
	void submit(Job job) {
		if (job == null) {
			return;
		}
		
		Logger.log("ThreadPool", "Put " + job.getName() + " into thread pool!");
		
		// the timeout check runs on the main thread
		if (job.getTimeoutMs() > 0) {
			// A timeout of 0 or less schedules nothing. The delay counts from submission, so time
			// spent waiting in the queue counts against it.
			Message msg = sTimeoutHandler.obtainMessage(1, job);
			sTimeoutHandler.sendMessageDelayed(msg, job.getTimeoutMs());
		}
		
		Future<?> future = mExecutor.submit(job.getRunnable());
		job.setPool(this);
		synchronized (mFutures) {
			mFutures.put(job, future);
		}
	}
	
	/**
	 * A job that was never recorded here, or was already cancelled, yields a null Future.
	 */
	void cancel(Job job) {
		if (job == null) {
			return;
		}
		
		Future<?> future;
		synchronized (mFutures) {
			future = mFutures.remove(job);
		}
		if (future != null) {
			future.cancel(true);
		}
		mExecutor.remove(job.getRunnable());
		job.setPool(null);
	}
	
	/**
	 * Drops queued tasks without running them and interrupts every recorded Future. If another
	 * thread changes the map during the loop, the ConcurrentModificationException is printed and
	 * the map is left uncleared.
	 */
	void cancelAll() {
		mExecutor.purge();
		mQueue.clear();
		
		if (mFutures.isEmpty()) {
			return;
		}
		
		final Set<Job> jobs = mFutures.keySet();
		try {
			for (Job job : jobs) {
				final Future<?> f = mFutures.get(job);
				Logger.log("ThreadPool", "Purge thread pool, " + job.getName() + " removed!");
				if (f != null) {
					f.cancel(true);
				}
			}
			
			mFutures.clear();
		} catch (ConcurrentModificationException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * cancelAll runs first, so queued work is discarded rather than drained by the executor's
	 * shutdown.
	 */
	public void shutdown() {
		cancelAll();
		mExecutor.shutdown();
	}
}
