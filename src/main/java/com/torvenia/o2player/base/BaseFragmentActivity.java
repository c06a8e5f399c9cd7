/*
 * Base for fragment activities that require a selected output device and play slide animations.
 * onCreate enters immersive mode, turns off the action bar's up arrow and starts LifecycleManager
 * with an empty listener list if it has not started. Each onStart opens device search when no
 * device is selected, and from then until onStop a local SelectDevice broadcast triggers the same
 * check. startActivity, fragment launches and finish each play a left or right push transition
 * when animationEnabled is true.
 */
package com.torvenia.o2player.base;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.SearchDeviceActivty;
import com.torvenia.o2player.manager.DeviceManager;
import com.valdanor.common.Logger;
import com.valdanor.common.file.DeviceUtil;
import com.valdanor.lifecycle.LifecycleManager;

import java.util.ArrayList;

/**
 * Base fragment activity to inherit.
 */
public abstract class BaseFragmentActivity extends FragmentActivity {
	
	/**
	 * A new receiver is created on every onStart and unregistered in onStop; the field holds only
	 * the latest one.
	 */
	private BroadcastReceiver receiver;
	private boolean animationEnabled = true;
	private boolean suppressTransition = false;
	private boolean transitionOnResult = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DeviceUtil.enterImmersiveMode(this);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(false);
		}
		// The started flag means only the first base activity created performs the lifecycle
		// start; later ones skip it.
		if (!LifecycleManager.getInstance().isStarted()) {
			ArrayList serviceListeners = new ArrayList<>();
			LifecycleManager.getInstance().start(this, serviceListeners);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Checked on each start, so returning to this screen with no device selected opens search
		// again.
		if (DeviceManager.getSelectedDevice() == null) {
			startSearchDevice();
		}
		registerDeviceReceiver(this);
	}

	@Override
	public void onStop() {
		try {
			// Errors here are only printed, so super.onStop still runs.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onStop();
	}

	private void registerDeviceReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.torvenia.o2player.SelectDevice");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, android.content.Intent intent) {
				// The device is read again when the broadcast arrives; if one is selected by then,
				// nothing opens.
				if (DeviceManager.getSelectedDevice() == null) {
					startSearchDevice();
				}
			}
		};
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);

	}

	private void startSearchDevice() {
		SearchDeviceActivty.start(this);
	}


	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		// Launches for a result animate only when transitionOnResult is true.
		if (transitionOnResult) {
			playEnterTransition();
		}
	}

	@Override
	public void startActivity(Intent intent) {
		Logger.verbose("UI.BaseFragmentActivity", getClass().getSimpleName() + ".startActivity()");
		super.startActivity(intent);
		playEnterTransition();
	}
	

	/**
	 * Launches through the fragment-aware super call, so requestCode is kept and the fragment gets its result.
	 */
	@Override
	public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
		super.startActivityFromFragment(fragment, intent, requestCode);
		playEnterTransition();
		
	}

	@Override
	public void finish() {
		super.finish();
		// overridePendingTransition takes effect only when called right after finish or
		// startActivity, so it follows the super call.
		playExitTransition();
	}

	private void playExitTransition() {
		if (animationEnabled && !suppressTransition) {
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		}
		// Cleared after every attempt, so a suppression would cover a single transition only.
		suppressTransition = false;
	}

	private void playEnterTransition() {
		if (animationEnabled) {
			if (!suppressTransition) {
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		}
		suppressTransition = false;
	}

	/**
	 * False disables both enter and exit pushes for later launches and finishes.
	 */
	public void setAnimationEnabled(boolean animationEnabled) {
		this.animationEnabled = animationEnabled;
	}
}
