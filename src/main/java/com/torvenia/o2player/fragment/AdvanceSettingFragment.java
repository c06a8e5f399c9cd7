/*
 * Shows two on/off switches for device-side settings and keeps them in step with the selected
 * device. initData asks the device's worker for its system settings. When a "GET_ADVANCED" reply
 * arrives, the two flags are decoded from its "data" object, the switch states are set, and only
 * then is the list adapter attached. Flipping a switch sends both flags back through controlSystem
 * as one JSON object, with the loading dialog shown until a reply or exception arrives. Destroying
 * the fragment finishes the host activity.
 */
package com.torvenia.o2player.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.torvenia.o2player.R;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.widget.O2FontTextView;
import com.torvenia.o2player.woker.channel.O2ChannelWorker;
import com.torvenia.o2player.woker.channel.ResultCallBack;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvanceSettingFragment extends BaseSettingFrament implements AdapterView.OnItemClickListener {

    /**
     * Parallel to itemStates: index 0 is sent to the device as enableGesture and index 1 as
     * enableBrightness.
     */
    private int[] itemNames = new int[] { R.string.manual_switch_song, R.string.Auto_control_light };
    private boolean[] itemStates = new boolean[] { false, false };
    private Gson gson;
    private O2ChannelWorker settingService;
    /**
     * Null until the first "GET_ADVANCED" reply; the adapter that writes to it is attached only
     * after it is set.
     */
    private AdvanceSettingEntity settings;
    private ListView listView;

    @Override
    protected View createContentView() {
        // Stays up until SettingResponseListener receives the answer to the query sent from
        // initData.
        loadingDialog.show();
        listView = new ListView(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(layoutParams);
        listView.setFocusable(true);
        listView.setItemsCanFocus(true);
        listView.setOnItemClickListener(this);
        listView.setDividerHeight(1);
        headerImage.setImageResource(R.drawable.my_o2_advance_setting_1);
        setTitle(R.string.advance_setting);
        return listView;
    }



    @Override
    protected void initData() {
        Device device = DeviceManager.getSelectedDevice();
        Assertions.assertNotNull(device);
        if (device != null) {
            // This one worker answers the query here and also receives every change made through
            // the toggles.
            settingService = device.getWorker();
            Assertions.assertNotNull(settingService);
            settingService.querySystem(new SettingResponseListener());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicking a row does nothing more than log; changes are made through each row's toggle
        // button.
        Logger.debug("AdvanceSettingFragment", "clicked");
    }

    @Override
    protected void onRightButtonClick() {
    }

    @Override
    protected void onReturnClick() {
        // Returning goes through onDestroy(), which closes the whole activity.
        onDestroy();
    }

    @Override
    public void setArguments(Bundle savedInstanceState) {
        super.setArguments(savedInstanceState);
    }


    /**
     * The field names match the JSON keys read and written by Gson; 1 means on, and any other
     * value is read as off.
     */
    class AdvanceSettingEntity {
        int enableBrightness;
        int enableGesture;
    }

    class SettingItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return itemNames.length;
        }

        @Override
        public Object getItem(int position) {
            return itemNames[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View node = view;
            if (node == null) {
                node = View.inflate(context, R.layout.advance_setting_item, null);
            }
            O2FontTextView title = (O2FontTextView)node.findViewById(R.id.tv_setting_name);
            ToggleButton toggleButton = (ToggleButton)node.findViewById(R.id.tb_setting_status);
            toggleButton.setChecked(itemStates[position]);
            toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    //setting system
                    loadingDialog.show();
                    // The stored state is inverted rather than read from isChecked, and then both
                    // flags are sent again. For example, with states {false, true}, a tap on row 0
                    // sends enableGesture 1 and enableBrightness 1.
                    itemStates[position] = !itemStates[position];
                    settings.enableGesture = itemStates[0] ? 1 : 0;
                    settings.enableBrightness = itemStates[1] ? 1 : 0;
                    // gson is assigned in the reply handler before the adapter exists, so it is
                    // already set whenever a toggle fires.
                    String jsonSettings = gson.toJson(settings);
                    try {
                        settingService.controlSystem(new SettingResponseListener(),new JSONObject(jsonSettings));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            title.setText(itemNames[position]);
            return node;
        }
    }

    private class SettingResponseListener implements ResultCallBack<JSONObject> {

        @Override
        public void onResponse(JSONObject response) throws JSONException {
            // The dialog is closed first, so it goes away even when a missing "data" or "type" key
            // makes get throw JSONException.
            loadingDialog.dismiss();
            String data = response.get("data").toString();
            Logger.debug("AdvanceSettingFragment", data);
            gson = new Gson();
            // Replies of any other type only close the dialog and leave the list unchanged.
            if (response.get("type").toString().equals("GET_ADVANCED")) {
                settings = gson.fromJson(data, AdvanceSettingEntity.class);
                itemStates[0] = settings.enableGesture == 1 ? true : false;
                itemStates[1] = settings.enableBrightness == 1 ? true : false;
                // A new adapter is attached on each "GET_ADVANCED" reply, which rebuilds the rows
                // from the updated itemStates.
                listView.setAdapter(new SettingItemAdapter());
            }
        }

        @Override
        public void onException(Exception ex) {
            // The same toast covers a failed query and a failed change; itemStates keeps the
            // flipped value.
            Toast.makeText(context, R.string.setting_failed, Toast.LENGTH_SHORT).show();
            loadingDialog.dismiss();
            Logger.debug("AdvanceSettingFragment", ex.toString());
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the host activity together with the fragment, which is how onReturnClick closes the
        // screen.
        getActivity().finish();
    }

}
