/*
 * Turns the devices held by DeviceManager into MultiRoomItem rows for a DeviceGroupView. The
 * currently selected device is kept apart in selectedItem, and every other device becomes a list
 * row. Each row shows the device name and a toggle, and flipping the toggle reports the row's item
 * and new state to the listener. refreshDevices runs once from the constructor and can be called
 * again to rebuild the rows from the current devices.
 */
package com.torvenia.o2player.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.torvenia.o2player.R;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.gson.MultiRoomItem;
import com.torvenia.o2player.widget.DeviceGroupView;
import com.torvenia.o2player.widget.MultiRoomRequests;
import com.torvenia.o2player.widget.O2FontTextView;
import com.valdanor.common.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceListAdapter extends BaseAdapter {
	private static final String TAG = DeviceListAdapter.class.getSimpleName();
	private List<MultiRoomItem> deviceItems = new ArrayList<>();
	protected LayoutInflater inflater;
	protected DeviceGroupView listener;
	public MultiRoomItem selectedItem;
    public DeviceListAdapter(DeviceGroupView listener) {
		this.listener = listener;
		this.inflater = LayoutInflater.from(listener.getContext());
		refreshDevices();
	}

	public void refreshDevices() {
			Map<String, Device> map = DeviceManager.getInstance().getDevices();
			// Works on a shallow copy, so later changes to the manager's map do not affect the
			// loop. The map must actually be a HashMap, or the cast throws ClassCastException.
			HashMap<String, Device> hashMap = (HashMap<String, Device>) ((HashMap<String, Device>) map).clone();
			DeviceManager.getSelectedDevice();
			getDeviceItems().clear();
			List<Device> list = new ArrayList<>();
			for (Map.Entry<String,Device> entry : hashMap.entrySet()){
				list.add(entry.getValue());
			}
			Object[] values = hashMap.values().toArray();
			for (int i = 0;i<values.length;i++){
				MultiRoomItem item = new MultiRoomItem();
				Device device = (Device) values[i];
				item.setDevice_id(device.getDeviceId());
				item.setName(device.getName());
				item.setIp(device.getIp());
				// Every item starts with an empty EQ list, an empty position, the left track, not
				// in a room, and the device's Master volume.
				item.setEq(new ArrayList<>());
				item.setPosition("");
				item.setTrack("left");
				item.setVolume(device.findVolume("Master"));
				item.setIsInRoom(false);
				item.setState(MultiRoomRequests.playerStateName(device.getStatus()));
				// Device IDs compare case-insensitively, and getSelectedDevice must not return
				// null. With devices A, B and C and B selected, the rows are A and C and
				// selectedItem is B. If no device matches, selectedItem keeps its earlier value.
				if (device.getDeviceId().equalsIgnoreCase(DeviceManager.getSelectedDevice().getDeviceId())){
					item.setIsSelected(true);
					item.setIsConnectedDevice(true);
					selectedItem = item;
				}else{
					// Row order follows the HashMap's iteration order, not any sorted order.
					getDeviceItems().add(item);
				}
				Logger.debug(TAG, "initial device's state" + item.getName() + ":" + item.getState());
			}

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return getDeviceItems().size();
	}

	@Override
	public Object getItem(int i) {
		return getDeviceItems().get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int i, View view, ViewGroup viewGroup) {
		final MultiRoomItem item = (MultiRoomItem) getItem(i);
		// A new view is inflated for every call; convertView is ignored.
		View itemView = inflater.inflate(R.layout.item_device_in_left, null);
		O2FontTextView deviceTittle_tv = (O2FontTextView) itemView.findViewById(R.id.deviceTittle_tv);
		RelativeLayout isSelectedLayout = (RelativeLayout) itemView.findViewById(R.id.isSelectedLayout);
		final ToggleButton toggle = (ToggleButton) itemView.findViewById(R.id.tb_select_multi);
        // Set before the listener is attached below, so this initial state is not reported to
        // onItemSelectionChanged.
        toggle.setChecked(item.isInRoom()||item.isSelected());
		isSelectedLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle.setChecked(!toggle.isChecked());
			}
		});
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				MultiRoomItem item1 = getDeviceItems().get(i);
				listener.onItemSelectionChanged(item1, isChecked);
			}
		});
		deviceTittle_tv.setText(getDeviceItems().get(i).getName());
		return itemView;
	}

	public List<MultiRoomItem> getDeviceItems() {
		return deviceItems;
	}
}
