/*
 * Text view that always reports itself focused, so a marquee ellipsis keeps scrolling without the
 * view holding real focus.
 */
package com.torvenia.o2player.widget;

import android.content.Context;
import android.util.AttributeSet;

public class MarqueeTextView extends O2FontTextView {

	public MarqueeTextView(Context context) {
		super(context);
	}
	
	public MarqueeTextView(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	@Override
	public boolean isFocused() {
		return true;
	}
	
}
