/*
 * Counts seconds down: a java.util.Timer task decrements remainingSeconds on the timer thread and
 * posts message 0 to a main-looper Handler. That handler cancels the task once the count is zero
 * or below and calls the listener on the main thread.
 */
package com.baidu.music.countdown;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class CountdownTimer {

	private int remainingSeconds;
	private Timer timer = new Timer();
	private CountdownTask timerTask;
	private CountdownListener listener;
	
	
	public void setListener(CountdownListener listener) {
		this.listener = listener;
	}


	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// At zero or below, onFinish fires and onTick still follows with the final value,
				// e.g. 0, because nothing returns between the two calls.
				if (remainingSeconds <= 0) {
					timerTask.cancel();
					if (listener != null) {
						listener.onFinish();
					}
				}
				if (listener != null) {
					listener.onTick(remainingSeconds);
				}
				break;
			default:
				break;
			}
		}

	};

	class CountdownTask extends TimerTask {

		CountdownTimer owner;

		/**
		 * 计时器
		 */
		@Override
		public void run() {
			if (CountdownController.countdownEnabled != 0) {
				owner.remainingSeconds--;
				owner.handler.sendEmptyMessage(0);

			}
		}

	}

	public interface CountdownListener {

		public void onTick(int millisecond);

		public void onFinish();

	}
}
