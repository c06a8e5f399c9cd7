/*
 * Shows facts about the selected device in one centred text view. initData reads the device, and
 * createContentView builds the view. When a device exists, createContentView also opens the
 * loading dialog and asks the device's worker for its zone info. ZoneInfoHandler closes the dialog
 * on success or failure. It then either fills the text from the reply's "data" field or shows a
 * failure toast, but only while the fragment is still added.
 */
package com.torvenia.o2player.fragment;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.torvenia.o2player.R;
import com.torvenia.o2player.brand.BrandHolder;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.gson.DeviceInfoEntity;
import com.torvenia.o2player.widget.O2FontTextView;
import com.torvenia.o2player.woker.channel.ResultCallBack;
import com.valdanor.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * About the selected device: its name and model, and the network address, serial number and
 * versions that the device reports in its zone info.
 */
public class AboutO2Fragment extends BaseSettingFrament {

    private Device device;
    private O2FontTextView infoText;

    @Override
    protected void onRightButtonClick() {
    }

    @Override
    protected void onReturnClick() {
        onDestroy();
        getActivity().finish();
    }

    @Override
    protected View createContentView() {
        infoText = new O2FontTextView(context);
        infoText.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        infoText.setTextSize(16);
        infoText.setGravity(Gravity.CENTER_HORIZONTAL);
        headerImage.setImageResource(R.drawable.my_o2_about);
        setTitle(BrandHolder.getBrand().aboutText);
        // The dialog stays up until the zone info answers, either way.
        if (device != null) {
            loadingDialog.show();
            // Without a selected device no query is made, the dialog is never shown and the text
            // view stays empty.
            device.getWorker().queryZoneInfo(new ZoneInfoHandler());
        }
        return infoText;
    }

    @Override
    protected void initData() {
        device = DeviceManager.getSelectedDevice();
    }

    private class ZoneInfoHandler implements ResultCallBack<JSONObject> {

        @Override
        public void onResponse(JSONObject response) throws JSONException {
            loadingDialog.dismiss();
            Logger.debug("AboutO2Fragment", response.toString());
            // A reply without "data", or one arriving after the fragment was removed, leaves the
            // text as it is; the isAdded check also keeps getString from running on a detached
            // fragment.
            if (!response.has("data") || !isAdded()) {
                return;
            }
            DeviceInfoEntity info = new Gson().fromJson(response.getString("data"), DeviceInfoEntity.class);
            // The display version wins when present; e.g. a null display version with a set
            // software version shows the software version.
            String version = info.getDisplaySoftwareVersion() != null
                    ? info.getDisplaySoftwareVersion() : info.getSoftwareVersion();
            // The eight arguments go to the about_device_info string in this fixed order: name,
            // model, IP, MAC, serial, version, firmware, hardware.
            infoText.setText(getString(R.string.about_device_info, device.getName(), device.getModel(),
                    info.getiPAddress(), info.getMACAddress(), info.getSerialNumber(), version,
                    info.getFirmwareVersion(), info.getHardwareVersion()));
        }

        @Override
        public void onException(Exception e) {
            loadingDialog.dismiss();
            Logger.debug("AboutO2Fragment", e.toString());
            if (isAdded()) {
                Toast.makeText(context, R.string.fetch_message_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
