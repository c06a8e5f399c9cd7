/*
 * Shows a searching screen while no device is selected and closes itself once one is. On creation
 * it binds the brand texts and an optional web link that opens WebViewActivity. It then registers
 * two receivers: a system connectivity receiver that redraws the Wi-Fi status line on each change,
 * and a local receiver for the select-device action. When that local broadcast carries a non-empty
 * deviceId and DeviceManager already reports a selected device, the activity posts an event, sets
 * RESULT_OK, starts FragmentChangeActivity and finishes. Both receivers are created during
 * onCreate and removed in onDestroy, so they last for the activity's whole lifetime.
 */
package com.torvenia.o2player.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.torvenia.o2player.R;
import com.torvenia.o2player.brand.BlankBrand;
import com.torvenia.o2player.brand.BrandHolder;
import com.torvenia.o2player.common.AppUtils;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.manager.Events;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.widget.O2FontTextView;
import com.torvenia.o2player.widget.PlaylistDialogs;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;

import org.greenrobot.eventbus.EventBus;

public class SearchDeviceActivty extends Activity {
	public final String TAG = SearchDeviceActivty.class.getSimpleName();
	private O2FontTextView wifiStatusText;
	private View progressBar;
	private O2FontTextView warnText;
	private O2FontTextView webLinkText;
	private BroadcastReceiver wifiReceiver;
	private BroadcastReceiver deviceReceiver;
	/**
	 * Wall-clock time in milliseconds of the latest onResume; onPause measures the time since then
	 * against 5000 ms.
	 */
	public long resumeTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

	@Override
	protected void onResume() {
		Logger.verbose(TAG, "onResume.");
		super.onResume();
		resumeTime = System.currentTimeMillis();
		// A device may have been chosen while this screen was hidden, so each resume checks again
		// and closes the search screen at once if one is selected.
		final Device selected = DeviceManager.getSelectedDevice();
		if (selected != null) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (System.currentTimeMillis() - resumeTime > 5000) {

		}
	}

	@Override
	protected void onDestroy() {
		// Both receivers were registered in initViews during onCreate, so each unregister here has
		// a matching registration. The local one goes through LocalBroadcastManager because that
		// is where it was registered.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceReceiver);
		unregisterReceiver(wifiReceiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back does not simply close the search screen; the exit dialog takes over instead.
		PlaylistDialogs.showExitDialog(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP) {

		}

		return ret;
	}

	private void initViews() {
		setContentView(R.layout.searching);
		// finish() does not end this method, so the views are still bound and both receivers still
		// registered even when a device is already selected. This keeps the unregister calls in
		// onDestroy matched.
		if (DeviceManager.getSelectedDevice() != null) {
			finish();
		}
		wifiStatusText = (O2FontTextView) findViewById(R.id.txtview_searching);
		progressBar = findViewById(R.id.pb);
		warnText = (O2FontTextView) findViewById(R.id.txtview_searching_warn);
		warnText.setText(BrandHolder.getBrand().searchingWarnText);
		webLinkText = (O2FontTextView) findViewById(R.id.txtview_searching_web);
		// The blank brand gets no web link; every other brand gets a link whose text and target
		// URL depend on AppUtils.isInland().
		if (BrandHolder.getBrand() instanceof BlankBrand) {
			webLinkText.setVisibility(View.GONE);
		} else {
			webLinkText.setVisibility(View.VISIBLE);
			if (AppUtils.isInland()) {
				webLinkText.setText(getString(R.string.o2_office_inland));
				webLinkText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String url = getString(R.string.o2_http_inland);
						Intent intent = new Intent(SearchDeviceActivty.this,
								WebViewActivity.class);
						intent.putExtra("url", url);
						startActivity(intent);
					}
				});
			} else {
				webLinkText.setText(getString(R.string.o2_office_oversea));
				webLinkText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String url = getString(R.string.o2_http_oversea);
						Intent intent = new Intent(SearchDeviceActivty.this,
								WebViewActivity.class);
						intent.putExtra("url", url);
						startActivity(intent);
					}
				});
			}

		}
		// The current Wi-Fi state is drawn here, before the connectivity receiver is registered.
		checkWifiConnection(this);
		registerWifiReceiver();
		registerDeviceReceiver();
	}

	private void registerWifiReceiver() {
		Logger.verbose(TAG, "setupGlobalReceiver");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		wifiReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				checkWifiConnection(context);
			}
		};
		registerReceiver(wifiReceiver, intentFilter);
	}

	private void checkWifiConnection(Context context) {
		// getNetworkInfo can return null when there is no Wi-Fi network info; that case is treated
		// as disconnected, the same as a Wi-Fi network that is known but not connected.
		final NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		onWifiStateChanged(info != null && info.isConnected());
	}

	private void onWifiStateChanged(Boolean wifiIsConnected) {
		Logger.verbose(TAG, "onWiFiEvent");
		String wifiStatus;
		if (wifiIsConnected) {
			Logger.verbose(TAG, "WiFi is connected");
			wifiStatus = BrandHolder.getBrand().searchingText;
			progressBar.setVisibility(View.VISIBLE);
			wifiStatusText.setCompoundDrawables(null, null, null, null);
		} else {
			Logger.verbose(TAG, "WiFi is disconnected");
			wifiStatus = getString(R.string.warn_wifi_not_connected);
			progressBar.setVisibility(View.GONE);
			Drawable drawable = getResources().getDrawable(R.drawable.no_wifi);
			// setCompoundDrawables draws a drawable using its own bounds, so the bounds are first
			// set to its minimum size; without them the icon would have zero size.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			wifiStatusText.setCompoundDrawables(drawable, null, null, null);
		}
		wifiStatusText.setText(wifiStatus);
	}

	private void registerDeviceReceiver() {
		LocalBroadcastManager broadcastManager = LocalBroadcastManager
				.getInstance(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction("com.torvenia.o2player.SelectDevice");
		// This receiver does not select anything itself. It only acts once DeviceManager already
		// holds a selected device, and it logs a warning instead when the deviceId extra is empty
		// or no device is selected.
		deviceReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle bundle = intent.getExtras();
				Assertions.assertNotNull(bundle);
				if (TextUtils.isEmpty(bundle
						.getString("deviceId"))) {
					Logger.warn(TAG, "mDeviceId is empty");
				} else {
					final Device selected = DeviceManager.getSelectedDevice();
					if (selected == null) {
						Logger.warn(TAG, "device selected is null");
					} else {
						EventBus.getDefault().post(new Events.IntEvent(1));
						Intent data = new Intent();
						// The result is set before finish() so that the activity that opened this
						// screen for result receives RESULT_OK with an empty Intent.
						SearchDeviceActivty.this.setResult(RESULT_OK, data);
						FragmentChangeActivity.start(SearchDeviceActivty.this);
						finish();
					}
				}

			}
		};
		broadcastManager.registerReceiver(deviceReceiver, intentFilter);
	}

	/**
	 * Opened for result with request code 7.
	 */
	public static void start(Activity from) {
		Intent intent = new Intent(from, SearchDeviceActivty.class);
		from.startActivityForResult(intent, 7);
	}
}
