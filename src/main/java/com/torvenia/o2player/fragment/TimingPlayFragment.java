/*
 * Manages a playback timer on the selected device and shows the time left in the inherited header.
 * initData queries the device's current timer and builds the six minute options. Tapping an option
 * or the cancel button sends a JSON {"timing":N} request through the device worker, where N is an
 * absolute Unix time in seconds, or 0 to cancel. Both kinds of reply go to JsonResultCallback,
 * which starts the one-second countdown in timerHandler or clears it. Pausing without a selection,
 * or returning, clears the handler and finishes the host activity.
 */
package com.torvenia.o2player.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.torvenia.o2player.R;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.widget.O2FontTextView;
import com.torvenia.o2player.woker.channel.O2ChannelWorker;
import com.torvenia.o2player.woker.channel.ResultCallBack;
import com.valdanor.common.file.TimeUtil;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class TimingPlayFragment extends BaseSettingFrament implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView listView;
	private String[] options;
	private O2ChannelWorker timingService;
	private Gson gson;
	private TimingEntityData timingData;
	private TimingOptionAdapter optionAdapter;
	private O2FontTextView cancelButton;
	/**
	 * Message codes for timerHandler: MSG_TICK counts down one second, and MSG_STOP clears the
	 * countdown.
	 */
	private final int MSG_TICK = 2;
	private final int MSG_STOP = 3;
	private long stopStamp;
	private String remainingSuffix;
	/**
	 * Seconds left until the device timer fires. It is recomputed from timingData.timing on each
	 * successful reply and decremented on each tick.
	 */
	private long remainingSeconds;
	private boolean isTimingActive;
	/**
	 * The row whose check mark is shown. A value of -1 means no row, which also makes onPause
	 * finish the activity.
	 */
	private int selectedIndex = -1;

	@Override
	protected void onRightButtonClick() {
	}

	@Override
	protected void onReturnClick() {
		onDestroy();
	}

	@Override
	protected View createContentView() {

		headerText.setText(getString(R.string.noTiming));
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		LinearLayout rootView = new LinearLayout(context);
		rootView.setOrientation(LinearLayout.VERTICAL);
		rootView.setLayoutParams(layoutParams);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		cancelButton = new O2FontTextView(context);
		cancelButton.setLayoutParams(params);
		rootView.addView(cancelButton);
		cancelButton.setText(R.string.cancel);
		cancelButton.setTextSize(17);
		cancelButton.setPadding(20, 20, 20, 20);
		// onClick matches this Integer tag 0 to identify the cancel button.
		cancelButton.setTag(0);
		cancelButton.setOnClickListener(this);
		View view = new View(context);
		view.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 1));
		view.setBackgroundColor(Color.GRAY);
		rootView.addView(view);

		listView = new ListView(context);
		listView.setLayoutParams(params);
		listView.setFocusable(true);
		listView.setItemsCanFocus(true);
		listView.setOnItemClickListener(this);
		listView.setDividerHeight(1);

		optionAdapter = new TimingOptionAdapter();
		listView.setAdapter(optionAdapter);

		headerImage.setImageResource(R.drawable.my_o2_timing_1);

		setTitle(R.string.stop_play_timing);
		rootView.addView(listView);
		return rootView;
	}

	@Override
	protected void initData() {
		Device device = DeviceManager.getSelectedDevice();
		Assertions.assertNotNull(device);
		if (device == null) {
			return;
		}
		timingService = device.getWorker();
		Assertions.assertNotNull(timingService);
		// A reply that carries a data field sets timingData.timing to the device's current timer.
		timingService.queryAlarmTiming(new JsonResultCallback());

		gson = new Gson();

		timingData = new TimingEntityData();
		String unit = getString(R.string.minute);
		// Each label starts with its minute count, which onItemClick parses back out.
		options = new String[] { "5 " + unit, "10 " + unit, "15 " + unit,
				"30 " + unit, "60 " + unit, "90 " + unit };
		remainingSuffix = getString(R.string.after) + getString(R.string.music_pause)
				+ getString(R.string.music_play);

	}

	@Override
	public void onClick(View v) {
		if (v.getTag().equals(0)) {
			// A timing of 0 asks the device to cancel the timer, and the check mark is cleared.
			timingData.timing = 0;
			sendTimingRequest();
			selectedIndex = -1;
			optionAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Reads the label's leading digits: one digit for position 0 and two for every other row.
		// For example, position 0 "5 ..." gives 300 s and position 5 "90 ..." gives 5400 s. The
		// timer is sent as the current time plus that many seconds.
		int d = Integer.parseInt(((String) optionAdapter.getItem(position))
				.substring(0, position == 0 ? 1 : 2)) * 60;
		timingData.timing = (int) (System.currentTimeMillis() / 1000L) + d;
		sendTimingRequest();
		ImageView checkImage = (ImageView) view.findViewById(R.id.iv_check);
		Assertions.assertNotNull(optionAdapter.getItem(position));
		checkImage.setVisibility(View.VISIBLE);
		selectedIndex = position;
		Logger.debug("TimingPlayFragment", "" + timingData.timing);
		optionAdapter.notifyDataSetChanged();
	}

	private void sendTimingRequest() {
		// Shows the loading dialog, which the callback dismisses. Any running countdown stops here
		// and restarts only on a successful reply.
		loadingDialog.show();
		String alarmTimingStr = gson.toJson(timingData);
		Logger.debug("TimingPlayFragment", alarmTimingStr);
		timingService.setAlarmTiming(new JsonResultCallback(), alarmTimingStr);
		if (timerHandler.hasMessages(MSG_TICK)) {
			timerHandler.removeMessages(MSG_TICK);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pausing with no option chosen ends the host activity.
		if (selectedIndex == -1) {
			onDestroy();
		}
	}

	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		isTimingActive = args.getBoolean("isTiming", false);
		stopStamp = args.getLong("StopStamps");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears all pending ticks so that no header update runs after destroy, then finishes the
		// host activity.
		timerHandler.removeCallbacksAndMessages(null);
		getActivity().finish();
	}

	class TimingOptionAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return options.length;
		}

		@Override
		public Object getItem(int position) {
			return options[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(context,
						R.layout.fragment_timing_fragment_item, null);
			}
			((O2FontTextView) convertView.findViewById(R.id.tv_timing))
					.setText((String) getItem(position));
			// The check mark follows selectedIndex, so recycled rows never keep a stale mark.
			convertView.findViewById(R.id.iv_check).setVisibility(
					selectedIndex == position ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
	}

	private class JsonResultCallback implements ResultCallBack<JSONObject> {

		@Override
		public void onResponse(JSONObject result) throws JSONException {

			Logger.debug("TimingPlayFragment", result.toString());
			loadingDialog.dismiss();
			// A reply that carries data overwrites the local timer with the device's value. A
			// reply without data shows the success toast.
			if (result.has("data")) {
				timingData.timing = Integer.parseInt(result.get("data")
						.toString());
			} else {
				Toast.makeText(context, R.string.timing_set_success,
						Toast.LENGTH_LONG).show();
			}
			// Success requires a code equal to Integer 0. A zero timer posts MSG_STOP. Otherwise
			// the current time is subtracted from timing; for example, timing 1000600 at time
			// 1000000 gives 600. MSG_TICK is then sent at once, so the first tick shows 599.
			if (result.has("code") && result.get("code").equals(0)) {
				if (timingData.timing == 0) {
					timerHandler.sendEmptyMessage(MSG_STOP);
				} else {
					remainingSeconds = timingData.timing
							- (System.currentTimeMillis() / 1000L);
					headerText.setText(TimeUtil.formatDuration(remainingSeconds)
							+ remainingSuffix);
					timerHandler.sendEmptyMessage(MSG_TICK);
				}
			} else {
				Toast.makeText(context, R.string.setting_failed,
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onException(Exception e) {
			loadingDialog.dismiss();
			Toast.makeText(context, R.string.setting_failed, Toast.LENGTH_SHORT)
					.show();
			Logger.debug("TimingPlayFragment", e.toString());
		}
	}

	/**
	 * Gson serialises this as {"timing":N}.
	 */
	class TimingEntityData {
		int timing;
	}

	private Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Decrements before displaying and reschedules only while more than one second
			// remains. For example, 3 ticks to 2 and reschedules, then 2 ticks to 1 and the done
			// text replaces the countdown.
			if (msg.what == MSG_TICK) {
				remainingSeconds--;
				headerText.setText(TimeUtil.formatDuration(remainingSeconds)
						+ remainingSuffix);
				if (remainingSeconds > 1L) {
					timerHandler.sendEmptyMessageDelayed(MSG_TICK, 1000L);
				} else {
					headerText.setText(context
							.getString(R.string.TimingIsDone));
				}
			}
			if (msg.what == MSG_STOP) {
				// Removes any queued tick so the countdown cannot overwrite the no-timing text.
				if (timerHandler.hasMessages(MSG_TICK)) {
					timerHandler.removeMessages(MSG_TICK);
				}
				headerText.setText(R.string.noTiming);
			}
			super.handleMessage(msg);
		}
	};

}
