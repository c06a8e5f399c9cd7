package com.torvenia.o2player.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.SearchDeviceActivty;
import com.torvenia.o2player.common.ToastUtils;
import com.torvenia.o2player.manager.DeviceManager;

/**
 * 
 * Manage sliding menu, show sliding menu whenever the user wants to see it
 * 
 */
public class BaseSlidingActivity extends com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity {

	private SlidingMenu slidingMenu;
	private BroadcastReceiver receiver;

	/**
	 * Getter for left menu
	 */
	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	/**
	 * Set up the sliding menu
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupSlidingMenu();
	}

	/**
	 * Set up sliding screen behaviour
	 */
	private void setupSlidingMenu() {
		// The superclass supplies the menu instance; the settings below apply to it.
		slidingMenu = super.getSlidingMenu();
		slidingMenu.setFadeDegree(0.35f);
		slidingMenu.setTouchModeAbove(1);
		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);
		slidingMenu.setBackgroundResource(R.drawable.left_bg);
		// The string match only picks the WVGA offset for exactly "800*480"; every other size uses
		// the xhd offset.
		if (ToastUtils.getScreenSize(this).equals("800*480")) {
			 slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset_WVGA);
		} else {
			 slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset_xhd);
		}
		
	}

	/**
	 * Handle the home button; other items go to the superclass
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home is consumed here, and toggle() is called without passing the item to the superclass.
			toggle();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (DeviceManager.getSelectedDevice() == null) {
			startSearchDevice();
		}
		registerDeviceReceiver(this);
	}

	@Override
	public void onStop() {
		try {
			// An exception here is logged so super.onStop() still runs.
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
	protected void onPause() {
		super.onPause();
	}

}
