/*
 * Lets the user create or edit one alarm. Hour and minute pickers, a volume bar and rows for ring,
 * duration, repeat and label fill the activity's fields, and the save button writes them into an
 * AlarmBean sent through AlarmOps.saveAlarm. Ring, duration and repeat are picked in
 * EditAlarmClockActivity, started with request codes 0, 1 and 2, and onActivityResult parses each
 * result back into those fields. onCreate needs the extras placed by startActivityByType, where
 * setType picks add or edit and an edit also carries the bean and a repeat display string. Any
 * change sets modified, so leaving then asks whether to save, and a successful save hands the bean
 * back to the caller.
 */
package com.torvenia.o2player.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

import com.torvenia.o2player.R;
import com.torvenia.o2player.base.BaseTitleActivity;
import com.torvenia.o2player.common.ThemedAlertDialog;
import com.torvenia.o2player.manager.AlarmOps;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.AlarmBean;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.widget.O2FontButton;
import com.torvenia.o2player.widget.O2FontTextView;
import com.torvenia.o2player.widget.PickerView;
import com.torvenia.o2player.widget.WindowLayoutDialog;
import com.torvenia.o2player.woker.channel.ResultCallBack;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;
import com.valdanor.common.file.TimeUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述： 新、中建闹钟逻辑处理
 * 1.添加闹钟  2.修改闹钟
 */

public class AddAlarmClockActivity extends BaseTitleActivity implements
		View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private PickerView hourPicker;
	private PickerView minutePicker;

	private SeekBar volumeSeekBar;
	private O2FontTextView volumeText;
	private O2FontTextView ringText;
	private O2FontTextView durationText;
	private O2FontTextView repeatText;
	private O2FontTextView labelText;

	private String setType;// "SETTYPE_ADD" "SETTYPE_EDIT"
	private AlarmBean alarmBean;
	/**
	 * One flag per position, 1 meaning the alarm repeats there; set to seven zeros for a new
	 * alarm, taken from the bean on edit, or rebuilt by parseRepeat.
	 */
	private List<Integer> repeatDays;

	private int volume;
	private int duration;
	private String label;
	private int hour;
	private int minute;
	/**
	 * Stays null until a ring is returned from the picker; buildSoundEntity then keeps the bean's
	 * existing sound or picks a default.
	 */
	private MediaMetadata selectedMusic;

	/**
	 * Set by any picker change or row click and read when leaving, to decide whether to offer
	 * saving.
	 */
	private boolean modified = false;

	private WindowLayoutDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadingDialog = new WindowLayoutDialog(this, false);
		// setType must be present, because initViews and onRightButtonClick call equals on it.
		setType = getIntent().getStringExtra("setType");
		alarmBean = (AlarmBean) getIntent()
				.getSerializableExtra("AlarmClockData");
		String repeat = getIntent().getStringExtra("Repeat");
		// initViews must run first: it sets the layout and loads the picker lists that fillData
		// then selects from.
		initViews();
		bindClickListeners();
		fillData(alarmBean, repeat);
	}

	private void playEnterTransition() {
		List<String> hourList = new ArrayList<String>();
		List<String> minuteList = new ArrayList<String>();
		// One loop fills both lists: hours only for i below 24, and both zero-padded to two
		// digits, so each list index equals its value, which fillData relies on when it calls
		// setSelected(hour).
		for (int i = 0; i < 60; i++) {
			if (i < 24) {
				if (i < 10) {
					hourList.add("0" + i);
				} else {
					hourList.add(i + "");
				}
			}
			if (i < 10) {
				minuteList.add("0" + i);
			} else {
				minuteList.add(i + "");
			}
		}
		hourPicker.setData(hourList);
		hourPicker.setOnSelectListener(new PickerView.OnSelectListener() {
			@Override
			public void onSelect(String text) {
				hour = Integer.parseInt(text);
				modified = true;
			}
		});
		minutePicker.setData(minuteList);
		minutePicker.setOnSelectListener(new PickerView.OnSelectListener() {
			@Override
			public void onSelect(String text) {
				minute = Integer.parseInt(text);
				modified = true;
			}
		});
	}

	private void bindClickListeners() {
		findViewById(R.id.lv_Ac_duration).setOnClickListener(this);
		findViewById(R.id.lv_Ac_ring).setOnClickListener(this);
		findViewById(R.id.lv_Ac_lable).setOnClickListener(this);
		findViewById(R.id.lv_Ac_repeat).setOnClickListener(this);
	}

	@Override
	protected void onRightButtonClick() {
		loadingDialog.show();
		// Seconds since the epoch, cast to int. It becomes the ID of a new alarm, and in both
		// modes it is the base that calcAlarmTime offsets.
		int id = (int) (System.currentTimeMillis() / 1000);
		if (setType.equals("SETTYPE_ADD")) {
			alarmBean = new AlarmBean();
			alarmBean.setAlarmID(id);
		}
		// In edit mode this is the bean from the intent, which must therefore have been supplied.
		Assertions.assertNotNull(alarmBean);
		int timeStamp = (int) calcAlarmTime(id);
		alarmBean.setTime(timeStamp);
		alarmBean.setRepeat(repeatDays);
		alarmBean.setSound(buildSoundEntity(alarmBean));
		alarmBean.setVolume(volume);
		alarmBean.setDuration(duration);
		// Saving always marks the alarm active, whatever its earlier state.
		alarmBean.setIsActive(1);
		alarmBean.setLabel(label);
		AlarmOps.saveAlarm(this, new SaveCallback(), alarmBean);
	}

	@Override
	protected void onReturnClick() {
		if (modified) {
			showSaveConfirm();
		} else {
			finish();
		}
	}

	private void initViews() {
		setContentView(R.layout.activity_add_alarm_clock);
		O2FontButton view = (O2FontButton) findViewById(R.id.right_button_1);
		view.setVisibility(View.VISIBLE);
		view.setBackgroundColor(Color.TRANSPARENT);
		view.setOnClickListener(this);

		hourPicker = (PickerView) findViewById(R.id.hour_pv);
		minutePicker = (PickerView) findViewById(R.id.min_pv);
		volumeText = (O2FontTextView) findViewById(R.id.tv_volume_value);
		volumeSeekBar = (SeekBar) findViewById(R.id.sb_regulate_volume);
		volumeSeekBar.setOnSeekBarChangeListener(this);

		durationText = (O2FontTextView) findViewById(R.id.tv_Ac_duration_des);
		repeatText = (O2FontTextView) findViewById(R.id.tv_Ac_repeat_des);
		labelText = (O2FontTextView) findViewById(R.id.tv_Ac_lable_des);
		ringText = (O2FontTextView) findViewById(R.id.tv_Ac_ring_des);
		// The title follows setType; any other value leaves the title unset.
		if (setType.equals("SETTYPE_EDIT")) {
			setTitleText(getString(R.string.edit_alarm));
		}
		if (setType.equals("SETTYPE_ADD")) {
			setTitleText(getString(R.string.add_clock));
		}
		setRightButtonVisible(true);
		setRightButtonText(getString(R.string.save));
		playEnterTransition();
	}

	private void fillData(AlarmBean bean, String repeat) {
		Intent intent = getIntent();
		String timeStamp = null;
		if (bean != null) {
			duration = bean.getDuration();
			volume = bean.getVolume();
			label = bean.getLabel();
			repeatDays = bean.getRepeat();
			// An edited bean must carry a sound, since its name is shown in the ring row.
			Assertions.assertNotNull(bean.getSound());
			ringText.setText(bean.getSound().getName());
			timeStamp = TimeUtil
					.formatTimestamp(TimeUtil.hourMinuteFormat,
							bean.getTime());
		} else {
			ringText.setText(R.string.moco);
			repeatDays = new ArrayList<Integer>();
			for (int i = 0; i < 7; i++) {
				repeatDays.add(0);
			}
			duration = 5;
			volume = 20;
			timeStamp = TimeUtil.formatTimestamp(
					TimeUtil.hourMinuteFormat, -1L);
		}
		// Applies both to a new alarm and to an edited bean with no label.
		if (label == null) {
			label = getString(R.string.new_alarm);
		}
		labelText.setText(label);
		durationText.setText(duration + " " + getString(R.string.minute));
		if (repeat != null) {
			// The repeat extra must contain a comma; only the part after the first one is shown,
			// so "a,b" shows "b".
			repeatText.setText(repeat.split(",")[1]);
		} else {
			repeatText.setText(R.string.ring_once);
		}
		volumeText.setText(volume + "%");
		this.volumeSeekBar.setProgress(volume);
		// timeStamp must be "HH:mm"; the parsed numbers double as picker indices.
		hour = Integer.parseInt(timeStamp.split(":")[0]);
		minute = Integer.parseInt(timeStamp.split(":")[1]);
		hourPicker.setSelected(hour);
		minutePicker.setSelected(minute);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		volume = progress;
		volumeText.setText(volume+"%");
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onClick(View v) {
		// Every click, including the label row and the save button, counts as a change.
		modified = true;
		Intent intent = new Intent(this, EditAlarmClockActivity.class);
		switch (v.getId()) {
		case R.id.lv_Ac_repeat: {
			intent.putExtra("repeatValue", (Serializable) repeatDays);
			intent.putExtra("fragment number", 2);
			startActivityForResult(intent, 2);
			break;
		}
		case R.id.lv_Ac_ring:
			intent.putExtra("fragment number", 0);
			startActivityForResult(intent, 0);
			break;
		case R.id.lv_Ac_lable:
			showLabelDialog();
			break;
		case R.id.lv_Ac_duration: {
			// The current duration text, such as "5" plus the minute unit, is passed so the picker
			// can start from it.
			intent.putExtra("duramin", durationText.getText().toString());
			intent.putExtra("fragment number", 1);
			startActivityForResult(intent, 1);
			break;
		}
		case R.id.right_button_1:
			onRightButtonClick();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a missing result leaves every field as it was.
		if (data != null && resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 0:
				MediaMetadata oneMedia = (MediaMetadata) data
						.getSerializableExtra("result");
				selectedMusic = oneMedia;
				if (oneMedia != null) {
					ringText.setText(oneMedia.title);
				} else {
					ringText.setText(R.string.moco);
				}
				break;
			case 1:
				String text = data.getStringExtra("result");
				// An empty result only resets the shown text to 5 minutes; the duration field
				// keeps its previous value.
				if (text.equals("")) {
					durationText.setText("5" + " " + getString(R.string.minute));
				} else {
					parseDuration(text);
					durationText.setText(text);
				}
				break;
			case 2:
				String repeatData = data.getStringExtra("result");
				parseRepeat(repeatData);
				// parseRepeat reads the raw "." and ":" form first; the display then drops both,
				// so "1:.:3" stores [1, 0, 1] and shows "13", and an all-separator result shows
				// the times string.
				repeatData = repeatData.replace(".", "").replace(":", "");
				if (repeatData.trim().isEmpty()) {
					repeatText.setText(R.string.times);
				} else {
					repeatText.setText(repeatData);
				}
				break;
			default:
				break;
			}
		}
	}

	private void showLabelDialog() {
		final EditText edit = new EditText(this);
		// Labels are capped at 8 characters.
		InputFilter[] filters = { new InputFilter.LengthFilter(8) };
		edit.setFilters(filters);
		AlertDialog.Builder builder = new ThemedAlertDialog(this)
				.setTitle(getString(R.string.lable))
				.setMessage(R.string.edit_name_hint)
				.setView(edit)
				.setPositiveButton(getString(R.string.confirm), null)
				.setNegativeButton(getString(R.string.cancel), null);
		final AlertDialog dialog = builder.create();

		dialog.show();
		// The positive listener is set after show, because the button exists only then; replacing
		// the default listener lets an empty entry keep the dialog open instead of closing it.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The emptiness test trims, but the stored label keeps the text exactly as
						// typed.
						if (TextUtils.isEmpty(edit.getText().toString().trim())) {
							Toast.makeText(AddAlarmClockActivity.this,
									"请输入标签名称！", Toast.LENGTH_SHORT).show();
							return;
						}
						label = edit.getText().toString();
						labelText.setText(label);
						dialog.dismiss();
					}
				});
	}

	/**
	 * 相对时间戳转换为绝对时间
	 * 
	 * @param id
	 *            当前时间
	 * @return 绝对时间
	 */
	private long calcAlarmTime(long id) {
		// Stays -1 if the formatter returns null.
		long runTime = -1;
		String str = TimeUtil.formatTimestamp(
				TimeUtil.hourMinuteFormat, -1L);
		if (str != null) {
			int hourTmp = Integer.parseInt(str.split(":")[0]);
			int minuteTmp = Integer.parseInt(str.split(":")[1]);
			// Offsets the base by the picked time minus the formatted one; with "22:30" formatted
			// and 07:15 picked it is (7-22)*3600 + (15-30)*60 = -54900 seconds, which is below id,
			// so one day is added to give id + 31500 (8 h 45 min ahead).
			runTime = (hour - hourTmp) * 60 * 60 + (minute - minuteTmp) * 60
					+ id;
			// A picked time equal to the formatted one gives exactly id and is not pushed a day
			// ahead.
			if (runTime < id) {
				runTime += 60 * 60 * 24;
			}
		}
		return runTime;
	}

	/**
	 * Null input leaves repeatDays unchanged; otherwise each ":"-separated token becomes 0 if it
	 * is "." and 1 for anything else, so "1:.:3" gives [1, 0, 1].
	 */
	private void parseRepeat(String data) {
		if (data != null) {
			repeatDays = new ArrayList<Integer>();
			String[] re = data.split(":");
			for (int i = 0; i < re.length; i++) {
				if (re[i].equals(".")) {
					repeatDays.add(0);
				} else {
					repeatDays.add(1);
				}
			}
		}
	}

	private void parseDuration(String data) {

		// The exact 5-minute text is matched first because its first two characters, "5 ", would
		// not parse as a number.
		if (data.equals("5" + " " + getString(R.string.minute))) {
			duration = 5;
		} else if (data.contains(getString(R.string.minute))) {
			// Takes the first two characters as the minute count, so "15" plus the unit gives 15.
			duration = Integer.parseInt(data
					.substring(0, 2));
		} else {
			duration = 5;
		}
	}

	private AlarmBean.SoundEntity buildSoundEntity(AlarmBean bean) {
		// An edited alarm keeps its ring unless another one was chosen.
		if (selectedMusic == null && bean.getSound() != null) {
			return bean.getSound();
		}
		AlarmBean.SoundEntity entity = bean.new SoundEntity();
		// With no pick, the default ring depends on the selected device; with no device the else
		// branch is used.
		if (selectedMusic == null) {
			Device device = DeviceManager.getSelectedDevice();
			if (device != null && !Device.isMp01(device)) {
				entity.setItemId("31061");
				entity.setItemType("PROGRAM");
				entity.setProvider("deezer_sdk");
				entity.setName(getString(R.string.moco));
			} else {
				entity.setItemId("ref:collection:3");
				entity.setItemType("playlist");
				entity.setProvider("moco");
				entity.setName(getString(R.string.moco));
			}
		} else {
			entity.setItemId(selectedMusic.meidaId);
			entity.setItemType(selectedMusic.itemType);
			entity.setProvider(selectedMusic.getProvider());
			entity.setName(selectedMusic.title);
		}
		return entity;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// When nothing changed, releasing any key closes the screen and the event still goes to
		// super.
		if (!modified) {
			finish();
		}
		if (modified && keyCode == KeyEvent.KEYCODE_BACK) {
			showSaveConfirm();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	private void showSaveConfirm() {
		new ThemedAlertDialog(this).setMessage(R.string.save_alarm_cofrim)
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Confirming saves, and the screen closes only if SaveCallback
								// reports success.
								onRightButtonClick();
							}
						})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancelling closes the screen and discards the edits.
						finish();
					}
				}).show();
	}

	/**
	 * Hands the saved bean back under "settingAlarmBean" with RESULT_OK.
	 */
	public void returnResult(AlarmBean bean) {
		Intent intent = new Intent();
		intent.putExtra("settingAlarmBean", bean);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	public static void startActivityByType(Activity activity, String type,
			String repeat, AlarmBean data) {
		// Any type other than the two known strings starts nothing.
		Assertions.assertNotNull(type);
		if (type.equals("SETTYPE_ADD")) {
			startAddActivity(activity);
		} else if (type.equals("SETTYPE_EDIT")) {
			startEditActivity(activity, repeat, data);
		}
	}

	private static void startEditActivity(Activity activity, String repeat,
			AlarmBean data) {
		Intent intent = new Intent(activity, AddAlarmClockActivity.class);
		intent.putExtra("AlarmClockData", data);
		intent.putExtra("setType", "SETTYPE_EDIT");
		intent.putExtra("Repeat", repeat);
		// The caller receives the result of an edit under request code 1 and of an add under
		// request code 2.
		activity.startActivityForResult(intent, 1);
	}

	private static void startAddActivity(Activity activity) {
		Intent intent = new Intent(activity, AddAlarmClockActivity.class);
		intent.putExtra("setType", "SETTYPE_ADD");
		activity.startActivityForResult(intent, 2);
	}

	/**
	 * Handles the reply to saveAlarm. It always dismisses the loading dialog first. A "code" of 0
	 * returns the bean and closes the screen, while -100 reports an invalid alarm time. Any other
	 * or missing code reports a failed save, and the screen stays open for another try.
	 */
	private class SaveCallback implements ResultCallBack<JSONObject> {

		@Override
		public void onResponse(JSONObject responce) throws JSONException {
			Logger.debug("AddAlarmClockActivity", responce.toString());
			loadingDialog.dismiss();
			if (responce.has("code") && responce.get("code").equals(0)) {
				Toast.makeText(
						AddAlarmClockActivity.this,
						R.string.alarm_save_successed, Toast.LENGTH_SHORT)
						.show();
				returnResult(alarmBean);
			} else if (responce.has("code")
					&& responce.get("code").equals(-100)) {
				Toast.makeText(AddAlarmClockActivity.this,
						R.string.invlide_AlarmTime, Toast.LENGTH_SHORT).show();

			} else {

				Toast.makeText(AddAlarmClockActivity.this,
						R.string.alarm_save_failed, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onException(Exception e) {
			loadingDialog.dismiss();
			Toast.makeText(AddAlarmClockActivity.this,
					R.string.alarm_save_failed, Toast.LENGTH_SHORT).show();
			Logger.error("AddAlarmClockActivity", e.toString());
		}
	}
}
