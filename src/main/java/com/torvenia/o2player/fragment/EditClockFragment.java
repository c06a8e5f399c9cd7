/*
 * Lets the user pick either the weekdays an alarm repeats on, with one checkbox per day, or a
 * single duration from six minute counts, and hands the result to EditAlarmClockActivity. onAttach
 * picks the mode from the "fragmentName" argument. onActivityCreated loads earlier picks from
 * "repeatValue" and "mDuration" into dayChecked and duration, which OptionAdapter draws. Row
 * clicks and checkbox listeners update the shared dayChecked, selection and selectedIndex. The
 * back key, the return view or the confirm button then calls commitSelection, which builds the
 * result string.
 */
package com.torvenia.o2player.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.EditAlarmClockActivity;
import com.torvenia.o2player.widget.O2FontButton;
import com.torvenia.o2player.widget.O2FontTextView;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;

import java.util.ArrayList;

public class EditClockFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	private String logTag = "EditClockFragment" ;
	private int editMode;
	/**
	 * Listed Sunday first; index i pairs with dayChecked[i] and with entry i of the "repeatValue"
	 * list.
	 */
	private int[] dayNameIds = new int[] { R.string.sunday, R.string.Monday, R.string.Tuesday, R.string.Wednesday, R.string.Tursday, R.string.Friday, R.string.saturday };
	/**
	 * Each entry starts with its number, which getView compares against duration to mark the
	 * earlier choice.
	 */
	private String[] durations;
	/**
	 * Earlier duration text from the "mDuration" argument; it may be null.
	 */
	private String duration;
	private String fragmentName;
	private boolean[] dayChecked = new boolean[7];
	private ListView listView;
	private OptionAdapter optionAdapter;
	private Context context;
	/**
	 * In duration mode this holds the text of the one chosen row; in repeat mode commitSelection
	 * appends the day list to it.
	 */
	private StringBuilder selection;
	/**
	 * editMode holds one of these two values: 1 for the duration list, 0 for the repeat
	 * checkboxes.
	 */
	private final int modeDuration=1;
	private final int modeRepeat=0;
	private O2FontButton rightButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selection = new StringBuilder();

		String text = getString(R.string.minute);
		durations = new String[] { "5 " + text, "10 " + text, "15 " + text, "30 " + text, "60 " + text, "90 " + text };
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_set_clock_repeat, null);
		context = getActivity();
		listView = (ListView) view.findViewById(R.id.lv_repeat);

		optionAdapter = new OptionAdapter();
		listView.setAdapter(optionAdapter);
		listView.setOnItemClickListener(this);

		// o2 font name text view
		O2FontTextView O2FontTextView =(O2FontTextView) view.findViewById(R.id.title_text);
		O2FontTextView.setText(fragmentName);

		rightButton = (O2FontButton) view.findViewById(R.id.right_button);
		rightButton.setBackgroundDrawable(null);
		// Only the two known titles show the right button; its label later decides which branch of
		// onClick runs.
		if (fragmentName.equals(getString(R.string.repeat_set))) {
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setText(R.string.select_all);
		}
		if (fragmentName.equals(getString(R.string.duration))) {
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setText(R.string.confirm);
		}
		rightButton.setTextColor(Color.BLACK);
		rightButton.setOnClickListener(this);

		view.findViewById(R.id.return_view).setOnClickListener(this);

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only duration mode reacts to row clicks; in repeat mode the checkbox listeners set up in
		// getView change the state.
		if (editMode == modeDuration) {
			String item = (String) optionAdapter.getItem(position);

			view.findViewById(R.id.iv_item_duration).setVisibility(View.VISIBLE);
			// This hides the mark on the earlier row. getChildAt counts only the rows on screen,
			// so the index is taken relative to the first visible row, and an off-screen row is
			// skipped.
			if ((selectedIndex != position) && selectedIndex != -1) {
				View previousRow = listView.getChildAt(selectedIndex - listView.getFirstVisiblePosition());
				if (previousRow != null)
					previousRow.findViewById(R.id.iv_item_duration).setVisibility(View.INVISIBLE);
			}
			Assertions.assertNotNull(item);

			// Clearing first keeps exactly one entry in selection, so a later pick replaces the
			// earlier one.
			if (selection.length() > 0)
				selection.delete(0, selection.length());
			selectedIndex = position;
			selection.append(item);
		}
	}

	/**
	 * -1 means no row is chosen yet; getView also sets it when a row matches the earlier duration.
	 */
	private int selectedIndex = -1;

	class OptionAdapter extends BaseAdapter {

		public int getCount() {
			// Seven rows in repeat mode, six durations otherwise.
			return fragmentName.equals(getString(R.string.repeat_set)) ? dayNameIds.length : durations.length;
		}

		public Object getItem(int position) {
			// In repeat mode this returns a string resource id, otherwise the duration text;
			// onItemClick casts to String, so it reads items only in duration mode.
			return fragmentName.equals(getString(R.string.repeat_set)) ? Integer.valueOf(dayNameIds[position]) : durations[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			Assertions.assertNotNull(fragmentName);
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.single_text_view, null);
			}

			O2FontTextView O2FontTextView = (O2FontTextView) convertView.findViewById(R.id.tv_item_set);

			if (editMode == modeRepeat) {

				O2FontTextView.setText(dayNameIds[position]);
				// 需要选中积的checkbox
				final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cb_item_checked);
				checkBox.setVisibility(View.VISIBLE);
				checkBox.setChecked(dayChecked[position]);
				// A new listener is attached at each bind so it writes to the position the row
				// shows now, keeping dayChecked in step with the ticks that notifyDataSetChanged
				// later redraws.
				checkBox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dayChecked[position] = checkBox.isChecked();

					}
				});

			} else if (editMode == modeDuration) {

				O2FontTextView.setText(durations[position]);

				if (duration != null && duration.length() > 0) {

					// Example: duration "15 …" has first char '1', which matches both "10 …" and
					// "15 …"; the second char '5' then picks row 2. Other first digits (5, 3, 6,
					// 9) occur once, so one char is enough.
					if (durations[position].charAt(0) == duration.charAt(0)) {

						// "10", "15" share the first digit, so compare the second one too
						if (duration.charAt(0) == '1') {

							if (duration.charAt(1) == durations[position].charAt(1)) {
								selectedIndex = position;
								convertView.findViewById(R.id.iv_item_duration).setVisibility(View.VISIBLE);

							}
						} else {
							selectedIndex = position;
							convertView.findViewById(R.id.iv_item_duration).setVisibility(View.VISIBLE);
						}

					}
				}

			}

			return convertView;
		}

	}

	@Override
	public void onStart() {
		super.onStart();

		// The view must hold focus to get key events at all.
		getView().setFocusableInTouchMode(true);
		getView().requestFocus();
		getView().setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acting only on ACTION_UP commits once per press, and returning true consumes the
				// back press so default back handling does not run.
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
					switch (editMode) {
						case modeRepeat:
						case modeDuration:
							commitSelection();
							break;
					}

					return true;
				}
				return false;
			}
		});

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The repeat-set title selects checkbox mode. Any other title, including a null-safe
		// non-match, selects duration mode. The title comes from the arguments the host sets.
		fragmentName = getArguments().getString("fragmentName");
		// The mode has to be known before onCreateView builds the adapter, since getView branches
		// on it.
		if (fragmentName.equals(getString(R.string.repeat_set))) {

			editMode = modeRepeat;

		} else {

			editMode = modeDuration;

		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Assertions.assertNotNull(getArguments());
		super.onActivityCreated(savedInstanceState);
		// The values come from the arguments the host set; fragmentName was already read in
		// onAttach, since onAttach and onCreateView call equals on it.
		fragmentName = getArguments().getString("fragmentName");
		// An entry equal to 1 ticks the day at the same index, any other value unticks it; days
		// past the list's size keep their earlier value.
		if (getArguments().get("repeatValue") != null) {

			final ArrayList<Integer> checked = getArguments().getIntegerArrayList("repeatValue");
			for (int i = 0; i < checked.size(); i++) {
				dayChecked[i] = checked.get(i) == 1;
			}
		}
		duration = getArguments().getString("mDuration");
		Logger.debug(logTag, dayChecked.toString());

	}

	public void commitSelection() {
		// Builds seven fields, each ending in ":"; a ticked day gives its name plus a space, an
		// unticked day gives ".". Example with only Monday and Friday ticked: ".:Monday
		// :.:.:.:Friday :.:". In duration mode selection is sent as it stands.
		if (editMode == modeRepeat) {
			for (int i = 0; i < dayChecked.length; i++) {
				selection = dayChecked[i] ? selection.append(context.getString(dayNameIds[i]) + " ") : selection.append(".");
				selection.append(":");
			}
		}
		((EditAlarmClockActivity) getActivity()).finishWithResult(selection.toString());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.return_view:
				commitSelection();
				break;
			case R.id.right_button:

				// The button label serves as state: "select all" ticks every day and switches to
				// reverse select; reverse select flips each day and switches back.
				if (rightButton.getText().toString().equals(getString(R.string.select_all))) {
					for (int i = 0; i < dayChecked.length; i++) {
						dayChecked[i] = true;
					}
					rightButton.setText(R.string.revere_select);
					optionAdapter.notifyDataSetChanged();
				}

				else if (rightButton.getText().toString().equals(getString(R.string.revere_select))) {
					for (int i = 0; i < dayChecked.length; i++) {
						dayChecked[i] = !dayChecked[i];
					}
					rightButton.setText(R.string.select_all);
					optionAdapter.notifyDataSetChanged();
				}

				else if (rightButton.getText().toString().equals(getString(R.string.confirm))) {

					// With no row clicked, the earlier duration is kept, or "5" plus the minute
					// label if there was none.
					if (selection.length() < 1) {
						String defItem = duration == null ? "5 " + getString(R.string.minute) : duration;
						selection = new StringBuilder(defItem);
					}
					commitSelection();

				}
				break;

		}
	}

}
