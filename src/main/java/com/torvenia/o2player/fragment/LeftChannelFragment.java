/*
 * Builds and drives the sliding left menu that lists the playback channels of the currently
 * selected device. The list always starts with fixed entries: a radio item, plus a "my musics"
 * item for Mp01 devices. One removable item per supported music service of the device is appended
 * after them, and the list is rebuilt from the device on resume and whenever a local
 * service-change or device-selection broadcast names the selected device. Tapping an item resolves
 * a MusicService on a background task and stores it as currentService, but the hosting activity
 * switches album only when the menu closes with a changed selection. A device-list header can be
 * expanded under the name header, and EventBus events record a newly added service and refresh the
 * arrow state.
 */
package com.torvenia.o2player.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.EditServiceActivity;
import com.torvenia.o2player.activity.FragmentChangeActivity;
import com.torvenia.o2player.activity.SettingActivity;
import com.torvenia.o2player.common.ToastUtils;
import com.torvenia.o2player.manager.LocalBroadcastHelper;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.manager.Events;
import com.torvenia.o2player.manager.SettingsManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.MetadataFactory;
import com.torvenia.o2player.model.MetadataRequest;
import com.torvenia.o2player.model.MusicService;
import com.torvenia.o2player.model.ServiceDefinition;
import com.torvenia.o2player.widget.DeviceGroupView;
import com.torvenia.o2player.widget.O2FontTextView;
import com.torvenia.o2player.widget.ViewHeightAdjuster;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;
import com.valdanor.common.TaskHelper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Listens for clicks on the device name, arrow, settings and service buttons, and for the sliding
 * menu's open and close so that a changed selection is applied only when the menu closes.
 */
public class LeftChannelFragment extends ListFragment implements View.OnClickListener,SlidingMenu.OnClosedListener, SlidingMenu.OnOpenedListener {

    private final String TAG = LeftChannelFragment.class.getName();

    private ListView listView;
    /**
     * Fixed, non-selectable first list header holding the device name and arrow; while it is the
     * only header, toggleDeviceHeader treats the device list as collapsed.
     */
    private View headerView;
    private View serviceButton;
    private O2FontTextView deviceNameView;
    private ImageView triangleImage;
    private RelativeLayout triangleContent;
    /**
     * Created once in onCreateView but attached as a second list header only while the device list
     * is expanded.
     */
    private DeviceGroupView deviceHeader;

    /**
     * Adapter index of the highlighted channel, with header rows excluded; kept across view
     * recreation because the instance is retained.
     */
    private int selectedIndex = 0;
    /**
     * Replaced by a new receiver on every onResume and unregistered in onPause.
     */
    private BroadcastReceiver serviceReceiver;
    private ChannelAdapter channelAdapter;
    /**
     * Sum of the service hashes of the device last shown, computed at the end of
     * resetDeviceServices.
     */
    private int deviceStatus = 0;
    /**
     * Device the list was last rebuilt for; compared by reference to tell a real device switch
     * from a repeat selection.
     */
    private Device device;
    /**
     * Service count at the previous rebuild; a smaller count on the next rebuild sends the
     * selection back to the radio item.
     */
    private int lastServiceCount;
    /**
     * Value of selectedIndex at the last menu close, so onClosed switches the album only when the
     * selection has moved.
     */
    private int lastSelectedIndex;
    /**
     * Metadata request for the channel last picked, handed to the activity on menu close or during
     * a rebuild.
     */
    private MetadataRequest currentService;

    /**
     * Service announced by a MusicServiceEvent; the next rebuild that does not jump to radio
     * switches to it and then clears it.
     */
    private MusicService pendingService;
    //百度开关
    private boolean            baiduEnabled = true;

     @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps selectedIndex and the other fields across configuration
        // changes, and onCreate and onDestroy then run once, so the EventBus registration here
        // stays paired with the unregister in onDestroy.
        setRetainInstance(true);
        EventBus.getDefault().register(this);
        Logger.debug(TAG, " savedInstanceStateM:  onCreate" + selectedIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Logger.debug(TAG, " savedInstanceStateM:  onCreateView" + selectedIndex);
        View v = inflater.inflate(R.layout.left_nav, null);
       LinearLayout layout = (LinearLayout) v
               .findViewById(R.id.content_ly);

       listView = (ListView) v.findViewById(android.R.id.list);
       // Built here but not added to the list until the user expands the device list.
       deviceHeader = new DeviceGroupView(getActivity());
       deviceHeader.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
       headerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_headview_leftlistview,
               listView, false);
       deviceNameView = (O2FontTextView) headerView.findViewById(R.id.tv_device_name);
       triangleImage = (ImageView) headerView.findViewById(R.id.triangle_img);
       triangleContent = (RelativeLayout) headerView.findViewById(R.id.triangleContent_rl);
        //当左边设备少于2个的时候，不显示箭头
       updateTriangleVisibility();

       headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
               ViewGroup.LayoutParams.WRAP_CONTENT));
       // Added as non-selectable, so it shifts list positions by one; onListItemClick subtracts
       // the header count to get the adapter index.
       listView.addHeaderView(headerView, null, false);
       serviceButton = v.findViewById(R.id.lv_serv);
       serviceButton.setOnClickListener(this);
       v.findViewById(R.id.lv_set).setOnClickListener(this);
       channelAdapter = new ChannelAdapter(getActivity());
       setListAdapter(channelAdapter);
       // The host is cast to FragmentChangeActivity; open and close callbacks are registered only
       // when a menu exists, and onClosed is where a changed selection is applied.
       SlidingMenu sm = ((FragmentChangeActivity) getActivity()).getSlidingMenu();
       if (sm != null) {
           sm.setOnClosedListener(this);
           sm.setOnOpenedListener(this);
       }
       ViewHeightAdjuster.attach(layout);
       return v;
   }

    /**
     * With at most one device, both the arrow and the name click are inert. With more devices,
     * they respond only when the selected device passes isDeviceReady; otherwise the arrow is
     * hidden and the name click is removed again.
     */
    private void updateTriangleVisibility() {
        if (DeviceManager.getInstance().getDevices().size() <= 1) {
            triangleContent.setVisibility(View.GONE);
            deviceNameView.setOnClickListener(null);
            triangleContent.setOnClickListener(null);
        } else {
            // Set first and withdrawn below when the device is not ready, so a not-ready device
            // ends in the same state as the single-device case.
            deviceNameView.setOnClickListener(this);
            if (isDeviceReady(DeviceManager.getSelectedDevice())) {
                triangleContent.setVisibility(View.VISIBLE);
                triangleContent.setOnClickListener(this);
            } else {
                triangleContent.setVisibility(View.GONE);
                deviceNameView.setOnClickListener(null);
                triangleContent.setOnClickListener(null);
            }
        }
    }

    @Override
    public void onResume() {
        Logger.debug(TAG, " savedInstanceStateM:  onResume"+ selectedIndex);
        super.onResume();
        //---------------列表：频道列表的频道--------------------------------------------------------
        populateChannels();
        registerServiceReceiver();
        // The action "onResume" never matches the SelectDevice check, so here only a drop in
        // service count can force a jump to radio.
        resetDeviceServices(DeviceManager.getSelectedDevice(), "onResume");
        channelAdapter.notifyDataSetChanged();
    }

    /**
     * Shows a notice anchored to the service button that points to service editing; tapping its
     * body opens EditServiceActivity, while the close icon only dismisses it.
     */
    public void showServicePopup() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.popup_notice_config_service, null, true);
        Resources res = getResources();
        // Sized from dimension resources and created focusable, so it takes input until dismissed.
        final PopupWindow popupWindow = new PopupWindow(view, (int)res.getDimension(R.dimen.note_service_window_width),
                (int)res.getDimension(R.dimen.note_service_window_height), true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_dde2));
        
        view.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                LeftChannelFragment.this.startActivity(new Intent(getActivity(), EditServiceActivity.class));
                popupWindow.dismiss();
            }
        });
        ((TextView)view.findViewById(R.id.tv_note_config_service)).setText(getString(R.string.popup_music_add));
        view.findViewById(R.id.iv_hide_popup).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        popupWindow.setOutsideTouchable(true);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                // Dismissing records that the notice was shown, so the check in onOpened() does not
                // show it again.
                SettingsManager.setShowSetService();
            }
        });
        // The negative y offset of 2.3 button heights lifts the popup from below the button to
        // above it; with a 100 px button it moves up 230 px.
        popupWindow.showAsDropDown(serviceButton, 0, -(int)(serviceButton.getHeight()*2.3F));
    }

    @Override
    public void onPause() {
        Logger.debug(TAG, " savedInstanceStateM:  onPause"+ selectedIndex);
        // The receiver is registered anew in onResume() on every call, so it is dropped here to
        // keep only one registered at a time.
        LocalBroadcastHelper.unregister(serviceReceiver);
        super.onPause();
    }
    //---------------列表：频道列表的频道--------------------------------------------------------
    private void populateChannels() {
        channelAdapter.clear();
        if(null != DeviceManager.getSelectedDevice() && Device.isMp01(DeviceManager.getSelectedDevice()) ){
            ChannelItem item = new ChannelItem(0, getString(R.string.scene_radio),
                    R.drawable.left_channel_image_selector_radio, false,true);
            channelAdapter.add(item);
            ChannelItem channel = new ChannelItem(1, getString(R.string.my_musics),
                    R.drawable.left_channel_image_seletor_collect, false,false);
            channelAdapter.add(channel);
        }else{
            ChannelItem item = new ChannelItem(0, getString(R.string.scene_radio),
                    R.drawable.left_channel_image_selector_radio, false,true);
            channelAdapter.add(item);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // With only the name header attached, pos is position minus 1; with the device list
        // expanded, it is position minus 2.
        final int pos = position - listView.getHeaderViewsCount();
        if (DeviceManager.getSelectedDevice() == null) {
            return;
        }
        // Tapping the item that is already highlighted just shows the content; any other item
        // starts a background lookup of its service.
        if (selectedIndex == pos) {
            ((FragmentChangeActivity) getActivity()).showContent();
        } else {
            TaskHelper.execute(new TaskHelper.Task() {
                // Holds the service resolved for the tapped item, or stays null when the device
                // lacks that provider.
                MusicService requestService = null;

                @Override
                public void run2() {
                    // Guards against indexes that are out of range after the list has shrunk; in
                    // that case nothing is selected or resolved.
                    if (selectedIndex < channelAdapter.getCount() && pos < channelAdapter.getCount()) {
                            setSelectedIndex(pos);
                            ChannelItem item = channelAdapter.getItem(pos);
                            // Item ids follow populateChannels and createServiceItem: 0 is radio
                            // (moco), 1 is my musics, and 2 to 14 are the providers.
                            int itemID = item.id;
                            Device device = DeviceManager.getSelectedDevice();
                            Assertions.assertNotNull(device);
                            if (device != null) {
                                switch (itemID) {
                                    case 0:
                                        requestService = device.getService("moco");
                                        break;
                                    case 1:
                                        // My musics has no device service, so a MusicService is
                                        // built here with provider MY_MUSICS and code 999.
                                        requestService = new MusicService();
                                        requestService.setProvider("MY_MUSICS");
                                        requestService.setCode(999);
                                        break;
                                    case 2:
                                        requestService = device.getService("douban");
                                        break;
                                    case 3:
                                        requestService = device.getService("wangyi");
                                        break;
                                    case 4:
                                        requestService = device.getService("qq");
                                        break;
                                    case 5:
                                        requestService = device.getService("xiami");
                                        break;
                                    case 6:
                                        requestService = device.getService("qingting");
                                        break;
                                    case 7:
                                        requestService = device.getService("lizhi");
                                        break;
                                    case 8:
                                        requestService = createRadioService();
                                        break;
                                    case 9:
                                        requestService = createLocalService();
                                    case 10:
                                        requestService = device.getService("baidu");
                                        break;
                                    case 11:
                                        requestService = device.getService("spotify_sdk");
                                        break;
                                    case 12:
                                        requestService = device.getService("soundcloud_sdk");
                                        break;
                                    case 13:
                                        requestService = device.getService("migu");
                                        break;
                                    case 14:
                                        requestService = device.getService("ximalaya");
                                        break;
                                    default:
                                        break;
                                }
                                // Only a resolved service replaces currentService, and it takes
                                // effect when the menu closes, in onClosed.
                                if (requestService != null) {
                                    currentService = MetadataFactory.create(requestService);
                                }
                            }
                        }
                }

                @Override
                public void onError(Exception e) {
                    // Redraws the list with its new highlight and toggles the sliding menu.
                    channelAdapter.notifyDataSetChanged();
                    ((FragmentChangeActivity) getActivity()).toggle();
                }
            });
        }
    }

    /**
     * Applies the tapped channel only after the menu has closed, and only if the selection changed
     * since the previous close; for example, closing twice after one tap switches the album once.
     */
    @Override
    public void onClosed() {
        if (lastSelectedIndex != selectedIndex) {
            if (currentService != null) {
                ((FragmentChangeActivity) getActivity()).switchAlbum(currentService);
            }
        }
        lastSelectedIndex = selectedIndex;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
          //点击设备名字标题，弹出设备列表
           case R.id.triangleContent_rl:
           case R.id.tv_device_name:
               Device seletedDevice = DeviceManager.getSelectedDevice();
               if (isDeviceReady(seletedDevice)) {
                   toggleDeviceHeader(seletedDevice);
               }
               break;
           case R.id.lv_set:
               startActivity(new Intent(getActivity(), SettingActivity.class));
               break;
           case R.id.lv_serv:
               EditServiceActivity.registerDeviceReceiver(getActivity());
               break;
           default:
               break;
       }

    }

    /**
     * A device counts as ready once its system info has arrived and its software version is at
     * least 120; the arrow and the name click depend on this.
     */
    private boolean isDeviceReady(Device selectedDevice) {
        return selectedDevice != null && selectedDevice.isSystemInfoReceived() &&
                selectedDevice.getSoftwareVersion() >= 120;
    }

    /**
     * The header count gives the state. A count of 1 means only the name header is attached, so
     * the device list is added as a second header and the arrow points up; otherwise the list is
     * removed and unregistered, and the arrow points down.
     */
    private void toggleDeviceHeader(Device selectedDevice) {
        if (listView.getHeaderViewsCount() == 1) {
            if (selectedDevice == null) {
                Logger.error(TAG, "The select must not be null");
            } else {
                // The list still opens when version info was not fetched; the toast only reports
                // it.
                if (!selectedDevice.versionFetched) {
                    ToastUtils.show(getString(R.string.fetch_message_failed));
                }
                deviceHeader.show(selectedDevice, listView);
                listView.addHeaderView(deviceHeader, null, false);
                triangleImage.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.triangle_up));
            }
        } else {
            triangleImage.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.triangle_down));
            listView.removeHeaderView(deviceHeader);
            deviceHeader.unregister();
        }

    }

    /**
     * Every open shows the service notice until its dismissal sets the flag checked here.
     */
    @Override
    public void onOpened() {
        FragmentChangeActivity fc = (FragmentChangeActivity) getActivity();
        if (!SettingsManager.isShowSetService()) {
            showServicePopup();
        }
    }

    /**
     * Appends the item only if no existing item has the same id; the loop adds it on reaching the
     * last item without a match, and for Mp01 index 0 is skipped. Example: with adapter [radio 0,
     * my musics 1] and douban id 2 added, at i 1 there is no match and count 2 minus 1 is 1, so
     * douban is added; the count becomes 3, and at i 2 the loop finds douban and breaks.
     */
    public void addServiceItem(MusicService service) {
        ChannelItem serviceItem = createServiceItem(service);
        // Providers with no mapping, and baidu while it is disabled, are dropped here.
        if(serviceItem == null){
            return;
        }
        if(null != DeviceManager.getSelectedDevice() && Device.isMp01(DeviceManager.getSelectedDevice()) ){
            for(int i = 0;i < channelAdapter.getCount();i++){
                if(i == 0){
                    continue;
                }
                ChannelItem item = channelAdapter.getItem(i);
                // equals compares ids only, so a provider already listed is not added a second
                // time.
                if(!item.equals(serviceItem)){
                    if((channelAdapter.getCount() - i) == 1){
                        channelAdapter.add(serviceItem);
                    }
                }else{
                    break;
                }
            }

        }else{
            for(int i = 0;i < channelAdapter.getCount();i++){
                ChannelItem item = channelAdapter.getItem(i);
                if(!item.equals(serviceItem)){
                    if((channelAdapter.getCount() - i) == 1){
                        channelAdapter.add(serviceItem);
                    }
                }else{
                    break;
                }
            }
        }


    }

    /**
     * Maps the provider, ignoring case, to an item id, title and icon. The id stays 0 as the
     * no-match marker, since 0 is the fixed radio item. Matched items are removable and
     * unselected, so each rebuild can strip them and add them again.
     */
    private ChannelItem createServiceItem(MusicService service) {
        Assertions.assertNotNull(service);
        Assertions.assertNotNull(service.getProvider());
        int id = 0;
        String name = null;
        int iconRes = 0;
        if (service.getProvider().equalsIgnoreCase("douban")) {
            name = getString(R.string.douban_FM);
            id = 2;
            iconRes = R.drawable.left_channel_image_selector_douban;
        } else if (service.getProvider().equalsIgnoreCase("wangyi")) {
            name = getString(R.string.netease_cloud_music);
            id = 3;
            iconRes = R.drawable.left_channel_image_selector_wangyi;
        } else if (service.getProvider().equalsIgnoreCase("qq")) {
            name = getString(R.string.tencent_music);
            id = 4;
            iconRes = R.drawable.left_channel_image_selector_qq;
        } else if (service.getProvider().equalsIgnoreCase("xiami")) {
            name = getString(R.string.xiami_music);
            id = 5;
            iconRes = R.drawable.left_channel_image_selector_xiami;
        } else if (service.getProvider().equalsIgnoreCase("qingting")) {
            name = getString(R.string.qingting_FM);
            id = 6;
            iconRes = R.drawable.left_channel_image_selector_qingting;
        } else if (service.getProvider().equalsIgnoreCase("lizhi")) {
            name = getString(R.string.LiZhi_FM);
            id = 7;
            iconRes = R.drawable.left_channel_image_selector_lizhi;
        } else if (baiduEnabled && "baidu".equalsIgnoreCase(service.getProvider())) {
            name = getString(R.string.baidu_music);
            id = 10;
            iconRes = R.drawable.left_channel_image_selector_baidu;
        } else if (service.getProvider().equalsIgnoreCase("spotify_sdk")) {
            name = getString(R.string.spotify);
            id = 11;
            iconRes = R.drawable.left_channel_image_selector_spotify;
        } else if (service.getProvider().equalsIgnoreCase("soundcloud_sdk")) {
            name = getString(R.string.soundcloud);
            id = 12;
            iconRes = R.drawable.left_channel_image_selector_soundcloud;
        } else if (service.getProvider().equalsIgnoreCase("migu")) {
            name = getString(R.string.migu);
            id = 13;
            iconRes = R.drawable.left_channel_image_selector_migu;
        } else if (service.getProvider().equalsIgnoreCase("ximalaya")) {
            name = getString(R.string.xmly);
            id = 14;
            iconRes = R.drawable.left_channel_image_selector_xmly;
        }
        if (id != 0) {
            return new ChannelItem(id, name, iconRes, true, false);
        } else {
            return null;
        }
    }

    private void registerServiceReceiver() {
        // A fresh receiver is created on each call for the two local actions listed below.
        serviceReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, final Intent intent) {
                final Bundle extras = intent.getExtras();
                TaskHelper.execute(new TaskHelper.Task() {
                    Device device = null;
                    boolean matched = false;

                    @Override
                    public void run2() {
                        device = DeviceManager.getSelectedDevice();
                        // The broadcast must carry a deviceId that matches the selected device,
                        // ignoring case; broadcasts for other devices leave the list as it is.
                        if (device != null && extras.getString("deviceId") != null) {
                            String deviceId = extras.getString("deviceId");
                            Assertions.assertNotNull(deviceId);
                            if (device.getDeviceId().equalsIgnoreCase(deviceId)) {
                                matched = true;
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // Nothing is rebuilt unless the lookup matched the selected device.
                        if (!matched || device == null) {
                            return;
                        }
                        // The broadcast action lets resetDeviceServices decide whether a device
                        // switch forces the radio channel.
                        resetDeviceServices(device, intent.getAction());
                    }

                });
            }

        };
        IntentFilter it = new IntentFilter();
        it.addAction("com.torvenia.o2player.SERVICE_CHANGE");
        it.addAction("com.torvenia.o2player.SelectDevice");
        LocalBroadcastHelper.register(serviceReceiver, it);
    }

    /**
     * Rebuilds the service items for device and chooses the selection. It jumps to radio (index 0,
     * moco) when a SelectDevice broadcast brings a device other than the one last shown, or when
     * the device has fewer services than at the last rebuild, for example 5 and then 4. Otherwise
     * it switches to a pending added service, or reapplies selectedIndex.
     */
    private void resetDeviceServices(Device device, String action) {
        Logger.debug(TAG, " savedInstanceStateM: resetDeviceService Begin");
        // A null device leaves the list, the stored device and the counts unchanged.
        if(null == device ){
            return;
        }
        // Counted before the rebuild, to compare with lastServiceCount from the previous call.
        int currentServiceCount = device == null ? 0 : device.getServices().size();
          Logger.debug(TAG, "begin clear the services");
          removeOtherFragments();
          Logger.debug(TAG, "clear the services over");

          ((ChannelItem) channelAdapter.getItem(0)).selected = false;
          deviceNameView.setText(device.getName());
          addDeviceServices(device); 
          Logger.debug(TAG, "add services of device - " + device.getIp() + " over");
          // Reference comparison with the device last shown, so selecting the same instance again
          // does not force radio.
          if ((action.equals("com.torvenia.o2player.SelectDevice") && LeftChannelFragment.this.device != device)
                  || currentServiceCount < lastServiceCount) {
               Logger.debug(TAG,
                       "跳到场景电台" + "- lastServiceCount:" + lastServiceCount + "-currentServiceCount:"
                               + currentServiceCount
                               );
               currentService = MetadataFactory.create(device.getService("moco"));
               ((FragmentChangeActivity) getActivity()).switchAlbum(currentService);
               setSelectedIndex(0);
          } else {
              if (pendingService != null) {
                  currentService = MetadataFactory.create(pendingService);
                  ((FragmentChangeActivity) getActivity()).switchAlbum(currentService);
                  // The added service is taken to be the last item, since addServiceItem appends
                  // new items at the end.
                  selectedIndex = channelAdapter.getCount() - 1;
                  setSelectedIndex(selectedIndex);
                  pendingService = null;
              } else {
                  Logger.debug(TAG, " savedInstanceStateM: resetDeviceService setSeletedItem" + selectedIndex);
                  setSelectedIndex(selectedIndex);
              }
          }
          // Stored after the checks, so the next call compares against this device and service
          // count.
          LeftChannelFragment.this.device = device;
          deviceStatus = device == null ? 0 : Device.sumServiceHashes(device);
          lastServiceCount = device != null? device.getServices().size():0;
          channelAdapter.notifyDataSetChanged();

   }

   /**
    * Clears every highlight, then sets one. An index at or past the end, such as index 3 with 3
    * items, leaves no item highlighted and selectedIndex unchanged.
    */
   private void setSelectedIndex(int index) {
       for (int i = 0; i < channelAdapter.getCount(); i++) {
           ChannelItem item = (ChannelItem) channelAdapter.getItem(i);
           item.selected = false;
       }
       if(index < channelAdapter.getCount()){
           ChannelItem selectedItem = (ChannelItem) channelAdapter.getItem(index);
           selectedItem.selected = true;
           selectedIndex = index;
       }
   }

    private void removeOtherFragments() {
        // Walks from the end so that removals do not shift items still to be visited; only service
        // items are removable, so radio and my musics stay.
        for (int i = channelAdapter.getCount() - 1; i >= 0; i--) {
            ChannelItem item = channelAdapter.getItem(i);
            if (item != null && item.removable) {
                channelAdapter.remove(item);
            }

        }
    }

    /**
     * Adds every device service except moco, which is already shown as the fixed radio item.
     */
    private void addDeviceServices(Device device) {
        Assertions.assertNotNull(device);
        List<MusicService> services = device.getServices();
        for (int i = 0; i < services.size(); i++) {
            MusicService service = services.get(i);
            Assertions.assertNotNull(service);
            Assertions.assertNotNull(service.getProvider());
            if(null == service
                    || null == service.getProvider()
                    || !service.getProvider().equalsIgnoreCase("moco")){
                addServiceItem(service);
            }
        }
    }

    /**
     * Row views cached in the row's tag, so recycled rows skip the view lookups.
     */
    private class ViewHolder {
        ImageView icon;
        O2FontTextView title;
        View divider;
    }

    /**
     * One menu row; id identifies the kind of channel, decides equality and picks the service
     * resolved on tap.
     */
    private class ChannelItem {
        public int id;
        public String title;
        public int iconRes;
        public boolean removable;
        public boolean selected;

        public ChannelItem(int id, String title, int icon, boolean removable, boolean selected) {
            super();
            this.id = id;
            this.title = title;
            this.iconRes = icon;
            this.removable = removable;
            this.selected = selected;
        }

        /**
         * Equality by id only, so ArrayAdapter lookups treat two items for the same channel as the
         * same item.
         */
        @Override
        public boolean equals(Object o) {
            if(o instanceof ChannelItem){
                ChannelItem item = (ChannelItem) o;
                if(id == item.id){
                    return true;
                }
            }
            return false;
        }
    }

    public class ChannelAdapter extends ArrayAdapter<ChannelItem> {

        /**
         * Resource id 0 is passed because getView inflates the rows itself.
         */
        public ChannelAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder viewHolder;
            if (convertView == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.left_nav_item, null, false);
                ImageView icon = (ImageView) view.findViewById(R.id.row_icon);
                O2FontTextView title = (O2FontTextView) view.findViewById(R.id.row_title);
                View divider = view.findViewById(R.id.v_left);
                viewHolder = new ViewHolder();
                viewHolder.icon = icon;
                viewHolder.title = title;
                viewHolder.divider = divider;
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }
            ChannelItem item = getItem(position);
            viewHolder.icon.setImageResource(item.iconRes);
            viewHolder.title.setText(item.title);
            // The selected flag drives the selected state of the icon and title and shows the
            // divider only on the highlighted row.
            viewHolder.icon.setSelected(item.selected);
            viewHolder.title.setSelected(item.selected);
            viewHolder.divider.setVisibility(item.selected ? View.VISIBLE : View.INVISIBLE);
            return view;
        }

    }

    /**
     * Builds a MusicService from ServiceDefinition.createSpotify, copying only its provider and
     * name; the tap handler uses it for item id 8.
     */
    public MusicService createRadioService() {
        ServiceDefinition serviceDefinition = ServiceDefinition.createSpotify();
        MusicService service = new MusicService();
        service.setProvider(serviceDefinition.getProvider());
        service.name = serviceDefinition.getName();
        return service;
    }

    /**
     * Builds a MusicService from ServiceDefinition.createSoundcloud, copying only its provider and
     * name; the tap handler uses it for item id 9.
     */
    private MusicService createLocalService() {
        ServiceDefinition serviceDefinition = ServiceDefinition.createSoundcloud();
        MusicService service = new MusicService();
        service.setProvider(serviceDefinition.getProvider());
        service.name = serviceDefinition.getName();
        return service;
    }

    /**
     * Delivered on the main thread; it only stores the service, which the next rebuild that does
     * not jump to radio applies and clears.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddServiceMessage(Events.MusicServiceEvent event) {
        pendingService = event.musicService;
    }

    /**
     * A change in the device count re-evaluates whether the arrow and the name click are active.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageDeviceNumChange(Events.DeviceEvent event) {
        updateTriangleVisibility();
    }


    @Override
    public void onDestroy() {
        Logger.debug(TAG, " FragmentChangeActivity LeftChannelFragment onDestroy");
        super.onDestroy();
        // Pairs with the registration in onCreate; both run once because the instance is retained.
        EventBus.getDefault().unregister(this);
    }


}
