/*
 * Lists the alarms stored on the device, lets the user toggle, edit, add and delete them, and
 * keeps a local sorted copy in step with the device's answers. On creation the list is wired up
 * and AlarmOps fetches all alarms. Their JSON data is parsed with Gson into the alarms list that
 * the adapter reads. Adding and editing happen in AddAlarmClockActivity; its result comes back
 * through onActivityResult and is merged into the list by request code. Toggles and deletions are
 * sent through AlarmOps, with a loading dialog shown until the callback answers.
 */
package com.torvenia.o2player.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvenia.o2player.R;
import com.torvenia.o2player.base.BaseTitleActivity;
import com.torvenia.o2player.common.ThemedAlertDialog;
import com.torvenia.o2player.manager.AlarmOps;
import com.torvenia.o2player.manager.DeleteDialogFactory;
import com.torvenia.o2player.model.AlarmBean;
import com.torvenia.o2player.widget.O2FontTextView;
import com.torvenia.o2player.widget.WindowLayoutDialog;
import com.torvenia.o2player.woker.channel.ResultCallBack;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;
import com.valdanor.common.file.TimeUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SetAlarmClockActivity extends BaseTitleActivity implements
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private ListView alarmListView;
	private AlarmAdapter alarmAdapter;
	/**
	 * Backing list for AlarmAdapter. The list callback can replace it with a new instance, so
	 * every adapter method reads this field rather than a saved reference.
	 */
	private List<AlarmBean> alarms = new ArrayList<AlarmBean>();
	private Context context = SetAlarmClockActivity.this;
	/**
	 * String ids indexed 0 to 6 by position in an alarm's repeat list.
	 */
	private int[] weekdayNames = { R.string.sunday, R.string.Monday,
			R.string.Tuesday, R.string.Wednesday, R.string.Tursday,
			R.string.Friday, R.string.saturday };
	private WindowLayoutDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_alarm_clock);
		loadingDialog = new WindowLayoutDialog(this, false);
		playEnterTransition();
		loadAlarms();
	}

	private void playEnterTransition() {
		findViewById(R.id.rl_add_alarm_set_activity).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AddAlarmClockActivity.startActivityByType(
								SetAlarmClockActivity.this,
								"SETTYPE_ADD", null, null);
					}
				});
		alarmListView = (ListView) findViewById(R.id.lv_all_alarm_clock);
		alarmAdapter = new AlarmAdapter();
		alarmListView.setAdapter(alarmAdapter);
		setTitleText(getString(R.string.set_alarm));
		setRightButtonVisible(false);
		alarmListView.setOnItemClickListener(this);
		alarmListView.setOnItemLongClickListener(this);
	}

	@Override
	protected void onRightButtonClick() {

	}

	@Override
	protected void onReturnClick() {
		finish();
	}

	void deleteAlarm(int alarmID) {
		loadingDialog.show();
		// The answer to a delete goes to AlarmListCallback, which dismisses the loading dialog and
		// ignores any response whose type is present and is not LIST_ALARM.
		AlarmOps.deleteAlarm(new AlarmListCallback(), alarmID);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row's tag holds the label and repeat text built in getView; it is passed on as a
		// string together with the alarm itself.
		AddAlarmClockActivity.startActivityByType(this,
				"SETTYPE_EDIT", view.getTag().toString(),
				alarms.get(position));
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		confirmDelete(position);
		return true;
	}

	private void dismissLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	private void loadAlarms() {
		AlarmOps.runWithProgress(this, new AlarmListCallback(), loadingDialog);
	}

	class AlarmAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			return getAlarm(position);
		}

		@Override
		public int getCount() {
			return alarms == null ? 0 : alarms.size();

		}

		public AlarmBean getAlarm(int position) {
			// Returns null for a position past the end instead of throwing, so callers receive
			// null there.
			if (position >= alarms.size())
				return null;
			return alarms.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.item_clock, null);
			}
			AlarmBean alarm = alarms.get(position);
			O2FontTextView tvname = (O2FontTextView) convertView
					.findViewById(R.id.tv_clock_name);
			O2FontTextView tvrepeat = (O2FontTextView) convertView
					.findViewById(R.id.tv_clock_des);
			ToggleButton tb_clock_status = (ToggleButton) convertView
					.findViewById(R.id.tb_clock_status);
			// The old listener is removed before setChecked because a recycled row keeps its
			// previous listener. Setting the state would otherwise fire that listener and send a
			// request for the alarm the row used to show.
			tb_clock_status.setOnCheckedChangeListener(null);
			tb_clock_status.setChecked(alarm.getIsActive() == 1);
			CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						final boolean isChecked) {
					// The alarm id is read when the toggle changes, using the position captured
					// for this row.
					int alarmID = alarmAdapter.getAlarm(position).getAlarmID();
					loadingDialog.show();
					AlarmOps.setAlarmEnabled(isChecked, alarmID,
							new ResultCallBack<JSONObject>() {

								@Override
								public void onResponse(JSONObject result)
										throws JSONException {
									// The local active flag is updated only when the answer has
									// code 0; otherwise only the loading dialog is closed.
									if (result.has("code")
											&& result.get("code").equals(0)) {
										if (isChecked) {
											alarms.get(position).setIsActive(1);
										} else {
											alarms.get(position).setIsActive(0);
										}
									}
									dismissLoading();
								}

								@Override
								public void onException(Exception e) {
									dismissLoading();
								}
							});
				}
			};
			tb_clock_status.setOnCheckedChangeListener(listener);
			tvname.setText(TimeUtil.formatTimestamp(
					TimeUtil.hourMinuteFormat,
					alarm.getTime()));
			SpannableStringBuilder sb = new SpannableStringBuilder();
			// Builds the second line of the row. For example, label Gym with repeat
			// [0,1,0,1,0,0,0] gives Gym, a comma and space, then the Monday and Wednesday names,
			// each followed by a space. With no 1 in the list, the label is followed by a comma
			// and the times string instead.
			if (alarm.getLabel().trim().isEmpty()) {
				sb.append(getString(R.string.unnamed));
			} else {
				sb.append(alarm.getLabel());
			}
			List<Integer> repeats = alarm.getRepeat();
			if (repeats.contains(1)) {
				sb.append(", ");
			} else {
				sb.append("," + getString(R.string.times));
			}
			// repeat flags are ordered Sunday to Saturday
			int i = 0;
			for (Integer integer : repeats) {
				if (integer == 1) {
					sb.append(getString(weekdayNames[i]) + " ");
				}
				i++;
			}
			convertView.setTag(sb);
			tvrepeat.setText(sb);
			return convertView;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			AlarmBean bean = (AlarmBean) data
					.getSerializableExtra("settingAlarmBean");
			Assertions.assertNotNull(bean);
			// Request code 2 adds a new alarm and request code 1 replaces the alarm with the same
			// id; the list is re-sorted in both cases. An edited alarm whose id is not in the list
			// changes nothing.
			switch (requestCode) {
			case 2:
				alarms.add(bean);
				Collections.sort(alarms);
				alarmAdapter.notifyDataSetChanged();
				break;
			case 1:
				for (int i = 0; i < alarms.size(); i++) {
					if (alarms.get(i).getAlarmID() == bean.getAlarmID()) {
						alarms.remove(i);
						alarms.add(bean);
						Collections.sort(alarms);
						alarmAdapter.notifyDataSetChanged();
						break;
					}
				}
				break;
			default:
				break;
			}

		}
	}

	public void confirmDelete(final int position) {
		AlertDialog dialog = DeleteDialogFactory.createDeleteDialog(context,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The alarm is removed from the local list right after the request is
						// sent, without waiting for the device's answer.
						AlarmBean alarm = alarmAdapter.getAlarm(position);
						Assertions.assertNotNull(alarm);
						deleteAlarm(alarm.getAlarmID());
						alarms.remove(alarm);
						alarmAdapter.notifyDataSetChanged();
					}

				});
		ThemedAlertDialog.styleButtons(context, dialog);
	}

	private class AlarmListCallback implements ResultCallBack<JSONObject> {

		@Override
		public void onResponse(JSONObject response) throws JSONException {
			loadingDialog.dismiss();
			// A response of any other type is only logged after the dialog closes; a response
			// without a type field is parsed as a list.
			if (response.has("type")
					&& !response.get("type").equals("LIST_ALARM")) {
				Logger.debug("SetAlarmClockActivity", response.toString());
				return;
			}
			Logger.debug("SetAlarmClockActivity", response.toString());
			String alarmsJson = response.getString("data");
			Gson converter = new Gson();
			Type type = new TypeToken<ArrayList<AlarmBean>>() {
			}.getType();
			// A data value that Gson turns into null, such as JSON null, leaves an empty list
			// instead of a null field.
			if (converter.fromJson(alarmsJson, type) != null) {
				alarms = converter.fromJson(alarmsJson, type);
			} else {
				alarms.clear();
			}
			// AlarmBean is Comparable, so the list is kept in its natural order after every load,
			// add and edit.
			Collections.sort(alarms);
			alarmAdapter.notifyDataSetChanged();
		}

		@Override
		public void onException(Exception e) {
			Toast.makeText(context, getString(R.string.setting_failed),
					Toast.LENGTH_SHORT).show();
			loadingDialog.dismiss();
			Logger.error("SetAlarmClockActivity", e.toString());
		}
	}
}
