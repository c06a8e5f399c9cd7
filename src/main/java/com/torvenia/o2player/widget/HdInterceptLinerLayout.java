/*
 * LinearLayout that intercepts every touch, so its children never get touch events and the layout
 * handles them itself.
 */
package com.torvenia.o2player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class HdInterceptLinerLayout extends LinearLayout {

	public HdInterceptLinerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}
  
}
