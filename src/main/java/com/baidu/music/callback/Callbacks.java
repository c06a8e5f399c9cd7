/*
 * Declares a one-method callback that hands back a single int result.
 */
package com.baidu.music.callback;

public interface Callbacks
{

    public static interface IntCallback
    {
        public abstract void onResult(int i);
    }

}
