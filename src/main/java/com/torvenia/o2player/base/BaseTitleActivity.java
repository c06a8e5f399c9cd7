/*
 * Wraps each subclass screen in a shared title layout with a title text, a return area and a right
 * button. onCreate installs common_activity_base_title and wires the right button and the return
 * area to the abstract onRightButtonClick and onReturnClick. A subclass calls setContentView after
 * super.onCreate; its layout is then inflated into content_view and the loading view is hidden.
 */
package com.torvenia.o2player.base;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.torvenia.o2player.R;
import com.torvenia.o2player.widget.O2FontTextView;

/**
 * Base activity with a title bar and a right button.
 */
public abstract class BaseTitleActivity extends BaseFragmentActivity {
	
	private O2FontTextView titleText;
	
	private RelativeLayout returnView;
	
	private Button rightButton;
	
	private FrameLayout rightButtonView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The super call bypasses the overrides below, which need content_view to exist already.
		super.setContentView(R.layout.common_activity_base_title);
		titleText = (O2FontTextView) findViewById(R.id.title_text);
		returnView = (RelativeLayout) findViewById(R.id.return_view);
		rightButton = (Button) findViewById(R.id.right_button);
		rightButtonView = (FrameLayout) findViewById(R.id.right_button_view);
		rightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRightButtonClick();
			}
		});
		returnView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onReturnClick();
			}
		});
	}
	
	@Override
	public void setContentView(int layoutResID) {
		// View.inflate attaches the layout as a child of content_view instead of replacing the
		// window content.
		View.inflate(this, layoutResID, (FrameLayout) findViewById(R.id.content_view));
		 findViewById(R.id.loading).setVisibility(View.GONE);
	}
	
	@Override
	public void setContentView(View view) {
		((FrameLayout) findViewById(R.id.content_view)).addView(view);
		 findViewById(R.id.loading).setVisibility(View.GONE);
	}
	
	public void setTitleText(int resId) {
		// The null check covers calls made before onCreate has looked up the views.
		if (titleText != null) {
			titleText.setText(resId);
		}
	}
	
	protected void setRightButtonText(int resId) {
		if (rightButton != null) {
			rightButton.setText(resId);
		}
	}
	
	protected void setTitleText(String text) {
		if (titleText != null) {
			titleText.setText(text);
		}
	}
	
	protected void setRightButtonText(String text) {
		if (rightButton != null) {
			rightButton.setText(text);
		}
	}
	
	protected Button getRightButton() {
		return rightButton;
	}
	
	protected void setRightButtonVisible(boolean visible) {
		getRightButton().setEnabled(visible);
		getRightButton().setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected abstract void onRightButtonClick();

	protected abstract void onReturnClick();

}
