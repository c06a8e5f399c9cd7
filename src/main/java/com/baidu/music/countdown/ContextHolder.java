/*
 * Keeps the Context passed to its constructor in a private field.
 */
package com.baidu.music.countdown;

import android.content.Context;

/**
 * 持有Context
 */
public class ContextHolder {

    private Context context;

	public ContextHolder(Context context) {
		this.context = context;
        
    }

}
