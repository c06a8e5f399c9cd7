/*
 * Lets the user pick which music service supplies an alarm ring, as a list inside an
 * EditAlarmClockActivity. onCreate takes the selected device's services, drops entries whose
 * provider is "o2", renames the first "moco" provider to "deezer_sdk" on devices below protocol
 * 5.1, and on newer devices inserts a My Music entry. onCreateView binds that list to
 * RingServiceAdapter. Tapping a row passes the chosen service back to the activity, and the return
 * button ends the activity with a null result.
 */
package com.torvenia.o2player.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.EditAlarmClockActivity;
import com.torvenia.o2player.common.ToastUtils;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.MusicService;
import com.torvenia.o2player.widget.O2FontTextView;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;

import java.util.ArrayList;

public class SelectRingFragment extends Fragment implements
		AdapterView.OnItemClickListener {
	private ListView listView;
	/**
	 * Set in onCreate from the hosting activity and used in onStart to register this fragment as
	 * the current one.
	 */
	FragmentRegistry host;
	private Context context;
	private final String tag = "SelectRingFragment";
	private ArrayList<MusicService> services;
	private RingServiceAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A host that does not implement FragmentRegistry leaves host null, and onStart() then fails on
		// host.setCurrentFragment.
		try {
			host = (FragmentRegistry) getActivity();
		} catch (ClassCastException e) {
			Logger.debug(tag, "class cast exception");
		}
		context = getActivity();

		// filterServices runs only for a non-empty list; a null list from the device is stored as
		// is.
		Device device = DeviceManager.getSelectedDevice();
		Assertions.assertNotNull(device);
		// With no selected device, services is left empty so the adapter shows an empty list.
		if (device == null) {
			super.onCreate(savedInstanceState);
			services = new ArrayList<MusicService>();
			return;
		}
		services = device.getServices();
		if (services != null && services.size() >= 1) {
			filterServices(device, services);
		}
		super.onCreate(savedInstanceState);
	}

	/**
	 * Works on the services field. The order matters: "o2" entries are removed first, so the My
	 * Music entry, which also has provider "o2" and is added last, stays in the list.
	 */
	private void filterServices(Device device, ArrayList<MusicService> services) {
		Assertions.assertNotNull(device);
		Assertions.assertNotNull(services);
		for (int i = 0; i < this.services.size(); i++) {
			if (this.services.get(i).getProvider().equals("o2")) {
				this.services.remove(i);
			}
		}
		for (int i = 0; i < this.services.size(); i++) {
			// Below protocol 5.1 only the first "moco" entry is renamed, and then the loop stops;
			// for example, version 5.0 with [a, moco, moco] renames index 1 only.
			if (!(device.getProtocolVersion() >= 5.1f)
					&& this.services.get(i).getProvider().equals("moco")) {
				this.services.get(i).setProvider("deezer_sdk");
				break;
			}
		}

		// Devices at 5.1 or above get the My Music entry; older ones keep the list as filtered
		// above.
		if (!(device.getProtocolVersion() >= 5.1f)) {
			return;
		}
		// 添加我的音乐选项
		addMyMusicService();
	}

	/**
	 * Inserts at index 1, or at the start when the list is empty, as a list whose only entry was
	 * "o2" is after removal.
	 */
	private void addMyMusicService() {
		MusicService myMusicService = new MusicService();
		myMusicService.setName(getResources().getString(R.string.my_musics));
		myMusicService.setProvider("o2");
		// For example, [a, b] becomes [a, My Music, b].
		services.add(Math.min(1, services.size()), myMusicService);
	}

	@Override
	public void onStart() {
		// Registers the fragment before calling super.onStart, so host must already have been set
		// in onCreate.
		host.setCurrentFragment(this);
		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated with the stored activity context and no parent, so the
		// container's layout params are not applied.
		View view = View.inflate(context, R.layout.fragment_select_ring, null);
		listView = (ListView) view.findViewById(R.id.lv_all_service);
		adapter = new RingServiceAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		view.findViewById(R.id.right_button).setVisibility(View.GONE);
		O2FontTextView title = (O2FontTextView) view
				.findViewById(R.id.title_text);
		title.setText(R.string.selectRing);
		view.findViewById(R.id.return_view).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						exitToEditor();
					}
				});
		return view;
	}

	class RingServiceAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return services.size();
		}

		@Override
		public Object getItem(int position) {
			return services.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Recycled rows are plain O2FontTextViews, so every call resets the text,
				// drawables, size and padding in full.
				convertView = new O2FontTextView(context);
			}
			MusicService service = (MusicService) getItem(position);

			((O2FontTextView) convertView).setText(service.name);

			Drawable start;

			int resId = MusicService.getLogoIdAtRing(service);
			// A value of -1 means the service has no ring logo, so the radio selector drawable is
			// used instead.
			if (resId == -1) {
				start = getResources().getDrawable(
						R.drawable.left_channel_image_selector_radio);
			} else {
				start = getResources().getDrawable(resId);
			}
			// The left icon is drawn at two thirds of its intrinsic size; for example, 90 by 60 px
			// becomes 60 by 40.
			start.setBounds(0, 0, (int) (start.getIntrinsicWidth() / 1.5),
					(int) (start.getIntrinsicHeight() / 1.5));

			Drawable end = getResources().getDrawable(R.drawable.arrow_right);
			end.setBounds(0, 0, end.getIntrinsicWidth(),
					end.getIntrinsicHeight());
			((O2FontTextView) convertView).setCompoundDrawables(start, null,
					end, null);

			((O2FontTextView) convertView).setGravity(Gravity.CENTER_VERTICAL);
			((O2FontTextView) convertView).setTextSize(getResources().getDimension(
					R.dimen.base_textsize_small));
			((O2FontTextView) convertView).setHeight((int) getResources().getDimension(
					R.dimen.item_height));
			int padding = (int) getResources().getDimension(
					R.dimen.activity_horizontal_margin);
			// Vertical padding shrinks as screen density grows; for example, a density of 2 gives
			// 15 px top and bottom.
			int top = (int) (30 / ToastUtils.getScreenDensity((Activity) context));
			convertView.setPadding(padding, top, padding, top);
			((O2FontTextView) convertView).setCompoundDrawablePadding(padding);
			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Entries with provider "o2", such as the My Music entry, open the my-music detail, and
		// other providers open the generic ring detail. Both casts require the host to be an
		// EditAlarmClockActivity.
		MusicService service = (MusicService) adapter.getItem(position);
		if (service.getProvider().equals("o2")) {
			((EditAlarmClockActivity) context).showMyMusicsRingDetail(service);
		} else {
			((EditAlarmClockActivity) context).showRingDetail(service);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Ends the host activity with a null result, then runs the fragment's destroy callback
	 * directly.
	 */
	public void exitToEditor() {
		((EditAlarmClockActivity) getActivity()).finishWithResult(null);
		onDestroy();
	}
}
