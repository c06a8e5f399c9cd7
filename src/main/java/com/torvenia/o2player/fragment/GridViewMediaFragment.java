/*
 * Shows a grid of root media items for the selected device, with pull-to-refresh, a tappable retry
 * text, and item clicks that start playback and open the music panel. onResume picks the path:
 * loadForDevice either resolves a "slave" device first, or sets mediaInfo.provider and calls
 * loadMediasAsync. loadMedias answers from the cache or from SonosBrowser.loadRoot, and both
 * report through mediaCallback. On success it calls showMedias; on failure it shows an error text
 * or a toast, depending on the shared refreshing flag. showMedias fills the adapter, caches the
 * batch for three hours and may show a one-time notice popup, while a receiver registered in
 * onCreate plays the first grid item when the "play_default_radio" broadcast arrives.
 */
package com.torvenia.o2player.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.iainconnor.objectcache.CacheManager;
import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.FragmentChangeActivity;
import com.torvenia.o2player.activity.MusicPanelActivity;
import com.torvenia.o2player.adapter.MediaGridAdapter;
import com.torvenia.o2player.base.Callback;
import com.torvenia.o2player.base.SimpleCallback;
import com.torvenia.o2player.exception.DeviceException;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.manager.SettingsManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.MetadataRequest;
import com.torvenia.o2player.widget.O2FontTextView;
import com.torvenia.o2player.widget.ViewVisibility;
import com.torvenia.o2player.widget.WindowLayoutDialog;
import com.torvenia.o2player.woker.cloud.sonos.SonosBrowser;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;
import com.valdanor.common.TaskHelper;

import java.util.ArrayList;
import java.util.List;

public class GridViewMediaFragment extends MediaFragment {
    private PullToRefreshGridView mediaGrid;
    private MediaGridAdapter mediaAdapter;

    private O2FontTextView errorText;
    private ImageView searchButton;
    private String tag = "GridViewMediaFragment";
    /**
     * Uptime in milliseconds of the last accepted grid click; it starts at 0, so the first click
     * always passes the one-second check.
     */
    private long lastClickTime;
    /**
     * Set by a pull-to-refresh and cleared only by a non-empty showMedias. While true, loadMedias
     * skips the cache and a failure shows a toast instead of replacing the grid.
     */
    private boolean refreshing = false;
    /**
     * Stays non-null once the notice popup has been built, so showMedias builds it at most once
     * per fragment instance.
     */
    private PopupWindow popupWindow;
    private PlayDefaultReceiver receiver;

    /**
     * handleInput receives the loaded list on success; handleResult runs on failure.
     */
    private Callback<List<MediaMetadata>, Object> mediaCallback = new SimpleCallback() {

        @Override
        public void handleInput(Object input) {
            loadingDialog.dismiss();
            mediaGrid.onRefreshComplete();
            showMedias((List<MediaMetadata>) input);
            ViewVisibility.hide(errorText);
            ViewVisibility.show(mediaGrid);
        }

        @Override
        public void handleResult(Object input) {
            loadingDialog.dismiss();
            mediaGrid.onRefreshComplete();
            // refreshing is not cleared on this failure path, so it stays true until a later
            // non-empty showMedias.
            if (!refreshing) {
                errorText.setText(GridViewMediaFragment.this.getString(R.string.fetch_message_failed));
                errorText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewVisibility.hide(errorText);
                        // Retries the same first batch as the initial load: offset 0, 20 items.
                        loadMediasAsync(mediaInfo, 0, 20);
                    }
                });
                ViewVisibility.hide(mediaGrid);
                errorText.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(
                        getActivity(),
                        R.string.request_failed,
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public String getMediaId() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The album is restored from the "mAlbum" key; later code reads mediaInfo.name and
        // mediaInfo.provider.
        if (savedInstanceState != null) {
            mediaInfo = savedInstanceState.getParcelable("mAlbum");
        }
        // An existing list is kept when the view is recreated, so the adapter starts with the
        // items shown last.
        if (mediaList == null) {
            mediaList = new ArrayList<>();
        }

        activity = getActivity();

        rootView = inflater.inflate(R.layout.album_in_grid, container, false);
        backButton = (ImageView) rootView.findViewById(R.id.ib_left);
        // Only the icon depends on isSubAlbum; the click below opens the left menu either way.
        int backButtonResId = isSubAlbum() ? R.drawable.new_main_left_selector : R.drawable.main_titlebar_left_selector;
        backButton.setImageResource(backButtonResId);
        searchButton = (ImageView) rootView.findViewById(R.id.iv_search);
        ViewVisibility.hide(searchButton);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openLeftMenu();
            }
        });

        titleView = (O2FontTextView) rootView.findViewById(R.id.id_frag_title);
        // mediaInfo must be non-null here, either set before the view is created or restored from
        // the saved state above.
        titleView.setText(mediaInfo.name);

        errorText = (O2FontTextView) rootView.findViewById(R.id.tv_requestFail);

        mediaAdapter = new MediaGridAdapter(getActivity(), mediaList);

        mediaGrid = (PullToRefreshGridView) rootView.findViewById(R.id.gv_content);
        mediaGrid.setAdapter(mediaAdapter);
        // Only pulling down from the top refreshes; there is no load-more from the end of the
        // grid.
        mediaGrid.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mediaGrid.setOnPullEventListener(new PullToRefreshBase.OnPullEventListener<GridView>() {
            @Override
            public void onPullEvent(PullToRefreshBase<GridView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
                // The listener fires on every pull state change; only REFRESHING, reached after
                // the user releases past the threshold, starts a load.
                if (state != PullToRefreshBase.State.REFRESHING) {
                    return;
                }

                refreshing = true;
                loadingDialog.showSafely();
                // Called directly with refreshing already true, so the cache is bypassed; the
                // result comes back through mediaCallback and the return value is not used.
                loadMedias(mediaInfo, 0, 20);
            }
        });


        mediaGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.debug(tag, "lastClickTime:" + lastClickTime);
                Assertions.assertTrue(position >= 0);
                // Ignore clicks that come within one second of the previous one
                if (lastClickTime > (SystemClock.uptimeMillis() - 1000)) {
                    // Example: with the last accepted click at 4,500 ms, a click at 5,200 ms is
                    // rejected (4,500 > 4,200). lastClickTime is not updated on rejection, so a
                    // click at 5,600 ms is accepted.
                    Toast.makeText(
                            getActivity(),
                            R.string.multi_clikced,
                            Toast.LENGTH_SHORT).show();
                } else {
                    lastClickTime = SystemClock.uptimeMillis();
                    Logger.debug(tag, "current lastClickTime:" + lastClickTime);
                    currentMedia = ((MediaMetadata) parent.getItemAtPosition(position));
                    Assertions.assertNotNull(currentMedia);
                    // Playback is requested and the panel is launched in the same click, without
                    // waiting for playback to start.
                    playHelper.playWithDialog(currentMedia, getActivity(), loadingDialog, 1);

                    MusicPanelActivity.launch(getActivity(), currentMedia);
                }
            }
        });

        // Created last; the listeners above only use it after the view exists, and onResume runs
        // after onCreateView.
        loadingDialog = new WindowLayoutDialog(getActivity(), true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no selected device nothing is loaded and no dialog is shown.
        final Device device = DeviceManager.getSelectedDevice();
        if (device != null) {
            Assertions.assertNotNull(rootView);
            if (device.versionFetched) {
                loadForDevice(device);
            } else {
                // The device version is not known yet, so the check is repeated after 2 seconds.
                loadWithDelay(device, 2000);
            }
        }

    }

    /**
     * Shows the dialog, then checks versionFetched again after the delay on the view's thread. An
     * unfetched device first has its status fetched, a fetched one is loaded, and a null device
     * only closes the dialog.
     */
    private void loadWithDelay(final Device device, long delay) {
        loadingDialog.showSafely();
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ViewVisibility.hide(errorText);
                if (device == null) {
                    loadingDialog.dismissSafely();
                } else {
                    if (!device.versionFetched) {
                        fetchDeviceMedia(device);
                    } else {
                        loadForDevice(device);
                    }
                }
            }
        }, delay);
    }

    private void loadForDevice(final Device device) {
        // A "slave" device is passed to DeviceManager.chooseDevice first. The device it returns is
        // run through loadForDevice again, and a delayed answer is retried after 500 ms. getRegion
        // must not return null here.
        if (device.getRegion().equals("slave")) {
            DeviceManager.chooseDevice(device, new SimpleCallback() {
                @Override
                public void handleResult(Object input) {
                    onDeviceDelayed((Device) input);
                }

                @Override
                public void handleInput(Object input) {
                    onDeviceReady((Device) input);
                }

                public void onDeviceReady(Device device) {
                    // Each handler calls the SimpleCallback default before doing its own step.
                    super.handleInput(device);
                    loadForDevice(device);
                }

                public void onDeviceDelayed(Device input) {
                    super.handleResult(input);
                    loadWithDelay(input, 500);
                }
            });
        } else {
            // Devices that are not MP01 get the "deezer_sdk" provider; MP01 devices get "moco".
            if ((device != null) && !Device.isMp01(device)) {
                mediaInfo.provider = "deezer_sdk";
            } else {
                mediaInfo.provider = "moco";
            }
            loadMediasAsync(mediaInfo, 0, 20);
        }
    }

    /**
     * Empties the grid and shows the error text. Tapping it shows the dialog and fetches the
     * device status again, which leads back to loadForDevice on success.
     */
    private void showLoadError(final Device device) {
        if ((mediaList != null) && (mediaAdapter != null)) {
            mediaList.clear();
            mediaAdapter.notifyDataSetChanged();
        }
        errorText.setText(getString(R.string.fetch_message_failed));
        errorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewVisibility.hide(errorText);
                loadingDialog.showSafely();
                fetchDeviceMedia(device);
            }
        });
        ViewVisibility.show(errorText);
    }

    private void fetchDeviceMedia(final Device device) {
        // Status success means the device can be loaded; a failure closes the dialog and offers a
        // retry.
        device.getWorker().getAllStatus(new SimpleCallback() {
            @Override
            public void handleInput(Object input) {
                loadForDevice(device);
            }

            @Override
            public void handleResult(Object input) {
                loadingDialog.dismissSafely();
                showLoadError(device);
            }
        });
    }

    /**
     * The host activity must be a FragmentChangeActivity, which the assertion checks before the
     * cast.
     */
    public void openLeftMenu() {
        FragmentActivity activity = getActivity();
        Assertions.assertTrue(activity instanceof FragmentChangeActivity);
        ((FragmentChangeActivity) activity).showLeftMenu(null);
    }

    /**
     * The updates sit in onError of a TaskHelper.EmptyTask, so they run only when TaskHelper
     * invokes that callback. A null or empty list changes nothing, and refreshing stays as it was.
     */
    @Override
    public void showMedias(final List<MediaMetadata> medias) {
        Logger.debug(tag, "--updateMedias-------------------");
        TaskHelper.execute(new TaskHelper.EmptyTask() {
            @Override
            public void onError(Exception e) {
                if (medias != null && medias.size() > 0) {
                    ViewVisibility.hide(searchButton);
                    searchButton.setVisibility(View.VISIBLE);
                    searchButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openSearch();
                        }
                    });

                    mediaAdapter.setMediaList(medias);
                    mediaAdapter.notifyDataSetChanged();
                    loadingDialog.dismiss();
                    // 3 × ONE_HOUR is 10,800 seconds. The key is mediaInfo with offset 0 and count
                    // 20, the same range loadMedias reads, so the next non-refresh load can be
                    // served from the cache.
                    cacheMediasWithOffset(medias, mediaInfo, 0, 20, 3 * CacheManager.ExpiryTimes.ONE_HOUR.asSeconds());
                    refreshing = false;
                    // mediaList now refers to the list handed to the adapter, so the receiver's
                    // size check matches what the grid shows.
                    mediaList = medias;

                    // The notice appears only while the setting still asks for it. Any dismissal
                    // calls SettingsManager.setShowLeftChannel, and popupWindow being set prevents
                    // a second one in this fragment.
                    if (!SettingsManager.isShowLeftChannel() && popupWindow == null) {
                        showServiceNoticePopup();
                    }
                }
            }

        });
    }

    @Override
    protected List<MediaMetadata> loadMedias(MetadataRequest rootRequest, int offset, int batchCount) {
        if (!refreshing) {
            final List<MediaMetadata> cachedMedias = fetchMediasFromCache(rootRequest, 0, 20);
            if (cachedMedias != null && cachedMedias.size() != 0 && !cachedMedias.contains(null)) {
                // Runs synchronously on a cache hit, and showMedias then writes the same list back
                // to the cache.
                mediaCallback.handleInput(cachedMedias);
            } else {

                try {
                    SonosBrowser.loadRoot(Device.isMp01(DeviceManager.getSelectedDevice()), mediaCallback);
                } catch (DeviceException e) {
                    // On a DeviceException the stack trace is printed, and no callback is invoked
                    // from here.
                    e.printStackTrace();
                }
            }

        } else {
            try {
                SonosBrowser.loadRoot(Device.isMp01(DeviceManager.getSelectedDevice()), mediaCallback);
            } catch (DeviceException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * The grid has no drag, drop or removal, so these overrides do nothing.
     */
    @Override
    public void drag(int positionStart, int itemCount) {

    }

    @Override
    public void drop(int positionStart, int itemCount) {

    }

    @Override
    public void remove(int position) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        receiver = new PlayDefaultReceiver();
        // This receiver is registered here and unregistered in onDestroy(). The two must stay paired, or
        // the receiver leaks or unregistering throws.
        IntentFilter intentFilter = new IntentFilter("play_default_radio");
        getActivity().registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(receiver);
    }


    /**
     * 广播
     */
    private class PlayDefaultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Plays the adapter's first item and passes a null dialog, so no loading dialog is
            // shown. The broadcast is ignored while the list is empty.
            if (intent.getAction().equals("play_default_radio") && mediaList.size() > 0) {
                playHelper.playWithDialog((MediaMetadata) mediaAdapter.getItem(0), getActivity(), null, 1);
            }
        }
    }

    /**
     * Builds the notice popup from dimension resources and anchors it below the back button.
     * Tapping its body opens the left menu and closes it, and the close icon only closes it.
     */
    private void showServiceNoticePopup() {
        View playView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_notice_config_service, null, true);
        Resources resources = getResources();
        int noteWidth = (int) resources.getDimension(R.dimen.note_service_window_width_ex);
        int noteHeight = (int) resources.getDimension(R.dimen.note_service_window_height);

        // Focusable, so the popup takes touch input. With the background drawable and outside
        // touch set below, a tap outside it dismisses it.
        popupWindow = new PopupWindow(playView, noteWidth, noteHeight, true);
        playView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openLeftMenu();
                popupWindow.dismiss();
            }
        });
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_add));

        ((TextView) (playView.findViewById(R.id.tv_note_config_service))).setText(getString(R.string.popup_music_check));

        playView.findViewById(R.id.iv_hide_popup).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindow.setOutsideTouchable(true);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Runs on every way the popup closes, so the notice is recorded as seen however it
                // was dismissed.
                SettingsManager.setShowLeftChannel();

            }
        });

        popupWindow.showAsDropDown(backButton, 0, 0);
    }

}
