/*
 * Plain Activity base that opens device search whenever no device is selected: once on each
 * onStart and again on each SelectDevice local broadcast received before onStop. The receiver is
 * rebuilt on every start and unregistered on stop, with any error only printed so super.onStop
 * still runs.
 */
package com.torvenia.o2player.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.torvenia.o2player.activity.SearchDeviceActivty;
import com.torvenia.o2player.manager.DeviceManager;

public class DeviceAwareActivity extends Activity {

	private BroadcastReceiver receiver;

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
				// The check runs at broadcast time, so a broadcast arriving after a device is
				// chosen opens nothing.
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
}
