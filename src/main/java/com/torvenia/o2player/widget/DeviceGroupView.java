/*
 * Shows the devices that can share playback and lets the user pick one or check others into a
 * multi-room group, which it creates or leaves through MultiRoomRequests. show stores the outer
 * list and registers on the EventBus, then updateView reloads the adapter. When the device's
 * region is "group", updateView queries the members, whose states updateSlaveStates writes into
 * the adapter's items. The action button's label doubles as the group state, and onActionClick
 * compares it with create_multi_room to choose between creating and leaving. Each show must be
 * balanced by unregister.
 */
package com.torvenia.o2player.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvenia.o2player.R;
import com.torvenia.o2player.adapter.DeviceListAdapter;
import com.torvenia.o2player.base.SimpleCallback;
import com.torvenia.o2player.common.ToastUtils;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.manager.Events;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.gson.MultiRoomItem;
import com.torvenia.o2player.model.gson.SlaveStatesBean;
import com.torvenia.o2player.woker.channel.ResultCallBack;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceGroupView extends RelativeLayout {
    private static final String TAG = DeviceGroupView.class.getSimpleName();

    /**
     * Outer scrolling list that hosts this view; assigned in show and used by the touch listener,
     * so show must run before the inner list is touched.
     */
    private ListView parentList;

    private ListView deviceList;
    private DeviceListAdapter deviceAdapter;
    /**
     * Its label is the only record here of whether a group exists: create_multi_room means none,
     * and any other text makes onActionClick take the leave branch.
     */
    private O2FontButton actionButton;

    /**
     * Members of the group being built; passed to createMultiRoomWithItem, checked with contains
     * in markRoomCreated (so it relies on MultiRoomItem equality), and emptied by resetRoomState.
     */
    private List<MultiRoomItem> roomMembers = new ArrayList<>();
    /**
     * Shared progress dialog, shown before remote calls or device selection and dismissed from
     * their callbacks or from onChangeDeviceMessage.
     */
    private WindowLayoutDialog loadingDialog;
    private Context context;

    public DeviceGroupView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null root, so the XML root's layout params are dropped; addView below
        // supplies explicit params instead.
        View view = inflater.inflate(R.layout.dialog_devices, null);

        //初始化组件
        actionButton= (O2FontButton) view.findViewById(R.id.btn_control_multi);
        actionButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.destory_multi_room_bg));
        loadingDialog =new WindowLayoutDialog(context,false);
        //列表listView
        deviceList = (ListView)view.findViewById(R.id.devices_lv);
        // For every action except ACTION_UP the outer list is told not to intercept, so drags
        // scroll this inner list; lifting the finger hands interception back to the outer list.
        deviceList.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction()== MotionEvent.ACTION_UP) {
                    parentList.requestDisallowInterceptTouchEvent(false);
                }else {
                    parentList.requestDisallowInterceptTouchEvent(true);
                }
                // Returning false leaves the event to the ListView's own handling, so scrolling
                // and item clicks still work.
                return false;
            }
        });

        deviceAdapter = new DeviceListAdapter(this);
        deviceList .setAdapter(deviceAdapter);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //多房间设置
                onActionClick();
            }
        });

        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The assertions require both the adapter item at position i and a DeviceManager
                // entry for its device_id; the device is then looked up again by that id.
                Assertions.assertNotNull(deviceAdapter.getDeviceItems().get(i));
                Assertions.assertNotNull(DeviceManager.getInstance().getDevices().get(deviceAdapter.getDeviceItems().get(i).getDevice_id()));
                actionButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.destory_multi_room_bg));
                Device tempDevice=DeviceManager.getInstance().getDevices().get(deviceAdapter.getDeviceItems().get(i).getDevice_id());
                // The dialog stays up after selectDevice returns; onChangeDeviceMessage dismisses
                // it when a TagEvent arrives.
                loadingDialog.showSafely();
                DeviceManager.selectDevice(tempDevice);//选择设备
            }
        });

        addView(view, new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * greenrobot EventBus throws if the same object registers twice, so calling show again without
     * unregister fails.
     */
    public void show(Device receiver ,ListView parentList) {
        this.parentList=parentList;
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        updateView(receiver);
    }

    private void refreshDevice(Device device) {
        updateView(device);
    }

    /**
     *视图更新
     * @param device
     */
    private void updateView(Device device){
        //刷新listView
        deviceAdapter.refreshDevices();
        // Every refresh resets the label to create; only queryRoomMembers switches it to destroy,
        // and only after the server reports at least one slave.
        actionButton.setText(getContext().getString(
                R.string.create_multi_room));
        ToastUtils.setListViewHeight(deviceList, 3);
        // Only a region of exactly "group" starts the member query; any other region leaves the
        // freshly reset list and label as they are.
        if (device.getRegion().equals("group")) {
            //正在群组中
            loadingDialog.showSafely();
            queryRoomMembers();
        }
    }

    /***
     * 多房间群组成方式
     */
    private void queryRoomMembers(){
        MultiRoomRequests.queryMultiRooms(new ResultCallBack<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) throws JSONException {
                //加载关闭
                loadingDialog.dismissSafely();

                Assertions.assertNotNull(json);
                Assertions.assertNotNull(json.getInt("code"));
                Assertions.assertNotNull(json.getString("type"));

                //响应码
                int returnCode = json.getInt("code");
                // The background changes on any response, before the code is checked, so it also
                // changes when the code is not 0.
                actionButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.create_multi_room_bg));

                // Code 0 is the only success, and the member update further needs data holding
                // both device_id and slave_states; otherwise nothing else changes.
                if (returnCode == 0) {
                    JSONObject data = null;
                    if (json.has("data")) {
                        data = json.getJSONObject("data");
                    }
                    String deviceId = null;
                    if (data != null && data.has("device_id"))
                        deviceId = data.getString("device_id");

                    String slave_states = null;
                    if (data != null && data.has("slave_states"))
                        slave_states = data.getString("slave_states");

                    if (data != null && deviceId != null
                            && slave_states != null) {

                        // slave_states is read as a string and parsed by Gson into SlaveStatesBean
                        // objects; for example a value with two entries gives a list of size 2,
                        // which flips the label to destroy.
                        List<SlaveStatesBean> slaveStates = new Gson()
                                .fromJson(slave_states,
                                        new TypeToken<ArrayList<SlaveStatesBean>>() {
                                        }.getType());
                        //true说明正在组成群组
                        if (slaveStates.size() > 0) {
                            actionButton.setText(getContext().getString(R.string.destroy_multi_room));
                        }

                        //更新群组数据
                        updateSlaveStates(slaveStates, deviceId);
                    }
                } else {
                    Logger.error(TAG,"QueryRoomMemberCallBack:the return code is not 0.");
                }
            }

            // On failure only the dialog and a toast change; the label stays at create from
            // updateView.
            @Override
            public void onException(Exception e) {
                loadingDialog.dismissSafely();
                ToastUtils.showToast(getContext().getString(R.string.sync_multi_exception));
            }
        });
    }

    public void unregister() {
        //取消注册
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread, so it may touch views directly. It receives every Events.TagEvent
     * while registered, not only those that follow a selection made here.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeDeviceMessage(Events.TagEvent event) {
        if (loadingDialog != null) {
            loadingDialog.dismissSafely();

            // The name "SET_DEVICE_FAIL" only shows a toast; any other name is handled as a
            // successful change.
            if (event.name.equals("SET_DEVICE_FAIL")) {
                //设置失败
                ToastUtils.showToast(getContext().getString( R.string.setting_failed));
            } else {
                // A selected device whose version is fetched and whose region is not "slave" is
                // redrawn at once; otherwise chooseDevice runs with the dialog shown again until
                // it calls back.
                if (DeviceManager.getSelectedDevice().versionFetched
                        && !DeviceManager.getSelectedDevice()
                        .getRegion().equals("slave")) {
                    refreshDevice(DeviceManager.getSelectedDevice());
                }else {
                    loadingDialog.showSafely();
                    DeviceManager.chooseDevice(DeviceManager.getSelectedDevice(),
                            new SimpleCallback<Device, Device>() {

                                // handleInput shows the cannot-connect alert, still redraws for
                                // the current selected device, then dismisses the dialog.
                                @Override
                                public void handleInput(Device device) {
                                    super.handleInput(device);
                                    ToastUtils.showToast(getContext().getString(R.string.changeDevice_cannotConnect_alert));
                                    refreshDevice(DeviceManager
                                            .getSelectedDevice());
                                    loadingDialog.dismissSafely();

                                }

                                // handleResult shows setting_failed and dismisses the dialog
                                // without refreshing the list.
                                @Override
                                public void handleResult(Device device) {
                                    super.handleResult(device);
                                    ToastUtils.showToast(getContext().getString(R.string.setting_failed));
                                    loadingDialog.dismissSafely();
                                }
                            });
                }
            }
        }
    }

    /**
     * The selected device is asserted non-null and checked again, so a null device makes the click
     * do nothing.
     */
    private void onActionClick() {
        Device receiver = DeviceManager.getSelectedDevice();
        Assertions.assertNotNull(receiver);

        if (receiver != null) {
            // When createMultiRoomWithItem returns true, the label becomes destroy before any
            // callback. onResponse then marks the items, and onException restores the create
            // label. A false return changes nothing.
            if (actionButton.getText().toString().equals(
                    getContext().getString(R.string.create_multi_room))) {
                //创建中
                if (MultiRoomRequests.createMultiRoomWithItem(receiver,
                        roomMembers, deviceAdapter.getDeviceItems(),
                        deviceAdapter.selectedItem, new ResultCallBack<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject json) {
                                ToastUtils.showToast(getContext().getString(R.string.create_multi_success));
                                //当成功建立组成方式
                                markRoomCreated();
                            }

                            @Override
                            public void onException(Exception e) {
                                ToastUtils.showToast(getContext().getString(R.string.mr_create_failed));
                                actionButton.setText(getContext().getString(
                                        R.string.create_multi_room));
                            }
                        })) {
                    actionButton.setText(getContext().getString(R.string.destroy_multi_room));
                    deviceAdapter.notifyDataSetChanged();
                }
            } else {
                //已经建立了，我们选择解散
                actionButton.setText(getContext().getString(
                        R.string.create_multi_room));
                // The label was flipped to create before the request. onResponse clears the group
                // flags through resetRoomState, while onException restores the destroy label. The
                // adapter redraws immediately in either case.
                MultiRoomRequests.leaveMultiRoom(receiver, new ResultCallBack<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        //解散成功
                        resetRoomState();
                    }

                    @Override
                    public void onException(Exception e) {
                        ToastUtils.showToast(getContext().getString(R.string.mr_close_failed));
                        actionButton.setText(getContext().getString(R.string.destroy_multi_room));
                    }
                });
                deviceAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     *重置群组房间，属于主动关闭
     */
    private void resetRoomState() {
        // Every item leaves the room. Selection and master flags are cleared on all items except
        // the selected device's own, which keeps them.
        actionButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.destory_multi_room_bg));
        for (MultiRoomItem item : deviceAdapter.getDeviceItems()) {
            item.setIsInRoom(false);
            if (!item.getDevice_id().equals(
                    DeviceManager.getSelectedDevice().getDeviceId())) {
                item.setIsSelected(false);
                item.setIsMaster(false);
            }
        }
        // Emptied so the next create starts with no recorded members.
        roomMembers.clear();
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     *标记群组房间,属于主动建立
     */
    private void markRoomCreated() {
        actionButton.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.create_multi_room_bg));
        String master_state = null;
        // The first pass marks the selected device's item as master and in the room and remembers
        // its state; other items found in roomMembers are marked in the room.
        for (MultiRoomItem item : deviceAdapter.getDeviceItems()) {
            if (item.getDevice_id().equals(DeviceManager.getSelectedDevice().getDeviceId())) {
                item.setIsMaster(true);
                item.setIsInRoom(true);
                master_state = item.getState();
            } else {
                if (roomMembers.contains(item)) {
                    item.setIsInRoom(true);
                }
            }
        }
        //设置状态为主设备的状态
        for (MultiRoomItem item : deviceAdapter.getDeviceItems()) {
            // The second pass copies the master's state onto every member; if no item matched the
            // selected device, master_state stays null and the members get null.
            if (roomMembers.contains(item)) {
                item.setState(master_state);
            }
        }
        // The list from getDeviceItems is sorted by MultiRoomItem's own ordering before the
        // redraw.
        Collections.sort(deviceAdapter.getDeviceItems());
        deviceAdapter.notifyDataSetChanged();
    }


    /**
     * Takes the item whose check box changed. While the selected device's region is "group",
     * checking calls addSlave and unchecking calls joinMultiRoom with null, and the flags change
     * only in onResponse. onException just redraws, so the view shows the flags unchanged.
     */
    public void onItemSelectionChanged(final MultiRoomItem item, boolean isChecked) {
        if (isChecked) {
            //判断是否在已存在的群组中
            if (DeviceManager.getSelectedDevice().getRegion()
                    .equals("group")) {
                MultiRoomRequests.addSlave(item, new ResultCallBack<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        if (item != null) {
                            item.setIsInRoom(true);
                            item.setIsSelected(true);
                            Collections.sort(deviceAdapter.getDeviceItems());
                            deviceAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onException(Exception e) {
                        ToastUtils.showToast(getContext().getString(R.string.mr_add_failed));
                        deviceAdapter.notifyDataSetChanged();
                    }
                });
            } else {
                // Outside a group, checking only sets isSelected locally and re-sorts; no request
                // is sent.
                item.setIsSelected(true);
                Collections.sort(deviceAdapter.getDeviceItems());
                deviceAdapter.notifyDataSetChanged();
            }
        } else {
            if (DeviceManager.getSelectedDevice().getRegion()
                    .equals("group")) {
                MultiRoomRequests.joinMultiRoom(null, item, new ResultCallBack<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        if (item != null) {
                            item.setIsInRoom(false);
                            item.setIsSelected(false);
                            Collections.sort(deviceAdapter.getDeviceItems());
                            deviceAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onException(Exception e) {
                        ToastUtils.showToast(getContext().getString(R.string.mr_remove_failed));
                        deviceAdapter.notifyDataSetChanged();
                    }
                });
            } else {
                if (item != null) {
                    item.setIsSelected(false);
                    Collections.sort(deviceAdapter.getDeviceItems());
                    deviceAdapter.notifyDataSetChanged();
                }
            }
        }
    }



    /***
     * 更新群组数据
     * @param slaveStates
     * @param masterDeviceId
     */
    public void updateSlaveStates(List<SlaveStatesBean> slaveStates,
                                   String masterDeviceId) {
        // Every item is scanned for each slave, and items with a matching id get in-room, track,
        // state and volume; for example 2 slaves and 5 items make 10 comparisons.
        for (SlaveStatesBean slaveState : slaveStates) {
            {
                for (MultiRoomItem item : deviceAdapter.getDeviceItems()) {
                    if (slaveState.getDevice_id().equals(item.getDevice_id())) {
                        item.setIsInRoom(true);
                        item.setTrack(slaveState.getTrack());
                        // A null state from the server is stored as "PAUSED_PLAYBACK".
                        item.setState(slaveState.getState()== null?"PAUSED_PLAYBACK":slaveState.getState());
                        item.setVolume(slaveState.getVolume());
                    }
                    // The master flag is set inside the slave loop, so an empty slaveStates list
                    // never marks the master.
                    if (item.getDevice_id().equals(masterDeviceId)) {
                        item.setIsMaster(true);
                    }
                }
            }
        }
        Collections.sort(deviceAdapter.getDeviceItems());
        deviceAdapter.notifyDataSetChanged();
    }
}
