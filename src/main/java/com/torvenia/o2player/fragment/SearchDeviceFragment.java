/*
 * Shows a searching screen until a device is chosen, then moves the app to the media view. Wi-Fi
 * state drives the screen. A connectivity receiver registered in onCreateView and removed in
 * onDestroy, plus a check on every resume, both go through onConnectivityChanged to
 * updateWifiState, which toggles the spinner, text and no-Wi-Fi icon. Device choice arrives as a
 * local SelectDevice broadcast, handled by a receiver that lives from onResume to onPause, or as a
 * selected device found in DeviceManager on resume. Both lead to goMediaFragment, which places
 * LeftChannelFragment in the menu frame, hides this fragment and opens the album of the "moco"
 * service.
 */
package com.torvenia.o2player.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvenia.o2player.O2PlayerApplication;
import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.FragmentChangeActivity;
import com.torvenia.o2player.activity.WebViewActivity;
import com.torvenia.o2player.brand.BrandHolder;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.manager.Events;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.MetadataFactory;
import com.torvenia.o2player.model.MetadataRequest;
import com.torvenia.o2player.widget.O2FontTextView;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;
import com.valdanor.common.TaskHelper;

import org.greenrobot.eventbus.EventBus;

public class SearchDeviceFragment extends Fragment {

    private static final String TAG = "SearchDeviceFragment";

    /**
     * Id from the last accepted SelectDevice broadcast. A broadcast carrying the same id again is
     * dropped, and the field survives resumes, so an id already handled never moves the screen a
     * second time.
     */
    private String deviceId;

    private View rootView;

    /**
     * Each construction overwrites this static reference with the newest fragment.
     */
    private static SearchDeviceFragment instance;

    /**
     * Device seen as selected at the last resume that navigated. It starts null, so the first
     * resume that finds any selected device navigates.
     */
    private Device device;

    private BroadcastReceiver deviceSelectReceiver;

    /**
     * Set to System.currentTimeMillis() as the last step of each onResume.
     */
    public long resumeTimeMillis;

    private View progressBar;

    private O2FontTextView searchingText;

    private O2FontTextView warnText;

    private O2FontTextView webText;

    private BroadcastReceiver connectivityReceiver;

    public SearchDeviceFragment() {
        super();
        // onResume/onPause/onDestroy are paired with register and unregister steps below.
        setRetainInstance(true);
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.searching, container, false);
        searchingText = (O2FontTextView) rootView.findViewById(R.id.txtview_searching);
        progressBar = rootView.findViewById(R.id.pb);
        warnText = (O2FontTextView) rootView.findViewById(R.id.txtview_searching_warn);
        // The warning text comes from the current brand, not from a string resource.
        warnText.setText(BrandHolder.getBrand().searchingWarnText);
        webText = (O2FontTextView) rootView.findViewById(R.id.txtview_searching_web);
        webText.setText("www.torvenia.com");
        webText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the site in the in-app WebViewActivity, passing the address as the "url"
                // extra.
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra("url", "http://www.torvenia.com");
                startActivity(intent);
            }
        });
        // 注册网络连接的广播
        registerConnectivityReceiver();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.verbose(TAG, "onResume.");
        // The device receiver is registered in onResume() and unregistered in onPause(). Each resume
        // creates a new receiver object, so onPause() must always run before the next onResume().
        registerDeviceSelectReceiver();
        // Refreshes the Wi-Fi display on every resume instead of waiting for the next connectivity
        // broadcast.
        onConnectivityChanged((Context) getActivity());
        // Example: on the first resume with device D selected, device is null, so D differs, the
        // screen moves on and device becomes D. A later resume with D still selected does nothing.
        if (DeviceManager.getSelectedDevice() != null && !DeviceManager.getSelectedDevice().equals(device)) {
            goMediaFragment();
            device = DeviceManager.getSelectedDevice();
        }
        resumeTimeMillis = System.currentTimeMillis();
    }

    @Override
    public void onPause() {
        Logger.verbose(TAG, "onPause.");
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deviceSelectReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver was registered on the activity, so it is removed from the same activity.
        getActivity().unregisterReceiver(connectivityReceiver);
        // Hands the destroyed fragment to the application's ref watcher so it is tracked after
        // destruction.
        O2PlayerApplication.getInstance().getRefWatcher().watch(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * True shows the brand's searching text with the spinner and no icon. False hides the spinner
     * and shows the not-connected string with the no-Wi-Fi drawable to the left of the text. It
     * returns early when detached, because getString and getResources need an activity.
     */
    private void updateWifiState(Boolean state) {

    	Logger.verbose(TAG, "onWiFiEvent");
		if (getActivity() == null) {
			Logger.warn(TAG, "activity is null");
			return;
		}
		
		String searchText = null;
    	if (state) {
			Logger.verbose(TAG, "WiFi is connected");
    		searchText = BrandHolder.getBrand().searchingText;
    		progressBar.setVisibility(View.VISIBLE);
            // Clears any no-Wi-Fi icon left over from a disconnected state.
            searchingText.setCompoundDrawables(null, null, null, null);
    	} else {
			Logger.verbose(TAG, "WiFi is disconnected");
    		searchText = getString(R.string.warn_wifi_not_connected);
    		progressBar.setVisibility(View.GONE);
            Drawable drawable = getActivity().getResources().getDrawable(R.drawable.no_wifi);
            //必须设置图片大小，否则不显示
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            searchingText.setCompoundDrawables(drawable, null, null, null);
    	}
    	searchingText.setText(searchText);
    }

    /**
     * Builds a new receiver on each call and stores it where onPause can unregister it. Only local
     * broadcasts with the SelectDevice action reach it.
     */
    private void registerDeviceSelectReceiver() {

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.torvenia.o2player.SelectDevice");

        deviceSelectReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                Bundle data = intent.getExtras();
                // Every SelectDevice broadcast is expected to carry extras.
                Assertions.assertNotNull(data);

                if (deviceId != null && deviceId.equals(data.getString("deviceId"))) {
                    Logger.warn(TAG, "dupliacte message, ignore it");
                    return;
                }

                // The id is stored before the empty check, so an empty id is remembered too, and a
                // second broadcast with the same empty id is logged as a duplicate.
                deviceId = data.getString("deviceId");
                if (TextUtils.isEmpty(deviceId)) {
                    Logger.warn(TAG, "mDeviceId is empty");
                    return;
                }

                // Notifies EventBus subscribers before the screen changes.
                EventBus.getDefault().post(new Events.IntEvent(1));
                // goMediaFragment reads the chosen device from DeviceManager, not from the id in
                // the broadcast.
                goMediaFragment();
            }
        };

        manager.registerReceiver(deviceSelectReceiver, filter);
    }

    /**
     * Synchronized because it can run from both onResume() and the receiver callback.
     */
    private synchronized void goMediaFragment() {

    	Logger.verbose(TAG, "goMediaFragment called.");
        // Logs and returns without any transaction when the host is not a FragmentChangeActivity
        // or when nothing is selected.
        FragmentActivity activity = getActivity();
        Assertions.assertNotNull(activity);
        if ( !(activity instanceof FragmentChangeActivity) ) {
            Logger.warn(TAG, "current activity isn't FragmentChangeActivity");
            return;
        }
        
        FragmentChangeActivity changeActivity = (FragmentChangeActivity)activity;

        Device selectedDevice = DeviceManager.getSelectedDevice();
        if (selectedDevice == null) {
            Logger.warn(TAG, "device selected is null");
            return;
        }
        // The album request is built from the selected device's "moco" service.
        MetadataRequest request = MetadataFactory.create(selectedDevice.getService("moco"));

        // 在菜单区域显示LeftChannelFragment，并移除当前页面
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, new LeftChannelFragment(), "LeftChannelFragment").commit();
        // This fragment is hidden in a separate transaction after the menu fragment is placed.
        getActivity().getSupportFragmentManager().beginTransaction()
        	.hide(this)
        	.commitAllowingStateLoss();
        // Enables the side menu, then asks the activity to show the album built above.
        changeActivity.setMenuEnabled(true);
        Logger.verbose(TAG, "switch to moco album");
        changeActivity.switchAlbum(request);
    }

    /**
     * Registers on the activity rather than on LocalBroadcastManager, since connectivity changes
     * are system broadcasts. Each one reruns onConnectivityChanged with the receiver's context.
     */
    private void registerConnectivityReceiver() {
        Logger.verbose(TAG, "setupGlobalReceiver");

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onConnectivityChanged(context);
            }
        };
        getActivity().registerReceiver(connectivityReceiver, filter);
    }

    private void onConnectivityChanged(Context ctx) {
        // Reads the Wi-Fi NetworkInfo now, and a null result counts as disconnected.
        final NetworkInfo networkInfo = ((ConnectivityManager) ctx.getSystemService(
            Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // The UI update is handed to TaskHelper through the EmptyTask's onError callback, which
        // uses the value captured above.
        TaskHelper.execute(new TaskHelper.EmptyTask() {
            @Override
            public void onError(Exception e) {
                updateWifiState(networkInfo != null && networkInfo.isConnected());
            }
        });
    }

}
