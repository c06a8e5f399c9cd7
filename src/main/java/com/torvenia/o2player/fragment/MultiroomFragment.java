/*
 * A settings screen for building and controlling a multiroom group of playback devices, shown as a
 * list backed by MultiroomAdapter. When the activity is created it shows a loading dialog and
 * queries the server; QueryRoomMemberCallback marks the screen synced and copies slave states into
 * the adapter items. Only after that sync does the control button create or leave a room. While a
 * room exists, member checkbox changes become server requests. OperationCallback routes every
 * request result by its operation string to the UI helpers, and EventBus string events plus the
 * track dialog's listener change the same shared items and flags.
 */
package com.torvenia.o2player.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvenia.o2player.R;
import com.torvenia.o2player.adapter.MultiroomAdapter;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.manager.Events;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.gson.MultiRoomItem;
import com.torvenia.o2player.model.gson.SlaveStatesBean;
import com.torvenia.o2player.model.gson.TrackBean;
import com.torvenia.o2player.widget.MultiRoomRequests;
import com.torvenia.o2player.widget.ToastHelper;
import com.torvenia.o2player.widget.WindowLayoutDialog;
import com.torvenia.o2player.woker.channel.ResultCallBack;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiroomFragment extends BaseSettingFrament implements View.OnClickListener {

    /**
     * Log tag passed to every Logger call in this class and its inner callbacks.
     */
    private String TAG = "MultiroomFragment";

    private MultiroomAdapter adapter;
    private ListView listView;
    private int index = 0;
    private Button controlButton;
    /**
     * Passed as the member list when a room is created, and read by markRoomCreated to decide
     * which items join the room and take the master's state. Only resetRoom clears it.
     */
    private List<MultiRoomItem> roomMembers = new ArrayList<>();
    /**
     * Decides whether a checkbox change in setMemberSelected sends a server request (true) or only
     * toggles local selection (false). The query result, a successful create and the "changed"
     * event set it; resetRoom and the "destroy" event clear it.
     */
    private boolean inRoom = false;
    private WindowLayoutDialog loadingDialog2;
    /**
     * Each channel change is appended here and the whole list is sent on every setTracks call.
     * Nothing in this class removes entries.
     */
    private List<TrackBean> pendingTracks = new ArrayList<>();
    private boolean synced; //是否已和服务器同步多房间信息
    private Dialog trackDialog;
    /**
     * Device whose channel dialog was opened last; both trackClickListener and its response
     * callback read it.
     */
    private MultiRoomItem selectedItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new MultiroomAdapter(this);
        // Registered here and unregistered in onDestroy, so onMultiRoomMessage receives events for
        // the fragment's whole life.
        EventBus.getDefault().register(this);
    }


    @Override
    protected View createContentView() {
        //设置标题
        setTitle(R.string.multiroom);
        iconContainer.setVisibility(View.GONE);
        //加载主页面布局文件
        View view = View.inflate(getActivity(), R.layout.item_multiroom, null);
        listView = (ListView) view.findViewById(R.id.lv_multiroom_item);
        controlButton = (Button) view.findViewById(R.id.btn_control_multi);
        controlButton.setOnClickListener(this);
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The dialog is not cancelable from here; it stays up until QueryRoomMemberCallback
        // dismisses it on response or exception.
        loadingDialog2 = new WindowLayoutDialog(getActivity(), false);
        loadingDialog2.show();
        MultiRoomRequests.queryMultiRooms(new MultiroomFragment.QueryRoomMemberCallback());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void onRightButtonClick() {

    }

    @Override
    protected void onReturnClick() {
        getActivity().finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter.getItems().clear();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        // 控制多房间
        Device device = DeviceManager.getSelectedDevice();
        // The assertion reports a missing device, and the null check below still returns so no
        // request is built without one.
        Assertions.assertNotNull(device);
        if (device == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.btn_control_multi: //创建｜销毁多房间

                // synced becomes true only after the initial query answers. Before that, or after
                // it fails, clicks only show a toast.
                if (!synced) { //如果没有和服务器同步，则点击没用
                    Toast.makeText(getActivity(),
                            getString(R.string.sync_multi_exception),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // The button's own label serves as the mode: if it shows the create text a room is
                // created, and any other text leaves the room.
                String label = controlButton.getText().toString();
                if (label.equals(getString(R.string.create_multi_room))) { //创建多房间
                    List<MultiRoomItem> selectedMembers = roomMembers;
                    boolean success =
                            MultiRoomRequests
                                    .createMultiRoom(device, selectedMembers, adapter.getItems(),
                                            new OperationCallback("create", null));
                    // The label switches to destroy as soon as createMultiRoom returns true. A
                    // later server rejection reaches onOperationFailure("create"), which restores
                    // the create label.
                    if (success) {
                        controlButton.setText(getString(R.string.destroy_multi_room));
                        adapter.notifyDataSetChanged();
                    }
                } else { //销毁多房间
                    // The label flips before the server answers. onOperationFailure("destroy")
                    // puts the destroy label back, and success runs resetRoom.
                    controlButton.setText(getString(R.string.create_multi_room));
                    MultiRoomRequests.leaveMultiRoom(device,
                            new OperationCallback("destroy", null));
                    adapter.notifyDataSetChanged();
                }

                break;
        }
    }

    /**
     * Null-safe, and skips dialogs that are already hidden, so callers can pass a dialog that may
     * never have been created.
     */
    private void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void showTrackDialog(MultiRoomItem item) {
        // Only one track dialog at a time: a call while one is showing is ignored and selectedItem
        // keeps the earlier device.
        if (trackDialog == null || !trackDialog.isShowing()) {
            selectedItem = item;
            trackDialog = new Dialog(getActivity(), R.style.custom_dialog);
            trackDialog.setCanceledOnTouchOutside(true);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.dialog_lr, null);
            view.findViewById(R.id.left_track).setOnClickListener(trackClickListener);
            view.findViewById(R.id.right_track).setOnClickListener(trackClickListener);
            view.findViewById(R.id.stereo_track).setOnClickListener(trackClickListener);
            view.findViewById(R.id.set_track_cancel).setOnClickListener(trackClickListener);
            trackDialog.setContentView(view);

            Window dialogWindow = trackDialog.getWindow();
            dialogWindow.setGravity(Gravity.CENTER);
            //获得显示的屏幕参数
            Display d = getActivity().getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams p = dialogWindow.getAttributes();
            //设置dialog宽和高
            p.width = (int) (d.getWidth() * 0.7);
            dialogWindow.setAttributes(p);
            trackDialog.show();
        }
    }

    /**
     * Inside a room, neither branch changes the item here. Its flags change only when the server
     * confirms, through addToRoom or removeFromRoom. Outside a room only the local selection flag
     * changes and the list is re-sorted.
     */
    public void setMemberSelected(MultiRoomItem item, boolean checked) {
        if (checked) { //被选中
            if (inRoom) { //当前处于多房间
                //将该项添加至多房间
                MultiRoomRequests.addSlave(item, new OperationCallback("join", item));
            } else { //当前还未创建多房间
                item.setIsSelected(true);
                // Re-sorting applies MultiRoomItem's own ordering after the selection flag
                // changes.
                Collections.sort(adapter.getItems());
                adapter.notifyDataSetChanged();
            }
        } else { //未被选中
            if (inRoom) { //当前处于多房间
                //将该项从多房间移除
                MultiRoomRequests.joinMultiRoom(null, item,
                        new OperationCallback("leave", item));
            } else {
                // The null guard exists only on the unselect path; the select path uses the item
                // directly.
                if (item != null) {
                    item.setIsSelected(false);
                    Collections.sort(adapter.getItems());
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * 在初始状态，将从机的状态同步到UI
     */
    private void updateSlaveStates(List<SlaveStatesBean> slaveStates,
                                   String masterID) {
        //更新房间成员
        for (SlaveStatesBean ss : slaveStates) {
            // Every slave is matched against every item, so the cost is slaves × items. The master
            // check sits inside this loop, so an empty slave list marks no master.
            for (MultiRoomItem item : adapter.getItems()) {
                if (ss.getDevice_id().equals(item.getDevice_id())) {
                    item.setIsInRoom(true);
                    item.setTrack(ss.getTrack());
                    // A slave with no reported state is shown as paused.
                    item.setState(ss.getState() == null ? "PAUSED_PLAYBACK" : ss.getState());
                    item.setVolume(ss.getVolume());
                }
                if (item.getDevice_id().equals(masterID)) {
                    item.setIsMaster(true);
                }
            }

        }
        Collections.sort(adapter.getItems());
        adapter.notifyDataSetChanged();
    }

    /**
     * 设置UI：多房间已被创建：设置home为master，其它设备为slave
     */
    private void markRoomCreated() {
        // The item matching the selected device becomes master and in-room, and its state is kept
        // so the second loop can copy it to every roomMembers item. If no item matches, that
        // copied state is null.
        inRoom = true;

        String status = null;

        for (MultiRoomItem item : adapter.getItems()) {
            if (item.getDevice_id().equals(DeviceManager.getSelectedDevice().getDeviceId())) { //home
                item.setIsMaster(true);
                item.setIsInRoom(true);
                status = item.getState();
            } else { //其它slave
                if (roomMembers.contains(item)) {
                    item.setIsInRoom(true);
                }
            }
        }
        for (MultiRoomItem i : adapter.getItems()) {
            if (roomMembers.contains(i)) {
                i.setState(status);
            }
        }
        Collections.sort(adapter.getItems());
        adapter.notifyDataSetChanged();
    }

    /**
     * 设置UI：没有设备属于多房间
     */
    private void resetRoom() {
        // Every item leaves the room, but the selected device keeps its selected and master flags
        // while all others lose both. Unlike the other helpers, it does not re-sort.
        inRoom = false;

        for (MultiRoomItem i : adapter.getItems()) {
            i.setIsInRoom(false);
            if (!i.getDevice_id().equals(DeviceManager.getSelectedDevice().getDeviceId())) {
                i.setIsSelected(false);
                i.setIsMaster(false);
            }
        }
        roomMembers.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * 设置UI：添加成员
     */
    private void addToRoom(MultiRoomItem item) {
        // Called only after a successful "join"; marks the item both in-room and selected, then
        // re-sorts.
        if (item != null) {
            item.setIsInRoom(true);
            item.setIsSelected(true);
            Collections.sort(adapter.getItems());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 设置UI：移除成员
     */
    private void removeFromRoom(MultiRoomItem item) {
        // Called only after a successful "leave"; the reverse of addToRoom.
        if (item != null) {
            item.setIsInRoom(false);
            item.setIsSelected(false);
            Collections.sort(adapter.getItems());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 执行多房间的播放和停止操作后，刷新其它UI元素
     *
     * @param success 表示操作是否成功
     */
    private void onAudioControlResult(MultiRoomItem item, boolean success) {

        // Both outcomes hide the item's spinner and show its icon again. On success the whole room
        // toggles based on the clicked item's state.
        if (success) { //成功，刷新UI
            if (item.getProgressBar() != null) {
                item.getProgressBar().setVisibility(View.INVISIBLE);
            }
            if (item.getImageView() != null) {
                item.getImageView().setVisibility(View.VISIBLE);
            }
            List<MultiRoomItem> items = adapter.getItems();
            // The match ignores case. For example, "PLAYING" sends every in-room item with an icon
            // to PAUSED_PLAYBACK with star1, while any other state, null included, sends them to
            // PLAYING with stop1. Items without an icon view keep their state.
            if ("PLAYING".equalsIgnoreCase(item.getState())) {
                for (MultiRoomItem i : items) { //点击PLAYING，更新所有PLPLAYING为PAUSED_PLAYBACK，按钮变为“播放”
                    if (i.isInRoom() && i.getImageView() != null) {
                        i.setState("PAUSED_PLAYBACK");
                        i.getImageView().setImageDrawable(getResources().getDrawable(R
                                .drawable.star1));
                    }
                }
            } else { //PAUSED_PLAYBACK，更新所有PAUSED_PLAYBACK为PLAYING，按钮变为“暂停”
                for (MultiRoomItem i : items) {
                    if (i.isInRoom() && i.getImageView() != null) {
                        i.setState("PLAYING");
                        i.getImageView().setImageDrawable(getResources().getDrawable(R
                                .drawable.stop1));
                    }
                }
            }

        } else { //失败，UI还原
            if (item.getProgressBar() != null) {
                item.getProgressBar().setVisibility(View.INVISIBLE);
            }
            if (item.getImageView() != null) {
                item.getImageView().setVisibility(View.VISIBLE);
            }
            Toast.makeText(getActivity(), getString(R.string.operate_failed), Toast.LENGTH_SHORT).show();
        }

        adapter.notifyDataSetChanged();
    }


    /**
     * 各种音频设备请求的回调函数
     */
    public class OperationCallback implements ResultCallBack<JSONObject> {

        /**
         * Selects the branch in both result handlers. item is null for create and destroy, and is
         * used by join, leave, audio control and volume.
         */
        String operation;
        MultiRoomItem item;

        public OperationCallback(String operation, MultiRoomItem item) {
            this.operation = operation;
            this.item = item;
        }

        @Override
        public void onResponse(JSONObject jsonObject) throws JSONException {
            // get returns the parsed value and equals(0) compares with Integer 0, so a missing
            // code or a non-Integer value such as the string "0" counts as failure.
            if (jsonObject.has("code") && jsonObject.get("code").equals(0)) {
                onOperationSuccess(operation);
            } else {
                onOperationFailure(operation);
            }
        }

        @Override
        public void onException(Exception e) {
            Logger.error(TAG, "GeneralCallBack is onException:" + e.getMessage());
            onOperationFailure(operation);
        }

        /**
         * 定义音频设备操作失败时,更新ui的方法
         *
         * @param operation 失败的操作
         */
        private void onOperationFailure(String operation) {
            String msg = null;
            switch (operation) {
                case "join":
                    msg = getString(R.string.mr_add_failed);
                    break;
                case "leave":
                    msg = getString(R.string.mr_remove_failed);
                    break;
                case "create":
                    msg = getString(R.string.mr_create_failed);
                    // Create and destroy failures each restore the label onClick changed before
                    // the request, so the button again matches the real room state.
                    controlButton.setText(getString(R.string.create_multi_room));
                    break;
                case "destroy":
                    msg = getString(R.string.mr_close_failed);
                    controlButton.setText(getString(R.string.destroy_multi_room));
                    break;
                case "set_eq":
                    msg = "set EQ ";
                    break;
                // Returns before the shared toast because onAudioControlResult shows its own
                // failure message.
                case "/control/audio":
                    onAudioControlResult(item, false);
                    return;
                case "SET_VOLUME":
                    // Rolls the item back to its previous volume and shows the failure toast here;
                    // msg stays null for the shared call below.
                    item.setVolume(item.getPreviousVolume());
                    Toast.makeText(getActivity(),
                            getString(R.string.operate_failed),
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    msg = "";
                    break;
            }

            ToastHelper.showToast(getActivity(), msg);
        }

        /**
         * 定义音频设备操作成功时，更新ui的方法
         * 比如提示用户操作成功
         *
         * @param operation 成功的操作
         */
        private void onOperationSuccess(String operation) {

            String msg = null;

            // Join, leave, destroy and volume successes update the UI without setting a message;
            // only create sets a success text.
            switch (operation) {
                case "join":
                    addToRoom(item);
                    break;
                case "leave":
                    removeFromRoom(item);
                    break;
                case "create":
                    msg = getString(R.string.create_multi_success);
                    markRoomCreated();
                    break;
                case "destroy":
                    resetRoom();
                    break;
                case "set_eq":
                    msg = "set EQ ";
                    break;
                case "/control/audio":
                    onAudioControlResult(item, true);
                    return;
                case "SET_VOLUME":
                    break;
                default:
                    msg = "";
                    break;
            }

            ToastHelper.showToast(getActivity(), msg);
        }
    }

    private class QueryRoomMemberCallback implements ResultCallBack<JSONObject> {

        @Override
        public void onResponse(JSONObject result) throws JSONException {
            // Set before the code is checked, so a reply with a nonzero code still enables the
            // control button.
            synced = true;

            Assertions.assertNotNull(result);
            // getInt and getString throw JSONException when the key is absent, so a reply missing
            // code or type ends here.
            Assertions.assertNotNull(result.getInt("code"));
            Assertions.assertNotNull((Object) result.getString("type"));

            //解析多房间同步信息的json字符串
            JSONObject data = null;
            if (result.getInt("code") == 0) {
                if (result.has("data")) {
                    data = result.getJSONObject("data");
                }

                String deviceId = null;
                String slaveStates = null;
                if (data != null && data.has("device_id")) {
                    deviceId = data.getString("device_id");
                }
                if (data != null && data.has("slave_states")) {
                    slaveStates = data.getString("slave_states");
                }
                // Both device_id and slave_states must be present; slave_states is read as a JSON
                // string and parsed by Gson into a list.
                if (data != null && deviceId != null && slaveStates != null) {
                    //从机状态json数据
                    Gson gson = new Gson();
                    List<SlaveStatesBean> ssbs =
                            gson.fromJson(slaveStates, new
                                    TypeToken<ArrayList<SlaveStatesBean>>() {
                                    }.getType());

                    //从机列表大于0则说明房间已创建,更新所有元素的部分显示元素
                    if (ssbs.size() > 0) {
                        controlButton.setText(getString(R.string.destroy_multi_room));
                        inRoom = true;
                    }

                    //在初始状态，将从机的状态同步到UI
                    updateSlaveStates(ssbs, deviceId);
                }

            } else {
                Logger.error(TAG, "QueryRoomMemberCallBack:the return code is not 0.");
            }

            dismissDialog(loadingDialog2);
        }

        @Override
        public void onException(Exception e) {
            Logger.error(TAG, e.getMessage() + ":" + e.toString());
            // Clearing synced makes the control button show the sync toast instead of sending
            // requests.
            synced = false;
            dismissDialog(loadingDialog2);
            Toast.makeText(getActivity(),
                    getString(R.string.sync_multi_exception),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the main thread, so it can change views and the adapter directly. Event names are
     * compared ignoring case.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMultiRoomMessage(Events.StringEvent message) {

        if (message != null && message.name != null) {

            if (message.name.equalsIgnoreCase("changed")) {

                // Enters room mode and shows every item's icon, but leaves each item's in-room
                // flag unchanged.
                inRoom = true;
                controlButton.setText(getString(R.string.destroy_multi_room));
                for (MultiRoomItem item : adapter.getItems()) {
                    if (item.getImageView() != null) {
                        item.getImageView().setVisibility(View.VISIBLE);
                    }
                }
                adapter.notifyDataSetChanged();
            } else if (message.name.equalsIgnoreCase("destroy")) {
                // Clears only the in-room flags. Unlike resetRoom, it leaves selection, master
                // flags and roomMembers as they are.
                for (MultiRoomItem item : adapter.getItems()) {
                    item.setIsInRoom(false);
                }
                adapter.notifyDataSetChanged();
                inRoom = false;
                controlButton.setText(getString(R.string.create_multi_room));
            } else if (message.name.equalsIgnoreCase("destroyed")) {
                // Only informs the user; it changes no state.
                Toast.makeText(getActivity(), getString(R.string.multi_destroied), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private View.OnClickListener trackClickListener = new View.OnClickListener() {

        // This is kept in the listener between clicks and reset only by a server response. Cancel
        // leaves any earlier unanswered value but sends nothing.
        String channel = null; // left right stereo

        @Override
        public void onClick(View view) {
            // Left, right and stereo each dismiss the dialog and then fall through to the send
            // step. Cancel returns without sending, and an unknown id reuses whatever channel is
            // still stored.
            switch (view.getId()) {
                case R.id.left_track:
                    channel = "left";
                    dismissDialog(trackDialog);
                    break;
                case R.id.right_track:
                    channel = "right";
                    dismissDialog(trackDialog);
                    break;
                case R.id.stereo_track:
                    channel = "stereo";
                    dismissDialog(trackDialog);
                    break;
                case R.id.set_track_cancel:
                    dismissDialog(trackDialog);
                    return;
            }
            if (channel != null) {
                // If the choice equals the device's current track, ignoring case, it only logs and
                // sends nothing, and channel stays set.
                if (channel.equalsIgnoreCase(selectedItem.getTrack())) {
                    Logger.debug(TAG, "\u6240\u9009\u58f0\u9053\u548c\u8bbe\u5907\u539f\u58f0\u9053\u76f8\u540c,\u76f4\u63a5\u8fd4\u56de");
                } else {
                    TrackBean bean = new TrackBean();
                    bean.setDevice_id(selectedItem.getDevice_id());
                    bean.setChannel(channel);
                    // The whole accumulated list is sent each time, so earlier channel choices for
                    // any device are sent again with this one.
                    pendingTracks.add(bean);
                    MultiRoomRequests.setTracks(pendingTracks, new
                            ResultCallBack<JSONObject>() {

                                @Override
                                public void onResponse(JSONObject jsonObject) throws
                                        JSONException {

                                    Assertions.assertNotNull(jsonObject);

                                    // Uses the same code-equals-Integer-0 test as
                                    // OperationCallback; on success, selectedItem as it stands
                                    // when the response arrives gets the new track.
                                    if (jsonObject.has("code") && jsonObject.get("code").equals(0)) {
                                        selectedItem.setTrack(channel);
                                        adapter.notifyDataSetChanged();
                                        // Channel is reset on success, on failure and on
                                        // exception, so the next click starts from the button
                                        // pressed.
                                        channel = null;
                                    } else {
                                        channel = null;
                                    }
                                }

                                @Override
                                public void onException(Exception e) {
                                    channel = null;
                                }
                            });
                }
            }
        }
    };

}
