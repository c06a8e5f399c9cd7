package com.baidu.music.onlinedata.listener;

/**
 * Receives the progress of a running count or load (the countdown reports its remaining seconds).
 */
public interface ProgressListener {

    /**
     * Units depend on the caller; the countdown passes seconds left, not a percentage.
     */
    void onProgress(int progress);
}
