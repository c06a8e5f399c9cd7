package com.torvenia.o2player.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torvenia.o2player.base.BaseTitleActivity;
import com.torvenia.o2player.base.SimpleCallback;
import com.torvenia.o2player.brand.BrandHolder;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the known devices other than the selected one, by name; tapping one selects it through
 * DeviceManager, fetches its state and closes the screen. Opened from MyO2Activity when more than one device is
 * known.
 */
public class ChangeDeviceActivity extends BaseTitleActivity {

    /**
     * Kept in the same order as the adapter's names, so a row's position indexes its device here.
     */
    private final List<Device> devices = new ArrayList<Device>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRightButtonVisible(false);
        setTitleText(BrandHolder.getBrand().changeDeviceText);

        Device selected = DeviceManager.getSelectedDevice();
        List<String> names = new ArrayList<String>();
        for (Device device : DeviceManager.getInstance().getDevices().values()) {
            // Compared by identity: only the selected instance is left out. With no selection
            // every device is listed.
            if (device != selected) {
                devices.add(device);
                names.add(device.getName());
            }
        }
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Device device = devices.get(position);
                DeviceManager.selectDevice(device);
                // Only the selected speaker's state is followed, so it is fetched before going back to
                // the page that shows it. The pages following the speaker restart its worker when the
                // selection's broadcast reaches them, which drops what the old worker had queued, so the
                // fetch is queued after that broadcast.
                parent.post(new Runnable() {
                    @Override
                    public void run() {
                        device.getWorker().getAllStatus(new SimpleCallback<JSONObject, Exception>() {
                            @Override
                            public void handleInput(JSONObject status) {
                                // The screen closes whether the fetch succeeds or fails, because
                                // the selection has already changed.
                                finish();
                            }

                            @Override
                            public void handleResult(Exception e) {
                                finish();
                            }
                        });
                    }
                });
            }
        });
        setContentView(listView);
    }

    @Override
    protected void onRightButtonClick() {
    }

    @Override
    protected void onReturnClick() {
        finish();
    }
}
