/*
 * Shows a waiting screen while no playback device is selected, reflecting the current Wi-Fi state
 * and closing once a device selection arrives. setupViews, run from onCreate, inflates the layout,
 * fills the warning and hint text from DeviceStatusHolder and sets up a region-dependent web link.
 * It then shows the current Wi-Fi state and registers two receivers: a system connectivity
 * receiver that re-runs checkWifi, and a local-broadcast receiver that completes the selection.
 * Both receivers stay registered until onDestroy removes them. On a valid selection the activity
 * posts a DeviceSelectedEvent, returns RESULT_OK to the caller that used start, opens
 * FragmentChangeActivity and finishes.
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
import com.torvenia.o2player.status.DeviceStatusHolder;
import com.torvenia.o2player.status.OfflineDeviceStatus;
import com.torvenia.o2player.common.RegionChecker;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.manager.events.DeviceSelectedEvent;
import com.torvenia.o2player.widget.ExitHelper;
import com.torvenia.o2player.widget.O2FontTextView;
import com.valdanor.common.Logger;
import com.valdanor.common.Preconditions;

import org.greenrobot.eventbus.EventBus;

public class SearchDeviceActivity extends Activity {
    public final String tag = SearchDeviceActivity.class.getSimpleName();
    /**
     * Set in onResume and read in onPause to measure how long the screen stayed in the foreground.
     */
    public long lastResumedAt;
    private View progressBar;
    private O2FontTextView searchingText;
    private O2FontTextView warnText;
    private O2FontTextView webLink;
    private BroadcastReceiver wifiReceiver;
    private BroadcastReceiver deviceSelectReceiver;

    private void setupViews() {
        setContentView(R.layout.searching);
        // finish() only schedules closing, so the rest of setup still runs; the receivers
        // registered below are still released in onDestroy.
        if (DeviceManager.getSelectedDevice() != null) {
            finish();
        }
        searchingText = (O2FontTextView) findViewById(R.id.txtview_searching);
        progressBar = findViewById(R.id.pb);
        warnText = (O2FontTextView) findViewById(R.id.txtview_searching_warn);
        warnText.setText(DeviceStatusHolder.getInstance().searchingWarning);
        webLink = (O2FontTextView) findViewById(R.id.txtview_searching_web);


        // When the status holder is the offline variant, the web link is hidden and no click
        // handler is attached.
        if ((DeviceStatusHolder.getInstance() instanceof OfflineDeviceStatus)) {
            webLink.setVisibility(View.GONE);
        } else {
            webLink.setVisibility(View.VISIBLE);
            // The region decides both the link text and the URL string; both branches open
            // WebViewActivity with the URL in the "url" extra.
            if (RegionChecker.isInland()) {
                webLink.setText(this.getString(R.string.o2_office_inland));
                webLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tempUrl = SearchDeviceActivity.this.getString(R.string.o2_http_inland);
                        Intent intent = new Intent(SearchDeviceActivity.this, WebViewActivity.class);
                        intent.putExtra("url", tempUrl);
                        startActivity(intent);
                    }
                });
            } else {
                webLink.setText(this.getString(R.string.o2_office_oversea));
                webLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String tempUrl = SearchDeviceActivity.this.getString(R.string.o2_http_oversea);
                        Intent intent = new Intent(SearchDeviceActivity.this, WebViewActivity.class);
                        intent.putExtra("url", tempUrl);
                        startActivity(intent);
                    }
                });
            }
        }

        // Shows the Wi-Fi state once right away, because the receiver registered next only reacts
        // to later connectivity changes.
        checkWifi(this);
        registerWifiReceiver();
        registerDeviceSelectReceiver();
    }

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, SearchDeviceActivity.class);
        // The caller receives request code 7 in onActivityResult, with RESULT_OK when the
        // selection receiver completes.
        activity.startActivityForResult(intent, 7);
    }

    private void checkWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A missing NetworkInfo for Wi-Fi counts as disconnected.
        Boolean isWifiConnected = wifiInfo != null && wifiInfo.isConnected();
        onWifiStateChanged(isWifiConnected);
    }

    private void onWifiStateChanged(Boolean isWifiConnected) {
        Logger.debug(tag, "onWiFiEvent");
        String displayText;
        if (isWifiConnected) {
            Logger.debug(tag, "WiFi is connected");
            displayText = DeviceStatusHolder.getInstance().searchingHint;
            progressBar.setVisibility(View.VISIBLE);
            // Removes the no-Wi-Fi icon that the disconnected branch may have set earlier.
            searchingText.setCompoundDrawables(null, null, null, null);
        } else {
            Logger.debug(tag, "WiFi is disconnected");
            displayText = getString(R.string.warn_wifi_not_connected);
            progressBar.setVisibility(View.GONE);
            Drawable drawable = getResources().getDrawable(R.drawable.no_wifi);
            // setCompoundDrawables draws the drawable at its current bounds, so they are set to
            // the drawable's minimum size first; without this the icon would not appear.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            searchingText.setCompoundDrawables(drawable, null, null, null);
        }

        searchingText.setText(displayText);
    }

    private void registerWifiReceiver() {
        Logger.debug(tag, "setupGlobalReceiver");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // CONNECTIVITY_ACTION fires for changes on any network, so the Wi-Fi state is
                // queried again rather than read from the intent.
                checkWifi(context);
            }
        };
        registerReceiver(wifiReceiver, intentFilter);
    }

    private void registerDeviceSelectReceiver() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction("com.torvenia.o2player.SelectDevice");
        deviceSelectReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                // A selection broadcast must carry extras; the device id is read from the
                // "deviceId" key.
                Preconditions.checkNotNull(bundle);
                String mDeviceId = bundle.getString("deviceId");
                if (TextUtils.isEmpty(mDeviceId)) {
                    Logger.warn(tag, "mDeviceId is empty");
                    return;
                }
                // The broadcast only signals the change, and the selected device must already be
                // recorded in DeviceManager before the screen closes.
                if (DeviceManager.getSelectedDevice() == null) {
                    Logger.warn(tag, "device selected is null");
                    return;
                }
                EventBus.getDefault().post(new DeviceSelectedEvent(1));
                Intent intentR = new Intent();
                // The result is set before finish() so that the caller started through start
                // receives RESULT_OK.
                SearchDeviceActivity.this.setResult(Activity.RESULT_OK, intentR);
                FragmentChangeActivity.start(SearchDeviceActivity.this);
                SearchDeviceActivity.this.finish();
            }
        };
        localBroadcastManager.registerReceiver(deviceSelectReceiver, localIntentFilter);
    }

    @Override
    public void onBackPressed() {
        ExitHelper.confirmExit(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupViews();
    }


    @Override
    protected void onDestroy() {
        // Unregisters both receivers registered in setupViews so that neither outlives the
        // activity.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(deviceSelectReceiver);
        unregisterReceiver(wifiReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Report searches that took longer than five seconds
        if (System.currentTimeMillis() - lastResumedAt > 5000L) {
            // For example, resuming at 1000 ms and pausing at 7000 ms gives 6000, which is more
            // than 5000, so the event is sent once for that pause.
            com.valdanor.analytics.EventTracker.getInstance().onEvent(this, "SEARCH_DEVICE_OVER_FIVE_SECOND");
        }
    }

    @Override
    protected void onResume() {
        Logger.debug(tag, "onResume.");
        super.onResume();
        lastResumedAt = System.currentTimeMillis();
        // Closes the screen if a device was selected while it was in the background, for example
        // after returning from WebViewActivity.
        if (DeviceManager.getSelectedDevice() != null) {
            finish();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP) {
        }
        return super.onTouchEvent(event);
    }
}
