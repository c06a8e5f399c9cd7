/*
 * Main screen with a sliding menu and a content area. The menu holds a LeftChannelFragment, the
 * content shows one cached fragment per kind of source, and a ViewPager music panel refreshes a
 * widget when it is swiped. switchAlbum chooses the content fragment from the provider of a
 * MetadataRequest, creating each kind once and afterwards only hiding and showing it. The selected
 * device drives the flow: without one the device search opens, and when its id differs from the
 * last one initLeftChannel rebuilds the menu and content. A GuardService binding lasts from
 * onCreate to onDestroy, and the EventBus subscription lasts from onStart to onStop.
 */
package com.torvenia.o2player.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.torvenia.o2player.R;
import com.torvenia.o2player.adapter.WidgetPagerAdapter;
import com.torvenia.o2player.base.BaseSlidingActivity;
import com.torvenia.o2player.base.SimpleCallback;
import com.torvenia.o2player.common.ToastUtils;
import com.torvenia.o2player.common.UpdateHelper;
import com.torvenia.o2player.fragment.BaiduSceneList;
import com.torvenia.o2player.fragment.FragmentRegistry;
import com.torvenia.o2player.fragment.GridViewMediaFragment;
import com.torvenia.o2player.fragment.LeftChannelFragment;
import com.torvenia.o2player.fragment.ListViewMediaFragment;
import com.torvenia.o2player.fragment.MediaFragment;
import com.torvenia.o2player.fragment.PlayListsFragment;
import com.torvenia.o2player.fragment.SearchMusicFragment;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.manager.Events;
import com.torvenia.o2player.manager.SettingsManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.MetadataFactory;
import com.torvenia.o2player.model.MetadataRequest;
import com.torvenia.o2player.service.GuardService;
import com.torvenia.o2player.widget.MusicPanelView;
import com.torvenia.o2player.widget.PlayModeController;
import com.torvenia.o2player.widget.PlaylistDialogs;
import com.torvenia.o2player.widget.ViewHeightAdjuster;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class FragmentChangeActivity extends BaseSlidingActivity implements FragmentRegistry {

    public WidgetPagerAdapter pagerAdapter;
    private ViewPager musicPanel;
    /**
     * True between bindService in setupSlidingMenu and unbindService in startSearchDevice, so the
     * unbind happens at most once and never without a binding.
     */
    private boolean serviceBound;

    private PlayModeController albumLoader;
    /**
     * Content fragment currently chosen. switchAlbum compares it with the new choice to decide
     * whether to reapply the album.
     */
    private Fragment selectedFragment;
    /**
     * These four fields each cache one instance. switchAlbum creates each one on first use and
     * after that only shows or hides it.
     */
    private GridViewMediaFragment gridFragment;
    private PlayListsFragment playListsFragment;
    private ListViewMediaFragment listFragment;
    private BaiduSceneList baiduFragment;

    /**
     * Device id the menu was last built for by initLeftChannel. onResume rebuilds when the
     * selected device's id differs.
     */
    private String lastDeviceId;
    /**
     * Device id last seen by switchAlbum, used to force the album to be reapplied after a device
     * change.
     */
    private String shownDeviceId;

    /**
     * Set through setCurrentFragment and inspected by handleFragmentBack.
     */
    private Fragment menuFragment;
    /**
     * Pager index last seen in onPageSelected; comparing a new index with it gives the swipe
     * direction.
     */
    private int currentPage;

    void setupSlidingMenu() {
        Intent intent = new Intent(this, GuardService.class);
        // BIND_AUTO_CREATE creates the service if needed and keeps it while this binding lasts.
        // The flag is set at once, before any connection callback arrives.
        bindService(intent, guardConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    /**
     * Releases the GuardService binding made in setupSlidingMenu; called from onDestroy.
     */
    void startSearchDevice() {
        if (serviceBound) {
            unbindService(guardConnection);
            serviceBound = false;
        }
    }

    /**
     * Both callbacks are empty; the binding matters only for its effect on the service's lifetime.
     */
    private ServiceConnection guardConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceStateM) {
        super.onCreate(savedInstanceStateM);
        Logger.debug("FragmentChangeActivity", " savedInstanceStateM: onCreate");
        // Order matters: setupMusicPanel sets the content and menu layouts, and initLeftChannel
        // needs the containers in them.
        setupSlidingMenu();
        setupMusicPanel();

        Device selectedDevice = DeviceManager.getSelectedDevice();
        if (selectedDevice != null) {
            initLeftChannel(selectedDevice);
            showDeviceTip();
        } else {
            openDeviceSearch();
        }
    }

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, FragmentChangeActivity.class);
        // If an instance is already in the task, CLEAR_TOP finishes the activities above it
        // instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so onUpdateMessage only runs while the activity is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateMessage(Events.EmptyEvent event) {
        showDeviceTip();
    }

    private void setupMusicPanel() {
        setContentView(R.layout.content_frame);
        albumLoader = new PlayModeController(this);
        pagerAdapter = new WidgetPagerAdapter(this);
        musicPanel = (ViewPager) findViewById(R.id.music_panel_vp);
        musicPanel.setAdapter(pagerAdapter);
        // start in the middle so the pager can be swiped both ways
        int center = Integer.MAX_VALUE / 2;
        musicPanel.setCurrentItem(center);
        currentPage = center;
        musicPanel
                .addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i2) {

                        Logger.debug("dml", "onPageScrolled:::::position = " + i + " positionOffset" + "=" + v + " positionOffsetPixels=" + i2);
                    }

                    @Override
                    public void onPageSelected(int select) {
                        Logger.debug("dml", "onPageSelected:::::select ============ " + select);
                        // The same index means no movement and nothing happens. A higher index
                        // counts as moving to the next page and a lower one as moving back; each
                        // first updates currentPage.
                        if (select == currentPage) {
                            Logger.debug("dml", "onPageSelected:::::没有移动");
                        } else if (select > currentPage) {
                            Logger.debug("dml", "onPageSelected:::::从右向左滑");
                            currentPage = select;
                            onPageNext(select);
                        } else if (select < currentPage) {
                            Logger.debug("dml", "onPageSelected:::::从左向右滑");
                            currentPage = select;
                            onPagePrevious(select);
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {
                        Logger.debug("dml", "onPageScrollStateChanged:::::state = " + i);
                        // 0 is ViewPager's idle state, so the sliding menu is enabled again once
                        // the pager has settled.
                        if (i == 0) {
                            getSlidingMenu().setSlidingEnabled(true);
                        }
                    }
                });
        setBehindContentView(R.layout.menu_frame);
        ViewHeightAdjuster.attach(findViewById(android.R.id.content));
    }

    /**
     * Resets the widget at the new position, resumes all widgets, then requests the play mode. A
     * successful reply does nothing more here. On an error code the same widget is refreshed from
     * the selected device, if there is one, and a failure toast is shown.
     */
    private void onPageNext(final int position) {
        MusicPanelView musicPanelView = (MusicPanelView) pagerAdapter.getWidgets().get(position % pagerAdapter.getWidgets().size());
        musicPanelView            .resetViews();

        pagerAdapter.resumeAll();

        albumLoader.fetchPlayMode(new SimpleCallback<JSONObject, Integer>() {

            @Override
            public void handleInput(JSONObject jsonObject) {
                super.handleInput(jsonObject);

            }

            @Override
            public void handleResult(Integer errorCode) {
                super.handleResult(errorCode);
                Device dev = DeviceManager.getSelectedDevice();
                if (dev != null) {
                    MusicPanelView musicPanelView = (MusicPanelView) pagerAdapter.getWidgets().get(position % pagerAdapter.getWidgets().size());
                    musicPanelView.refresh(dev);
                }
                ToastUtils.showToast(FragmentChangeActivity.this, getString(R.string.request_failed));
            }
        });
    }

    /**
     * Works like onPageNext, except that it fetches the play status instead of the play mode.
     */
    private void onPagePrevious(final int position) {

        MusicPanelView musicPanelView = (MusicPanelView) pagerAdapter.getWidgets().get(position % pagerAdapter.getWidgets().size());
        musicPanelView            .resetViews();

        pagerAdapter.resumeAll();

        albumLoader.fetchPlayStatus(new SimpleCallback<JSONObject, Integer>() {

            @Override
            public void handleInput(JSONObject jsonObject) {
                super.handleInput(jsonObject);
            }

            @Override
            public void handleResult(Integer errorCode) {
                super.handleResult(errorCode);
                Device dev = DeviceManager.getSelectedDevice();
                if (dev != null) {
                    MusicPanelView musicPanelView = (MusicPanelView) pagerAdapter.getWidgets()
                            .get(position % pagerAdapter.getWidgets().size());
                    musicPanelView.refresh(dev);
                }
                ToastUtils.showToast(FragmentChangeActivity.this, getString(R.string.request_failed));
            }
        });

    }

    /**
     * When an update is available, waits 2000 ms before acting. It then shows the update dialog
     * only if a device is still selected and passes Device.isMp01; the device is checked when the
     * delay ends, not when it is posted.
     */
    private void showDeviceTip() {
        if (UpdateHelper.isUpdateAvailable(this)) {
            getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (DeviceManager.getSelectedDevice() != null) {
                        if (Device.isMp01(DeviceManager.getSelectedDevice())) {
                            PlaylistDialogs.showUpdateDialog(FragmentChangeActivity.this,
                                    SettingsManager.getLastVersionName());
                        }
                    }
                }
            }, 2000);
        }
    }

    @Override
    public void onResume() {
        Logger.debug("FragmentChangeActivity", " savedInstanceStateM: onResume");
        super.onResume();
        Device selectedDevice = DeviceManager.getSelectedDevice();
        if (selectedDevice == null) {
            openDeviceSearch();
        } else if (selectedDevice.getProtocolVersion() == 0) {
            DeviceManager.getSelectedDevice().requestSystemInfo();
        }
        // The menu is rebuilt only for a device not seen before or one whose id differs from
        // lastDeviceId, so the first resume after onCreate with the same device rebuilds nothing.
        if (selectedDevice != null) {
            if (lastDeviceId == null) {
                initLeftChannel(selectedDevice);
            } else if (!lastDeviceId.equals(selectedDevice.getDeviceId())) {
                initLeftChannel(selectedDevice);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.debug("FragmentChangeActivity", " savedInstanceStateM: onSaveInstanceState");
        beforeSaveInstanceState();
        super.onSaveInstanceState(outState);
    }

    /**
     * Logs the content fragment and the device shown when the state is saved; the fragments
     * themselves are saved and restored by the fragment manager.
     */
    private void beforeSaveInstanceState() {
        Logger.debug("FragmentChangeActivity", " savedInstanceStateM: saving " + selectedFragment + " for device " + lastDeviceId);
    }


    /**
     * Rebuilds the menu and content for a device. It records the device id, replaces the menu
     * fragment, builds a request from the device's "moco" service, closes the menu with touch
     * enabled, and passes the request to switchAlbum, which logs and returns if the request is
     * null.
     */
    private void initLeftChannel(Device device) {
        Logger.debug("FragmentChangeActivity", "initLeftChannel " + device.getDeviceId() + ":" + lastDeviceId);
        lastDeviceId = device.getDeviceId();
        //init left channel fragment
        LeftChannelFragment leftChannelFragment = new LeftChannelFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, leftChannelFragment, "LeftChannelFragment").commit();

        MetadataRequest startAlbum = MetadataFactory.create(device.getService("moco"));
        setMenuEnabled(true);
        switchAlbum(startAlbum);
    }

    public void showLeftMenu(View view) {
        getSlidingMenu().showMenu();
    }

    /**
     * Ignores its argument; the top back-stack entry is popped asynchronously.
     */
    public void popFragment(Fragment unused) {
        getSupportFragmentManager().popBackStack();
    }

    public void setMenuEnabled(boolean enabled) {
        // Uses touch mode 1 when enabled and 2 otherwise. The menu is closed either way so the
        // content is visible.
        getSlidingMenu().setTouchModeAbove(enabled ? 1 : 2);
        getSlidingMenu().showContent();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The current fragment gets the back key first. The fallback runs only when the
            // fragment does not consume the key, and only for the first event of a held key.
            result = handleFragmentBack();

            if (!result) {
                if (event.getRepeatCount() == 0) {
                    FragmentManager fm = getSupportFragmentManager();
                    Assertions.assertNotNull(fm);

                    // Fallback order: pop a back-stack entry if there is one; otherwise ask to
                    // exit when the menu is already open; otherwise open the menu.
                    if (fm.getBackStackEntryCount() > 0) {
                        fm.popBackStack();
                    } else if (getSlidingMenu().isMenuShowing()) {
                        PlaylistDialogs.showExitDialog(this);
                    } else {
                        showMenu();
                    }
                }
            }

            // Returns only whether the fragment consumed the key. super.onKeyUp is skipped for
            // back, so the default back handling does not run from here.
            return result;
        }

        result = super.onKeyUp(keyCode, event);
        return result;
    }

    /**
     * Only a list fragment below its root consumes the key. The search and playlist fragments have
     * their hooks called but still leave the key to the fallback in onKeyUp.
     */
    private boolean handleFragmentBack() {
        boolean result = false;
        if (menuFragment instanceof ListViewMediaFragment) {
            ListViewMediaFragment mediaFragment = (ListViewMediaFragment) menuFragment;
            MetadataRequest current = mediaFragment.getAlbum();
            // Example: at album id "root" (case ignored) nothing is consumed and back falls
            // through to the fallback; at any deeper id the list goes up one level.
            if (!current.id.equalsIgnoreCase("root")) {
                mediaFragment.goBack();
                result = true;
            }
        }

        if (menuFragment instanceof SearchMusicFragment) {
            SearchMusicFragment searchFragment = (SearchMusicFragment) menuFragment;
            searchFragment.showSearchMenu();
        }

        if (menuFragment instanceof PlayListsFragment) {
            PlayListsFragment playListsFragment = (PlayListsFragment) menuFragment;
            playListsFragment.onDataEmpty();
        }

        return result;
    }

    private void openDeviceSearch() {
        SearchDeviceActivty.start(FragmentChangeActivity.this);
        // The menu is closed and locked while no device is chosen.
        setMenuEnabled(false);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Whatever the result code, the menu and content are rebuilt if a device is now
            // selected; otherwise the search opens again.
            case 7:
                Device selectedDevice = DeviceManager.getSelectedDevice();
                if (selectedDevice == null) {
                    openDeviceSearch();
                } else {
                    initLeftChannel(selectedDevice);
                }
                break;
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        Logger.debug("FragmentChangeActivity", "savedInstanceStateM: onDestroy");
        // Releases the GuardService binding before the activity is destroyed.
        startSearchDevice();
        super.onDestroy();
    }

    @Override
    public void setCurrentFragment(Fragment fragment) {
        this.menuFragment = fragment;
    }

    /**
     * Synchronized on the activity, so two calls never build transactions at the same time.
     */
    public synchronized void switchAlbum(MetadataRequest metadataRequest) {
        if (DeviceManager.getSelectedDevice() == null) {
            Logger.error("FragmentChangeActivity",
                    "switchAlbum was failed,DeviceManager.getSelectedDevice() can not be null.");
            return;
        }

        if (metadataRequest == null) {
            Logger.error("FragmentChangeActivity", "switchAlbum was failed,album can not be null.");
            return;
        }

        Fragment lastFragment = selectedFragment;
        String deviceId = DeviceManager.getSelectedDevice().getDeviceId();
        // TextUtils.equals treats two nulls as equal, and shownDeviceId starts as null. So the
        // first call counts as a device change whenever the device has an id.
        boolean deviceChanged = !TextUtils.equals(deviceId, shownDeviceId);
        shownDeviceId = deviceId;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        removeOtherFragments(ft, fm, null); // a fragment added the first time must not leave the last one showing
        // Providers are matched with case ignored: "moco" uses the grid, "MY_MUSICS" the
        // playlists, "baidu" the scene list, and anything else the shared list fragment. A
        // fragment created here is added and committed at once together with the hides queued
        // above, and the method returns. Only the grid and list fragments receive the album when
        // created.
        if (metadataRequest != null && metadataRequest.provider.equalsIgnoreCase("moco")) {
            Logger.debug("FragmentChangeActivity", "switchAlbum- 场景电台:");
            if (gridFragment == null) {
                gridFragment = new GridViewMediaFragment();
                gridFragment.setAlbum(metadataRequest);
                selectedFragment = gridFragment;
                ft.add(R.id.content_frame, gridFragment).commit();
                return;
            }
            selectedFragment = gridFragment;
        } else if (metadataRequest != null && metadataRequest.provider.equalsIgnoreCase("MY_MUSICS")) {
            Logger.debug("FragmentChangeActivity", "switchAlbum- 我的音乐:");
            if (playListsFragment == null) {
                playListsFragment = new PlayListsFragment();
                selectedFragment = playListsFragment;
                ft.add(R.id.content_frame, playListsFragment).commit();
                return;
            }
            selectedFragment = playListsFragment;
        } else if (metadataRequest != null && metadataRequest.provider.equalsIgnoreCase("baidu")) {
            Logger.debug("FragmentChangeActivity", "switchAlbum- BAIDU:");
            if (baiduFragment == null) {
                baiduFragment = new BaiduSceneList();
                selectedFragment = baiduFragment;
                ft.add(R.id.content_frame, baiduFragment).commit();
                return;
            }
            selectedFragment = baiduFragment;
        } else {
            Logger.debug("FragmentChangeActivity", "switchAlbum- ListViewMediaFragment:");
            if (listFragment == null) {
                listFragment = new ListViewMediaFragment();
                listFragment.setAlbum(metadataRequest);
                selectedFragment = listFragment;
                ft.add(R.id.content_frame, listFragment).commit();
                return;
            }
            selectedFragment = listFragment;
        }

        // Reapplies the album only when the fragment or the device changed. The list fragment is
        // always reset because one instance serves many providers.
        if (!selectedFragment.equals(lastFragment) || deviceChanged || selectedFragment instanceof ListViewMediaFragment) {
            if (selectedFragment instanceof MediaFragment) {
                ((MediaFragment) selectedFragment).setAlbum(metadataRequest);
            }

            if (selectedFragment instanceof ListViewMediaFragment) {
                ((ListViewMediaFragment) selectedFragment).resetState();
            }

            // The first pass also queued a hide of the selected fragment, so the show queued after
            // it wins. When the condition above fails, this transaction is never committed and the
            // screen stays as it was; for example, picking "moco" twice on the same device changes
            // nothing the second time.
            removeOtherFragments(ft, fm, selectedFragment);
            // commitAllowingStateLoss does not throw after onSaveInstanceState, but such a change
            // can be lost when the state is restored.
            ft.show(selectedFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Hides every fragment except the one being kept and the left menu fragment, so the cached
     * ones can be shown again later. Null entries are skipped.
     */
    private void removeOtherFragments(FragmentTransaction ft, FragmentManager fm, Fragment oldFragment) {
        for (Fragment f : fm.getFragments()) {
            if (f != null && f != oldFragment) {
                if (!(f instanceof LeftChannelFragment))
                    ft.hide(f);
            }
        }
    }
}
