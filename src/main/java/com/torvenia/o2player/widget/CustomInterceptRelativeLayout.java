/*
 * Compound row view that inflates custom_view_layout into itself and shows a left text, a right
 * text and an arrow image, set from XML attributes or the public setters. It intercepts every
 * touch, so its children never receive touch events and the row reacts as a single unit.
 */
package com.torvenia.o2player.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torvenia.o2player.R;

public class CustomInterceptRelativeLayout extends RelativeLayout {

	public CustomInterceptRelativeLayout(Context context) {
		this(context, null);
	}
	
	public CustomInterceptRelativeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public CustomInterceptRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.CustomInterceptRelativeLayout, defStyle, 0);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.custom_view_layout, this, true);
		
		// Must follow the inflation: the child views exist only after it, and the setters below
		// dereference these fields.
		bindViews();
		
		// Attributes are read by their index in the CustomInterceptRelativeLayout styleable, so
		// reordering that declaration changes which value lands where.
		String leftContent = typedArray.getString(0);
		String rightContent = typedArray.getString(1);
		boolean visible = typedArray.getBoolean(2, false);
		
		setLeftContent(leftContent);
		setRightContent(rightContent);
		if (visible) {
			setArrowVisibility(View.VISIBLE);
		} else {
			// An unset or false attribute gives INVISIBLE, so the arrow still takes up its space
			// in the layout.
			setArrowVisibility(View.INVISIBLE);
		}
	}
	
	private O2FontTextView leftText, rightText;
	private ImageView arrowImage;
	
	private String appName = "sampleco";
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}
	
	private void bindViews() {
		leftText = (O2FontTextView) findViewById(R.id.custom_text_left);
		rightText = (O2FontTextView) findViewById(R.id.custom_text_right);
		arrowImage = (ImageView) findViewById(R.id.custom_image_visible);
	}
	
	public void setLeftContent(String str) {
		leftText.setText(str);
	}
	
	public void setRightContent(String str) {
		rightText.setText(str);
	}
	
	public void setArrowVisibility(int visibility) {
		arrowImage.setVisibility(visibility);
	}

}
