/*
 * Shows the music services for the selected device in a list and opens a detail screen when a
 * service is tapped. On each resume, if the list is still empty, it shows a loading dialog and
 * fetches services through one of two ServicesFetcher calls chosen by device type.
 * ServiceListCallback fills the adapter on success or shows a tappable retry message on failure.
 * Services whose provider is "wangyi" or "qq" are held back in extraServices and are only added
 * after the title is tapped ten times within two seconds.
 */
package com.torvenia.o2player.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.torvenia.o2player.O2PlayerApplication;
import com.torvenia.o2player.R;
import com.torvenia.o2player.adapter.ServiceAdapter;
import com.torvenia.o2player.base.DeviceAwareActivity;
import com.torvenia.o2player.base.SimpleCallback;
import com.torvenia.o2player.common.ToastUtils;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.providers.MusicServiceInfo;
import com.torvenia.o2player.providers.ServicesBean;
import com.torvenia.o2player.providers.ServicesListBean;
import com.torvenia.o2player.widget.O2FontTextView;
import com.torvenia.o2player.widget.WindowLayoutDialog;
import com.torvenia.o2player.woker.cloud.request.ServicesFetcher;
import com.valdanor.common.Assertions;
import com.squareup.leakcanary.RefWatcher;

import java.util.ArrayList;
import java.util.List;

public class EditServiceActivity extends DeviceAwareActivity implements View.OnClickListener {

    private static final String TAG = EditServiceActivity.class.getSimpleName();
    /**
     * Static, so it applies to every instance in the process. When true the unlock also reveals
     * "wangyi" services; otherwise only the other held-back ones appear.
     */
    public static boolean enableTestMusic = false;

    private WindowLayoutDialog loadingDialog;

    private ServiceAdapter serviceAdapter;
    /**
     * Uptime of the last ten title taps, oldest first. It starts as zeros, so once uptime is past
     * two seconds the unlock test cannot pass until ten taps have been recorded.
     */
    private long[] clickTimestamps = new long[10];
    /**
     * Set once the hidden services have been added, so later taps never add them a second time.
     */
    private boolean unlocked = false;
    /**
     * Filled by moveExcludedServices on each successful fetch and read when the title unlock
     * fires.
     */
    private List<MusicServiceInfo> extraServices = new ArrayList<>();
    private O2FontTextView requestFailView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_service);
        O2FontTextView titleView = (O2FontTextView) this.findViewById(R.id.edit_service_title);
        titleView.setText(R.string.config_music_service);
        titleView.setOnClickListener(this);

        requestFailView = (O2FontTextView) findViewById(R.id.tv_requestFail);
        requestFailView.setVisibility(View.GONE);

        serviceAdapter = new ServiceAdapter(this);
        ListView listView = (ListView) this.findViewById(R.id.listview_service);
        listView.setAdapter(serviceAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(EditServiceActivity.this, ServiceDetailActivity.class);
                intent.putExtra("Service", (Parcelable) serviceAdapter.getItem(position));
                EditServiceActivity.this.startActivity(intent);
            }
        });

        loadingDialog = new WindowLayoutDialog(this, false);

        findViewById(R.id.imgview_left).setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so after the list has been filled, coming back from the detail
        // screen refreshes the statuses instead of fetching again.
        startSearchDevice();
    }

    private void startSearchDevice() {
        // With no selected device nothing is fetched and no dialog is shown.
        Device selectedDevice = DeviceManager.getSelectedDevice();
        if (selectedDevice != null) {
            // An empty adapter means no fetch has yet produced rows, so the fetch runs again;
            // otherwise only the statuses are refreshed.
            if (serviceAdapter.getCount() == 0) {
                loadingDialog.showSafely();
                // The flag passed to the callback marks this first path. Its result is also merged
                // with local services and filtered by device.
                if (Device.isMp01(selectedDevice)) {
                    ServicesFetcher.fetchMediaServices(this, new ServiceListCallback(true));
                } else {
                    ServicesFetcher.fetchUsServices(this, new ServiceListCallback(false));
                }
            } else {
                refreshList();
            }
        }
    }

    /**
     * Appends every service whose provider is "wangyi" or "qq" (case ignored) to excludedServices,
     * then removes those services from services.
     */
    private void moveExcludedServices(List<MusicServiceInfo> services, List<MusicServiceInfo> excludedServices) {
        Assertions.assertNotNull(services);

        for (MusicServiceInfo service : services) {
            if (service.getProvider().equalsIgnoreCase("wangyi") || service.getProvider().equalsIgnoreCase("qq")) {
                excludedServices.add(service);
            }
        }

        // Removal is done in a second loop because removing from a list while a for-each loop
        // walks it throws ConcurrentModificationException. List.remove drops the first equal
        // entry, and entries not present leave the list unchanged.
        for (MusicServiceInfo removed : excludedServices) {
            services.remove(removed);
        }
    }

    private void refreshList() {
        serviceAdapter.updateMusicServiceStatus();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgview_left:
                finish();
                break;
            case R.id.edit_service_title:
                // ten taps on the title within two seconds reveal the hidden services
                if (!unlocked) {
                    // Shifts the window left by one and stores this tap's time at the end,
                    // dropping the oldest tap.
                    System.arraycopy(clickTimestamps, 1, clickTimestamps, 0, clickTimestamps.length - 1);
                    clickTimestamps[clickTimestamps.length - 1] = SystemClock.uptimeMillis();
                    // The oldest of the ten stored taps must fall within the last 2000 ms.
                    // Example: taps at uptimes 5000, 5200, … 6800; at the tenth tap, now is 6800,
                    // 6800 - 2000 = 4800, and 5000 >= 4800 unlocks.
                    if (clickTimestamps[0] >= (SystemClock.uptimeMillis() - 2000)) {
                        if (extraServices != null) {
                            for (int i = 0; i < extraServices.size(); i++) {
                                MusicServiceInfo service = extraServices.get(i);
                                // Held-back "qq" services are always added; "wangyi" ones are
                                // added only when enableTestMusic is set.
                                if (enableTestMusic || !service.getProvider().equalsIgnoreCase("wangyi")) {
                                    serviceAdapter.add(service);
                                }
                            }
                            serviceAdapter.updateMusicServiceStatus();
                        }
                        unlocked = true;
                        Assertions.assertNotNull(this);
                        Toast.makeText(this, getString(R.string.enable_test_music), Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }


    /**
     * Receives the fetch result. fromLocal is true only for the first fetch path.
     */
    class ServiceListCallback extends SimpleCallback<ServicesListBean, Exception> {

        private boolean fromLocal;

        public ServiceListCallback(boolean fromLocal) {
            this.fromLocal = fromLocal;
        }

        @Override
        public void handleInput(ServicesListBean servicesListBean) {
            super.handleInput(servicesListBean);
            requestFailView.setVisibility(View.GONE);
            loadingDialog.dismissSafely();
            ArrayList<MusicServiceInfo> required = new ArrayList<MusicServiceInfo>();
            // Converts the server response into MusicServiceInfo entries collected in required.
            ServicesBean.addMusicServiceFromCould(servicesListBean, required);

            // For the first device type, local services are added and the list is then filtered
            // for the device before exclusion.
            if (fromLocal) {
                ServicesBean.addMusicServiceFromLocal(required);
                ServicesBean.controlServicesByDevice(required);
            }

            // Exclusion runs after the local merge, so held-back providers from either source end
            // up in extraServices.
            moveExcludedServices(required, extraServices);
            serviceAdapter.addAll(required);
            // Statuses are updated after addAll so the new rows are included.
            refreshList();
        }

        @Override
        public void handleResult(Exception e) {
            super.handleResult(e);
            loadingDialog.dismissSafely();

            requestFailView.setVisibility(View.VISIBLE);
            // Tapping the message reruns startSearchDevice, which fetches again only while a
            // device is selected and the adapter is still empty.
            requestFailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSearchDevice();
                }
            });

            ToastUtils.showMessage(O2PlayerApplication.getInstance().getString(R.string.request_failed));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed so it is not left on a destroyed window. RefWatcher then watches
        // this activity so LeakCanary can report it if it is never collected.
        loadingDialog.dismissSafely();
        RefWatcher refWatcher = O2PlayerApplication.getInstance().getRefWatcher();
        refWatcher.watch(this);
    }

    /**
     * Only starts this activity from the given context; nothing is registered.
     */
    public static void registerDeviceReceiver(Context context) {
        Intent intent = new Intent(context, EditServiceActivity.class);
        context.startActivity(intent);
    }
}
