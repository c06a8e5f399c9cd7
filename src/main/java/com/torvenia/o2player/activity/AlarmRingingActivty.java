package com.torvenia.o2player.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.torvenia.o2player.R;
import com.torvenia.o2player.base.DeviceAwareActivity;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.widget.O2FontTextView;
import com.torvenia.o2player.woker.channel.O2BaseCallBack;
import com.valdanor.common.Logger;
import com.valdanor.common.file.TimeUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shown while an alarm of the selected device rings. The "jsonString" extra is either the data of
 * an ALARM_RING_UP notification (an alarm with alarmID, label and time) or the saveAlarmState of a
 * GET_ALL_STATUS reply ({"alarmID":n,"ringUp":true}); fields missing from it fall back to the
 * unnamed label and the current time. The stop button sends ALARM_INVALID for the alarm and closes
 * the screen once the device accepts it; NotifyServlet also closes it when the device reports
 * ALARM_INVALID.
 */
public class AlarmRingingActivty extends DeviceAwareActivity {

    private static final String TAG = AlarmRingingActivty.class.getSimpleName();

    private O2FontTextView timeText;
    private O2FontTextView labelText;
    /**
     * Stays -1 until showAlarm reads an id. An id missing from the data also gives -1, and
     * stopAlarm sends whatever is here.
     */
    private int alarmID = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The alarm may ring while the phone is locked or asleep.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_alarm_ringing);
        timeText = (O2FontTextView) findViewById(R.id.tv_alarm_time);
        labelText = (O2FontTextView) findViewById(R.id.tv_alarm_label);
        findViewById(R.id.btn_stop_alarm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAlarm();
            }
        });
        showAlarm(getIntent().getStringExtra("jsonString"));
    }

    /**
     * A second ring while this screen is on top arrives here (it is started with SINGLE_TOP).
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls now see the latest ring's data and not the first ring's.
        setIntent(intent);
        showAlarm(intent.getStringExtra("jsonString"));
    }

    private void showAlarm(String jsonString) {
        // Starts empty, so missing or unparsable data still shows the fallbacks below.
        JSONObject alarm = new JSONObject();
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                alarm = new JSONObject(jsonString);
            } catch (JSONException e) {
                Logger.error(TAG, "bad alarm data: " + jsonString);
            }
        }
        // Every call resets alarmID, so after a second ring the stop button sends the newer id.
        alarmID = alarm.optInt("alarmID", -1);
        String label = alarm.optString("label", "").trim();
        // A label made only of spaces also shows as unnamed.
        labelText.setText(label.isEmpty() ? getString(R.string.unnamed) : label);
        // "time" is in seconds; -1 shows the current time.
        timeText.setText(TimeUtil.formatTimestamp(TimeUtil.hourMinuteFormat, alarm.optLong("time", -1L)));
    }

    private void stopAlarm() {
        Device device = DeviceManager.getSelectedDevice();
        if (device == null) {
            // Without a device there is nothing left to stop.
            finish();
            return;
        }
        JSONObject data = new JSONObject();
        try {
            data.put("alarmID", alarmID);
        } catch (JSONException e) {
            Logger.error(TAG, e.toString());
        }
        device.getWorker().setAlarmInvalid(new O2BaseCallBack() {
            @Override
            public void onResponse(JSONObject response) throws JSONException {
                super.onResponse(response);
                // code is read after super.onResponse has handled the reply. Only 0 closes the
                // screen; any other code leaves it open so stop can be pressed again.
                if (code == 0) {
                    finish();
                } else {
                    Toast.makeText(AlarmRingingActivty.this, R.string.operate_failed, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onException(Exception e) {
                super.onException(e);
                // A failed request also leaves the screen open for another try.
                Toast.makeText(AlarmRingingActivty.this, R.string.request_failed, Toast.LENGTH_SHORT).show();
            }
        }, data.toString());
    }
}
