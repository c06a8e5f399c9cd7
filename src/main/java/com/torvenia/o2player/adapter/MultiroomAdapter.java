/*
 * Lists every known device as a multiroom row where the user can pick room members, change each
 * device's volume, open a track dialog and, on the master row, start or stop playback for the
 * room. The rows come from a static list that each construction fills from the device manager,
 * with the selected device first. getView reads and changes that list by position and passes user
 * actions to the owning fragment, or to MultiRoomRequests with a fragment OperationCallback. Row
 * views are cached in a holder tag. Because rows are recycled, every bind resets visibility,
 * colours and listeners.
 */
package com.torvenia.o2player.adapter;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.torvenia.o2player.R;
import com.torvenia.o2player.fragment.MultiroomFragment;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.gson.MultiRoomItem;
import com.torvenia.o2player.widget.MultiRoomRequests;
import com.torvenia.o2player.widget.O2FontTextView;
import com.valdanor.common.Logger;

import java.util.ArrayList;
import java.util.List;

public class MultiroomAdapter extends BaseAdapter {
    private MultiroomFragment fragment;
    /**
     * Static, so it is shared by every adapter instance and by callers of getItems;
     * populateDevices appends to it, and nothing here clears it.
     */
    private static List<MultiRoomItem> items = new ArrayList<MultiRoomItem>();
    private final static String TAG = MultiroomAdapter.class.getSimpleName();


    /**
     * Returns the live static list itself; changes made through it appear in the rows after the
     * next notifyDataSetChanged.
     */
    public static List<MultiRoomItem> getItems() {
        return items;
    }

    /**
     * The fragment is used for inflation, resources, dialogs and operation callbacks.
     * populateDevices runs here, so the device manager must already have a selected device,
     * because its id is read for every device.
     */
    public MultiroomAdapter(MultiroomFragment activity) {
        this.fragment = activity;
        populateDevices();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.item_multiroom_device, parent, false);
        }

        final MultiRoomItem item = items.get(position);

        final MultiroomViewHolder holder = getViewHolder(convertView);

        // The play/pause controls start hidden on every bind and only bindMasterControls shows
        // them, so a recycled master row does not carry them into a member row.
        holder.playPauseView.setVisibility(View.INVISIBLE);
        holder.playPauseWord.setVisibility(View.INVISIBLE);
        holder.nameView.setText(item.getName());
        holder.ipView.setText(item.getIp());
        holder.nameView.setTextColor(holder.nameColors);
        holder.ipView.setTextColor(holder.ipColors);
        // The select toggle is hidden on the row of the currently selected device and shown on all
        // other rows.
        if (items.get(position).getDevice_id().equals(DeviceManager.getSelectedDevice().getDeviceId())) {
            holder.selectToggle.setVisibility(View.INVISIBLE);
        } else {
            holder.selectToggle.setVisibility(View.VISIBLE);
        }

        // The listener of a recycled view is cleared first, so setting the state here does not
        // fire it with the old row's position.
        holder.selectToggle.setOnCheckedChangeListener(null);
        // Checked when the device is already in the room or marked selected; populateDevices marks
        // the selected device this way.
        holder.selectToggle.setChecked(item.isInRoom() || item.isSelected());
        holder.selectedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere in the row layout flips the toggle, which then goes through the
                // checked-change listener installed at the end of getView.
                holder.selectToggle.setChecked(!holder.selectToggle.isChecked());
            }
        });

        holder.trackView.setText(item.getTrackInShort());

        // The bar shows the item's stored volume. The spinner used for pending master requests
        // stays hidden until a play/pause tap shows it.
        holder.volumeBar.setProgress(item.getVolume());
        holder.progressBar.setVisibility(View.GONE);

        // Text colour is reset to the layout's colours above and set for masters in
        // bindMasterControls.
        Logger.debug(TAG, "ListView中所有item的state " + items.get(position).getName() + ":" + items.get(position).getState());
        // Same match as the toggle check above, but case-insensitive; the connected label appears
        // only on the selected device's row.
        if (items.get(position).getDevice_id().equalsIgnoreCase(DeviceManager.getSelectedDevice().getDeviceId())) {
            holder.connectedView.setVisibility(View.VISIBLE);
        }else {
            holder.connectedView.setVisibility(View.INVISIBLE);
        }




        // Only devices already in the room get an active track selector and volume bar; the else
        // branch disables them for the rest.
        if (item.isInRoom()) {
            holder.trackView.setEnabled(true);
            holder.trackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fragment.showTrackDialog(items.get(position));
                }
            });
            holder.volumeBar.setEnabled(true);
            // While the user drags, each progress step is stored as the item's previous volume.
            // The committed volume and the network request happen once, when the touch ends, so a
            // drag from 20 to 35 sends a single request with 35.
            holder.volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    (items.get(position)).setPreviousVolume(progress);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Reads the final position from the bar, saves it on the item, then asks the
                    // device to apply it with a callback tagged SET_VOLUME.
                    int v = holder.volumeBar.getProgress();
                    (items.get(position)).setVolume(v);
                    MultiRoomRequests.setSlaveVolume(v, items.get(position), fragment.new OperationCallback("SET_VOLUME", items.get(position)));
                }
            });
            // master conditions
            if (item.isMaster()) {
                // Master rows also get highlighted text and the play/pause control.
                bindMasterControls(position, item, holder);
            }

        } else {
            holder.volumeBar.setEnabled(false);
            holder.trackView.setEnabled(false);
            holder.playPauseView.setEnabled(false);
            // Hides the spinner in case a recycled master row left it visible.
            holder.progressBar.setVisibility(View.GONE);

        }

        // Installed last. It looks the item up by position when the user acts, then passes it with
        // the new checked state to setMemberSelected.
        holder.selectToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MultiRoomItem item = items.get(position);
                fragment.setMemberSelected(item, isChecked);
            }
        });

        return convertView;
    }

    /**
     * Marks a master row: the name and IP turn yellow and the play/pause control is shown. The
     * icon is stop1 while the master's state is PLAYING (compared case-insensitively) and star1
     * otherwise.
     */
    private void bindMasterControls(final int position, final MultiRoomItem item, final MultiroomViewHolder holder) {
        holder.nameView.setTextColor(fragment.getResources().getColor(R.color.yellow_special));
        holder.ipView.setTextColor(fragment.getResources().getColor(R.color.yellow_special));
        holder.playPauseView.setVisibility(View.VISIBLE);
        holder.playPauseWord.setVisibility(View.VISIBLE);
        if ("PLAYING".equalsIgnoreCase(item.getState())) {
            holder.playPauseView.setImageDrawable(fragment.getResources().getDrawable(R.drawable.stop1));

        } else {
            holder.playPauseView.setImageDrawable(fragment.getResources().getDrawable(R.drawable.star1));
        }
        holder.playPauseView.setEnabled(true);
        holder.playPauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // While the request is pending the button is swapped for the spinner, and the
                // master item is given references to both views.
                holder.playPauseView.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);

                items.get(position).setProgressBar(holder.progressBar);
                items.get(position).setImageView(holder.playPauseView);

                // Collects every in-room item, including the master if it is in the room, and
                // points each one at this master row's play/pause view.
                List<MultiRoomItem> slaves = new ArrayList<MultiRoomItem>();
                for (final MultiRoomItem slave : items) {
                    if (slave.isInRoom()) {
                        slave.setImageView(holder.playPauseView);
                        slaves.add(slave);
                    }
                }
                // The choice follows the master's state at click time. PLAYING sends the collected
                // items through updateSlaves (logged as pause); any other state sends them through
                // removeSlaves (logged as play). Both calls use a /control/audio callback for the
                // master.
                if ("PLAYING".equalsIgnoreCase(item.getState())) {
                    MultiRoomRequests.updateSlaves(slaves, fragment.new OperationCallback("/control/audio", item));
                    Logger.debug(TAG, "multiroom's method pause runs");
                } else {
                    MultiRoomRequests.removeSlaves(slaves, fragment.new OperationCallback("/control/audio", item));
                    Logger.debug(TAG, "multiroom's method play runs");
                }

            }
        });

    }

    /**
     * Builds one item per device, in the order the manager's map returns its values. Each item
     * gets an empty EQ list, an empty position, track "left", the volume of the device's "Master"
     * entry, and is not in the room yet. The selected device, matched case-insensitively, is
     * marked selected and connected and inserted at index 0; every other device is appended.
     * Because the list is static, each call adds to whatever earlier instances left there.
     */
    private void populateDevices() {

        Object values[]=  DeviceManager.getInstance().getDevices().values().toArray();

        for (int i = 0 ; i <  values.length ; i++) {
            MultiRoomItem item = new MultiRoomItem();
             Device dd = (Device) values[i];
            item.setDevice_id(dd.getDeviceId());
            item.setName(dd.getName());
            item.setIp(dd.getIp());
            item.setEq(new ArrayList<Integer>());
            item.setPosition("");
            item.setTrack("left");
            int volume = dd.findVolume("Master");
            item.setVolume(volume);
            item.setIsInRoom(false);
            // The state text comes from MultiRoomRequests.playerStateName and later drives the
            // PLAYING checks in bindMasterControls.
            item.setState(MultiRoomRequests.playerStateName(dd.getStatus()));
            if (dd.getDeviceId().equalsIgnoreCase(DeviceManager.getSelectedDevice().getDeviceId())) {
                item.setIsSelected(true);
                item.setIsConnectedDevice(true);
                getItems().add(0, item);
            } else {
                getItems().add(item);
            }
            Logger.debug(TAG, "initial device's state" + item.getName() + ":" + item.getState());
        }
    }

    // ViewHolder
    private class MultiroomViewHolder {
        O2FontTextView connectedView;
        O2FontTextView nameView;
        O2FontTextView ipView;
        O2FontTextView trackView;
        ImageView moreView;
        SeekBar volumeBar;
        ImageView playPauseView;
        View playPauseWord;
        RelativeLayout selectedLayout;
        ToggleButton selectToggle;
        ProgressBar progressBar;
        ColorStateList nameColors;
        ColorStateList ipColors;
    }

    /**
     * Creates and tags a holder only the first time a view is seen. The layout's own text colours
     * are captured at that moment, before any master recolouring.
     */
    private MultiroomViewHolder getViewHolder(View convertView) {
        MultiroomViewHolder holder;
        if (convertView.getTag() == null) {
            holder = new MultiroomViewHolder();
            holder.connectedView = (O2FontTextView) convertView.findViewById(R.id.tv_connected_device_multi);
            holder.ipView = (O2FontTextView) convertView.findViewById(R.id.tv_ip_multi);
            holder.nameView = (O2FontTextView) convertView.findViewById(R.id.tv_name_multi);
            holder.nameColors = holder.nameView.getTextColors();
            holder.ipColors = holder.ipView.getTextColors();
            holder.trackView = (O2FontTextView) convertView.findViewById(R.id.tv_lr_multi);
            holder.moreView = (ImageView) convertView.findViewById(R.id.iv_more_multi);
            holder.volumeBar = (SeekBar) convertView.findViewById(R.id.sb_volume_multi);
            holder.playPauseView = (ImageView) convertView.findViewById(R.id.iv_play_pause_multi);
            holder.playPauseWord = convertView.findViewById(R.id.tv_play_pause_word);
            holder.selectedLayout = (RelativeLayout) convertView.findViewById(R.id.isSelectedLayout);
            holder.selectToggle = (ToggleButton) convertView.findViewById(R.id.tb_select_multi);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_multi_item);
            convertView.setTag(holder);
        } else {
            holder = (MultiroomViewHolder) convertView.getTag();
        }

        return holder;
    }


}
