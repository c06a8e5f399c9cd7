/*
 * Builds a CountdownTimer and routes its ticks to a ProgressListener and its finish to hiding a
 * View; either target is skipped while it is null.
 */
package com.baidu.music.countdown;

import android.content.Context;
import android.view.View;

import com.baidu.music.onlinedata.listener.ProgressListener;

public class CountdownController {

    /**
     * Static switch read by CountdownTimer's task: while it is 0, ticks neither decrement the
     * count nor post a message.
     */
    public static int countdownEnabled = 1;
    private Context context;
    private ContextHolder holder;
    private CountdownTimer countdown;
    private ProgressListener progressListener;
    private View view;
	/**
	 * Runs on the main thread, since CountdownTimer delivers its events through a main-looper
	 * Handler.
	 */
	private CountdownTimer.CountdownListener callback = new CountdownTimer.CountdownListener() {

        @Override
        public void onTick(int millisecond) {

            if (progressListener != null) {
                progressListener.onProgress(millisecond);
            }
        }

        @Override
        public void onFinish() {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    };

    public CountdownController(Context ctx) {
        this.context = ctx;
        this.holder = new ContextHolder(ctx);
        this.countdown = new CountdownTimer();
        this.countdown.setListener(callback);
    }

}
