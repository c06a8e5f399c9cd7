/*
 * Shows a splash screen whose title, subtitle and launcher image come from the current brand. It
 * then initializes ShareSDK through a TaskHelper task, opens FragmentChangeActivity and finishes
 * itself. The views are looked up and filled, and a new task is created and started, in onResume,
 * so each resume repeats all of this. onDestroy cancels only the task last stored in the field.
 */
package com.torvenia.o2player.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import cn.sharesdk.framework.ShareSDK;

import com.torvenia.o2player.R;
import com.torvenia.o2player.brand.BrandHolder;
import com.torvenia.o2player.base.DeviceAwareActivity;
import com.torvenia.o2player.widget.O2FontTextView;
import com.valdanor.common.TaskHelper;

public class SplashActivity extends DeviceAwareActivity {
	/**
	 * Holds the most recent task so onDestroy can cancel it; it stays null until the first
	 * onResume.
	 */
	TaskHelper.Task task;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
	}


	private O2FontTextView subtitleView;
	private O2FontTextView titleView;
	private ImageView launcherImage;
	@Override
	public void onResume() {
		super.onResume();
		subtitleView = (O2FontTextView)findViewById(R.id.tv_title_des_splash);
		titleView = (O2FontTextView)findViewById(R.id.tv_title_splash);
		launcherImage = (ImageView)findViewById(R.id.launcher_image);
		subtitleView.setText(BrandHolder.getBrand().splashSubtitle);
		titleView.setText(BrandHolder.getBrand().splashTitle);
		launcherImage.setImageResource(BrandHolder.getBrand().launcherImageId);
		task = new TaskHelper.Task() {

			@Override
			public void run2() {
                ShareSDK.initSDK(SplashActivity.this); //要启用SDK功能的组件
			}

			// TaskHelper calls onError on every completion (e is null when run2 succeeded), so
			// FragmentChangeActivity opens either way.
			@Override
			public void onError(Exception e) {
				Intent intent = new Intent(SplashActivity.this, FragmentChangeActivity.class);
				startActivity(intent);
				// Finishing removes the splash from the back stack, so Back from
				// FragmentChangeActivity does not return here.
				finish();
			}
		};
		TaskHelper.execute(task, 200L);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (task != null){
			task.cancel(true);
		}
	}
}
