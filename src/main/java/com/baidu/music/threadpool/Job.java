/*
 * Base class for background work. doWork runs on a pool thread inside mRunnable, and once it
 * returns or throws, the job is marked finished, onFinish is posted to the main thread and the job
 * asks its current scheduler to drop it. Jobs get sequential names such as Job-0 and Job-1 and a
 * 30-second timeout that JobScheduler enforces. Their scheduler is IoPool until submit or cancel
 * changes it.
 */
package com.baidu.music.threadpool;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.baidu.music.util.Logger;

public abstract class Job {
	
	private static int sJobCount = 0;

	private String mName;
	private JobScheduler mPool;
	private boolean mFinished;
	private boolean mCancelled;
	private int mTimeoutMs;

	/**
	 * Bound to the main looper, so onFinish always runs on the main thread, whichever pool ran the
	 * job.
	 */
	private static Handler sHandler = new Handler(Looper.getMainLooper()) {

		private final static int MSG_JOB_DONE = 1;

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_JOB_DONE:
				((Job)msg.obj).onFinish();
				break;
			}

		}
	};


	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				doWork();
			} catch (Exception e) {
				// failures are ignored; the job still counts as finished
			}
			
			mFinished = true;
			// The what value 1 matches MSG_JOB_DONE. mFinished is set first, so a timeout handled
			// after this point skips onTimeout.
			sHandler.sendMessage(sHandler.obtainMessage(1, Job.this));
			Logger.log("Job", mName + " finished, bye!");
			
			if (mPool != null) {
				mPool.cancel(Job.this);
			}
		}
	};

	public Job() {
		mName = "Job-" + sJobCount++;
		mPool = IoPool.getInstance();
		mTimeoutMs = 1000 * 30;
	}
	
	protected void onFinish() {
		
	}

	protected abstract void doWork();

	protected final void setPool(JobScheduler pool) {
		mPool = pool;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Called on the main thread when the job is still unfinished at its timeout; the scheduler
	 * cancels the job right after.
	 */
	public void onTimeout() {
		
	}

	/**
	 * Returns the same Runnable instance on every call.
	 */
	protected Runnable getRunnable() {
		return mRunnable;
	}
	
	public int getTimeoutMs() {
		return mTimeoutMs;
	}
	
	public void cancel() {
		if (mPool != null) {
			mPool.cancel(this);
		}
		
		mCancelled = true;
	}
	
	public boolean isFinished() {
		return mFinished;
	}
	
	@Override
	protected void finalize() throws Throwable {
		if (mPool != null) {
			mPool.cancel(this);
		}
		super.finalize();
	}
}
