/*
 * Play/stop button whose image and visibility follow the player status: Pause and Stop show the
 * begin image, Playing shows the stop image, and Transitioning hides the button. The extro flag
 * picks between the selector drawables and the small ones.
 */
package com.torvenia.o2player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.torvenia.o2player.R;
import com.torvenia.o2player.model.Device.PlayerStatus;

public class HdImageButton extends ImageButton {
  
	public HdImageButton(Context context) {
		super(context);
	}
	
	public HdImageButton(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public void setStatus(PlayerStatus playerStatus) {
		// Repeated statuses are ignored; because status starts as Pause, an early setStatus(Pause)
		// leaves the layout's image untouched, and calling setIsExtroImage later has no visible
		// effect until the status changes.
		if(this.status != playerStatus) {
			if (playerStatus == PlayerStatus.Pause) {
				this.setVisibility(View.VISIBLE);
				if(extroImage) {
					this.setImageResource(R.drawable.music_panel_begin_selector);
				} else {
					this.setImageResource(R.drawable.music_panel_small_begin);
				}
			} else if (playerStatus == PlayerStatus.Playing) {
				this.setVisibility(View.VISIBLE);
				if(extroImage){
					this.setImageResource(R.drawable.music_panel_stop_selector);
				} else {
					this.setImageResource(R.drawable.music_panel_small_stop);
				}
				
			} else if (playerStatus == PlayerStatus.Transitioning) {
				// Transitioning hides the button; Stop below shows it again with the begin image.
				this.setVisibility(View.INVISIBLE);
			} else if (playerStatus == PlayerStatus.Stop) {
				this.setVisibility(View.VISIBLE);
				if(extroImage){
					this.setImageResource(R.drawable.music_panel_begin_selector);
				} else {
					this.setImageResource(R.drawable.music_panel_small_begin);
				}
			}
			this.status = playerStatus;
		}
	}
	
	public PlayerStatus getStatus() {
		return this.status;
	}
	
	public void setIsExtroImage(boolean extro){
		this.extroImage = extro;
	}
	
	private boolean extroImage;
	private PlayerStatus status = PlayerStatus.Pause;
	
}
