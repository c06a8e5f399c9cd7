/*
 * Shows the selected device's battery level and charging state. initData runs from onAttach and
 * sends a power request through the device's channel worker. createContentView shows the loading
 * dialog and builds a centered text view to receive the answer. When a GET_POWER reply arrives,
 * PowerResultHandler parses its "data" object with Gson into PowerEntity, and showPower writes a
 * two-colored line and dismisses the dialog. An error instead shows a toast and dismisses the
 * dialog. showPower writes into powerText, which exists only once createContentView has run.
 */
package com.torvenia.o2player.fragment;

import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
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
import com.torvenia.o2player.widget.O2FontTextView;
import com.torvenia.o2player.woker.channel.O2ChannelWorker;
import com.torvenia.o2player.woker.channel.ResultCallBack;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckPowerFragment extends BaseSettingFrament {
    private PowerEntity powerEntity;

    private O2FontTextView powerText;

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
        // The dialog stays up until showPower or the exception callback dismisses it.
        loadingDialog.show();
        powerText = new O2FontTextView(context);
        FrameLayout.LayoutParams linearLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        powerText.setLayoutParams(linearLayoutParams);
        powerText.setTextSize(20);
        powerText.setGravity(Gravity.CENTER);
        headerImage.setImageResource(R.drawable.my_o2_electric);
        setTitle(BrandHolder.getBrand().checkPowerTitle);
        return powerText;
    }


    @Override
    protected void initData() {
        Device device = DeviceManager.getSelectedDevice();
        Assertions.assertNotNull(device);
        if (device != null){
            O2ChannelWorker worker = device.getWorker();
            Assertions.assertNotNull(worker);
            worker.getPower(new PowerResultHandler());
        }

    }

    /**
     * Filled by Gson by field name from the reply's "data" object; charging 1 means charging, 0
     * means not charging, and any other value adds no status text.
     */
    class PowerEntity{
        int power;
        int charging;
    }

    class PowerResultHandler implements ResultCallBack<JSONObject>{
        @Override
        public void onResponse(JSONObject result) throws JSONException {
            Assertions.assertNotNull(result);
            Logger.debug("CheckPowerFragment",result.toString());
            // get throws JSONException when "type" is missing, and onResponse passes that on; any
            // reply type other than GET_POWER is ignored and leaves the dialog showing.
            Object type = result.get("type");
            if (type.equals("GET_POWER")){
                // The data value is serialized back to JSON text so that Gson can map it onto
                // PowerEntity.
                String dataString = result.get("data").toString();
                Gson gson = new Gson();
                powerEntity = gson.fromJson(dataString,PowerEntity.class);
                showPower();

            }

        }

        @Override
        public void onException(Exception e) {
            Logger.debug("CheckPowerFragment",e.toString());
            // Failure path: the text view stays empty, and dismissing the dialog here is the only
            // way it closes without a reply.
            Toast.makeText(getActivity(),R.string.query_power_failed,Toast.LENGTH_SHORT).show();
            loadingDialog.dismiss();
        }
    }

    private void showPower(){
        SpannableStringBuilder builder = new SpannableStringBuilder();

        // For power 80 this appends the label, then "80" and three spaces; marginLen marks where
        // that prefix ends.
        builder.append(context.getString(R.string.curren_power)+powerEntity.power+"   ");
        int marginLen = builder.length();
        // Red covers the label, the number and the spacing.
        builder.setSpan(new ForegroundColorSpan(0xffff0000), 0, marginLen, 0);
        if(powerEntity.charging ==1){
            builder.append(getResources().getString(R.string.charging));
        } else if (powerEntity.charging ==0){
            builder.append(getResources().getString(R.string.not_charging));
        }
        // Grey covers only the appended status; if charging was neither 0 nor 1, this span is
        // empty.
        builder.setSpan(new ForegroundColorSpan(0xff888888), marginLen, builder.length(), 0);
        powerText.setText(builder);
        loadingDialog.dismiss();
    }
}
