/*
 * Shows the selected device's custom playlists in a grid, with fixed entries for favorites and
 * play history, and lets the user open, create, rename and delete them. A load starts from
 * onResume or from a LastUpdateManager notification and goes through loadPlaylists, which either
 * resolves the device first or asks PlayListDataManager for the lists. Results land in the static
 * playLists list and reach the screen only through the Handler: message 0 pushes playLists into
 * the adapter, -1 and -2 end a load in failure, and 1 shows the progress dialog. Edit mode,
 * toggled by the edit button, turns grid taps into rename and delete instead of opening.
 */
package com.torvenia.o2player.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.FragmentChangeActivity;
import com.torvenia.o2player.adapter.PlayListGridAdapter;
import com.torvenia.o2player.base.SimpleCallback;
import com.torvenia.o2player.common.ThemedAlertDialog;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.manager.LastUpdateManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.gson.PlayListBean;
import com.torvenia.o2player.playlist.PlayListApi;
import com.torvenia.o2player.playlist.PlayListCallback;
import com.torvenia.o2player.playlist.PlayListDataManager;
import com.torvenia.o2player.widget.LengthLimitWatcher;
import com.torvenia.o2player.widget.O2FontEditText;
import com.torvenia.o2player.widget.O2FontTextView;
import com.torvenia.o2player.widget.PlayQueueView;
import com.torvenia.o2player.widget.ViewVisibility;
import com.torvenia.o2player.widget.WindowLayoutDialog;
import com.torvenia.o2player.woker.channel.ResultCallBack;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayListsFragment extends Fragment implements View.OnClickListener,
		PlayListGridAdapter.PlayListActionListener, Observer {
	private String TAG = "PlayListsFragment";
	/**
	 * Static, so the list is shared by every instance and outlives the fragment; deviceListener
	 * replaces the object rather than filling it, so the adapter only sees the new list once
	 * message 0 calls setPlayLists.
	 */
	public static List<PlayListBean> playLists = new ArrayList<>();

	private GridView gridView;
	private PlayListGridAdapter adapter;
	private View rootView;
	private Context context;
	private O2FontTextView editButton, retryText;
	/**
	 * While set, onItemClick ignores taps and onItemTitleClick offers a rename; the edit button
	 * and onHiddenChanged are the places that flip it.
	 */
	private boolean editMode;
	/**
	 * Shown by message 1 and by onItemDeleteClick while a request runs, and cancelled by messages
	 * 0, -1 and -2 when it ends.
	 */
	private WindowLayoutDialog renameDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered here and removed in onPause, so update() only reloads while the fragment is
		// resumed.
		LastUpdateManager.getInstance().addObserver(this);
		Device device = DeviceManager.getSelectedDevice();

		ViewVisibility.hide(retryText);
		if (device != null) {
			// Three cases: a device whose version is not fetched yet gets an empty grid and the
			// retry prompt; one below protocol 5.1, for example 5.0, gets an empty grid, a cleared
			// play queue and the version hint; 5.1 or above loads its playlists. With no selected
			// device nothing changes.
			if (!device.versionFetched){
				playLists.clear();
				adapter.setPlayLists(playLists);
				retryDeviceLoad(device);
			}else if(5.1f > device.getProtocolVersion()){
				PlayQueueView.getInstance().clearItems();
				playLists.clear();
				adapter.setPlayLists(playLists);
				retryText.setText(getString(R.string.verison_hint));
				ViewVisibility.show(retryText);
			}else {
				loadPlaylists(device);
			}
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		LastUpdateManager.getInstance().deleteObserver(this);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		rootView = inflater.inflate(R.layout.fragment_play_lists, container,
				false);

		renameDialog = new WindowLayoutDialog(context, true);
		initViews();
		initAdapter();
		return rootView;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Only hiding ends edit mode, so the fragment comes back in normal mode; showing it again
		// changes nothing.
		if (hidden) {
			if (!editMode) {
				return;
			}
			editMode = !editMode;
			setEditMode(editMode);
		}
	}

	private void initViews() {
		gridView = (GridView) rootView.findViewById(R.id.gv_play_lists);
		retryText = (O2FontTextView) rootView.findViewById(R.id.retry);
		editButton = (O2FontTextView) rootView.findViewById(R.id.tv_edit);
		editButton.setOnClickListener(this);

		rootView.findViewById(R.id.txtview_my_favorites).setOnClickListener(
				this);
		rootView.findViewById(R.id.txtview_play_history).setOnClickListener(
				this);
		rootView.findViewById(R.id.iv_showLeftMenu).setOnClickListener(this);
	}

	private void initAdapter() {
		// The adapter starts with the current static list; later replacements reach it through
		// setPlayLists.
		adapter = new PlayListGridAdapter(playLists, getActivity());
		adapter.setActionListener(this);
		gridView.setAdapter(adapter);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// -2: a retried status fetch failed; only the dialog is closed, because
			// retryDeviceLoad re-arms the prompt itself.
			case -2:
				if (renameDialog != null && renameDialog.isShowing()){
					renameDialog.cancel();
				}
				break;
			// -1: a load failed; after the dialog closes, showLoadError offers a retry.
			case -1:
				if (renameDialog != null && renameDialog.isShowing()){
					renameDialog.cancel();
				}
				showLoadError();
				break;
			case 0: // update
				// Success path: hide any retry prompt, close the dialog and hand the current
				// static list to the adapter.
				ViewVisibility.hide(retryText);
				if (renameDialog != null && renameDialog.isShowing()){
					renameDialog.cancel();
				}
				if (adapter != null){
					adapter.setPlayLists(playLists);
				}
				break;
			// 1: a load is starting, so the progress dialog is shown.
			case 1:
				if (renameDialog != null){
					renameDialog.showSafely();
				}
				break;
			}
		}
	};

	private SimpleCallback deviceListener = new SimpleCallback() {
		@Override
		public void handleInput(Object data) {
			updatePlayLists((List<PlayListBean>) data);
		}

		public void updatePlayLists(List<PlayListBean> playLists) {
			// A null result becomes an empty list, so message 0 shows an empty grid instead of
			// giving null to the adapter.
			if (playLists != null) {
				PlayListsFragment.playLists = playLists;
			} else {
				PlayListsFragment.playLists = new ArrayList<>();
			}
			// Both outcomes are posted 500 ms later, as message 0 here or -1 below, so the UI work
			// runs on the Handler's thread.
			if (handler != null)
				handler.sendEmptyMessageDelayed(0, 500);
		}

		@Override
		public void handleResult(Object result) {
			if (handler != null) {
				handler.sendEmptyMessageDelayed(-1, 500);
			}
		}
	};

	/**
	 * 转为完成按钮
	 */
	private void setEditMode(boolean editable) {
		// Before onCreateView these views are null and the call does nothing.
		if (editButton == null || adapter == null)
			return;
		if (editable) {
			editButton.setText(R.string.over);
			adapter.setEditable(true);
		} else {
			editButton.setText(R.string.edit);
			adapter.setEditable(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_showLeftMenu:
			((FragmentChangeActivity) getActivity()).showLeftMenu(v);
			break;

		case R.id.tv_edit: // change edit mode
			editMode = !editMode;
			setEditMode(editMode);
			break;

		case R.id.txtview_play_history:
			// History is opened with position -1 because it has no slot in playLists; openPlayList
			// also marks it unEditable.
			openPlayList("id:playlist:history",
					getString(R.string.play_history), -1);
			break;

		case R.id.txtview_my_favorites:
			openFavorites();
			break;
		}
	}

	@Override
	public void onItemLongClick(View view, int position) {

	}

	/**
	 * Position 0 is the add button, the others open a playlist.
	 * Nothing happens in edit mode.
	 */
	@Override
	public void onItemClick(View view, int position) {
		if (position == 0) {// add button
			// New playlists are only offered on devices with protocol 5.1 or higher, the same
			// threshold onResume() uses.
			if (!editMode && 5.1f <=DeviceManager.getSelectedDevice().getProtocolVersion()) {
				createPlaylist();
			}
		} else { // select a playlist
			// The grid's first cell is the add button, so grid position 3 maps to playLists index
			// 2.
			int _position = position - 1;
			if (!editMode) {
				if (playLists == null || playLists.get(_position) == null)
					return;
				openPlayList(playLists.get(_position).getId(),
						playLists.get(_position).getTitle(), _position);
			}
		}
	}

	// 修改 item_title的名字
	@Override
	public void onItemTitleClick(O2FontTextView item_title, int position) {
		if (editMode) {
			// Unlike onItemClick, position is used here directly as the playLists index.
			final PlayListBean playList = playLists.get(position);
			final O2FontEditText editText = new O2FontEditText(getActivity());
			editText.setHint(playList.getTitle());
			// LengthLimitWatcher is given 20 as its limit.
			editText.addTextChangedListener(new LengthLimitWatcher(
					editText, getActivity(), null, 20));
			new ThemedAlertDialog(getActivity())
			.setTitle(R.string.rename_playlist)
			.setView(editText)
			.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							String text = editText.getText()
									.toString();
							// The old title is only a hint, so confirming without typing gives
							// empty text and the toast instead of a rename.
							if (TextUtils.isEmpty(text)) {
								Toast.makeText(getActivity(),
										R.string.rename_hint_empty1,
										Toast.LENGTH_SHORT)
										.show();
							} else {
								renamePlaylist(playList, text);
							}
						}
					}).setNegativeButton(R.string.cancel, null)
					.show();
		}

	}

	/**
	 * Asks for confirmation before deleting the playlist at the given position.
	 */
	@Override
	public void onItemDeleteClick(View view, final int position) {
		// Each dialog button ends in message 0, which cancels this dialog again.
		if (renameDialog != null)
			renameDialog.show();
		new ThemedAlertDialog(getActivity())
				.setTitle(R.string.hint)
				.setMessage(
						getString(R.string.delete_confrim).replace("？", " ")
								+ getString(R.string.playlist)
								+ ":"
								+ playLists.get(position).getTitle()+" ?")
				.setPositiveButton(R.string.confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The delete is sent through PlayListApi.loadPlayList with the
								// playlist id; code 0 removes the entry locally, any other code or
								// an exception shows remove_playlist_failed, and message 0
								// refreshes the grid either way.
								PlayListApi.loadPlayList(playLists.get(position).getId(), new ResultCallBack<JSONObject>() {
									@Override
									public void onResponse(JSONObject result) throws JSONException {
										if(result.has("code") && result.getInt("code") == 0){
											playLists.remove(position);
										} else {
											Toast.makeText(context, R.string.remove_playlist_failed, Toast.LENGTH_SHORT).show();
										}
										handler.sendEmptyMessage(0);
									}

									@Override
									public void onException(Exception e) {
										Toast.makeText(context,R.string.remove_playlist_failed, Toast.LENGTH_SHORT).show();
										handler.sendEmptyMessage(0);
									}
								});

							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.sendEmptyMessage(0);
					}
				})
				.show();
	}

	private void renamePlaylist(final PlayListBean playList, final String title) {
		PlayListApi.requestWithIds(playList.getId(), title,
				null, new ResultCallBack<JSONObject>() {
					@Override
					public void onResponse(JSONObject o) {
						// The title changes on the existing bean, so playLists is not replaced;
						// setPlayListsSilently and then message 0 push it to the adapter. On
						// failure only a toast appears and the bean keeps its old title.
						playList.setTitle(title);
						adapter.setPlayListsSilently(playLists);
						handler.sendEmptyMessage(0);
					}

					@Override
					public void onException(Exception e) {
						Toast.makeText(getActivity(),
								R.string.request_failed, Toast.LENGTH_SHORT)
								.show();
					}
				}
		);

	}

	/**
	 * Hides this fragment when attached and adds a PlayListMediasFragment over content_frame with
	 * title, playlistId and position; the back stack entry lets Back return to the grid.
	 */
	public void openPlayList(String playlistId, String title, int position) {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment fragment = new PlayListMediasFragment();

		if (isAdded()) {
			ft.hide(this);
		}
		ft.add(R.id.content_frame, fragment, "PlayListMediasFragment");

		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("playlistId", playlistId);
		if ("id:playlist:history".equals(playlistId)) {
			args.putBoolean("unEditable", true);
		}
		args.putInt("position", position);
		fragment.setArguments(args);

		ft.addToBackStack(null);
		// 4099 is FragmentTransaction.TRANSIT_FRAGMENT_FADE.
		ft.setTransition(4099);
		ft.commit();
	}

	/**
	 * Same transaction pattern as openPlayList, with no arguments.
	 */
	public void openFavorites() {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		Fragment fragment = new com.torvenia.o2player.fragment.FavoriteFragment();

		if (isAdded()) {
			ft.hide(this);
		}
		ft.add(R.id.content_frame, fragment, "FavoriteFragment");
		ft.addToBackStack(null);
		ft.setTransition(4099);
		ft.commit();
	}

	/**
	 * Opens the create dialog with an empty media list; on either outcome message 0 sets the
	 * current playLists into the adapter again, and no load is started here.
	 */
	private void createPlaylist() {
		PlayListDataManager.showCreatePlayListDialog(getActivity(),
				new ArrayList<MediaMetadata>(), new PlayListCallback() {
					@Override
					public void onSuccess(String playlistId) {
						handler.sendEmptyMessage(0);
					}

					@Override
					public void onFailure() {
						handler.sendEmptyMessage(0);
					}
				});
	}

	private void loadPlaylists(final Device device) {
		// A device whose region is "slave" is first resolved through DeviceManager.chooseDevice: a
		// returned device is loaded by calling loadPlaylists again, a null result posts -1, and
		// any other result goes to retryDeviceLoad. Other devices show the dialog and load through
		// deviceListener.
		if (device.getRegion().equals("slave")) {
			DeviceManager.chooseDevice(device, new SimpleCallback() {
				@Override
				public void handleInput(Object data) {
					loadDevice((Device) data);
				}

				public void loadDevice(Device data) {
					super.handleInput(data);
					loadPlaylists(data);
				}

				@Override
				public void handleResult(Object result) {
					// No device to switch to: the plain retry prompt is shown instead.
					if (result == null) {
						handler.sendEmptyMessage(-1);
						return;
					}
					retryDevice((Device) result);
				}

				public void retryDevice(Device result) {
					super.handleResult(result);
					retryDeviceLoad(result);
				}
			});
		} else {
			if (handler != null)
				handler.sendEmptyMessage(1);
			PlayListDataManager.loadDiyPlayLists(deviceListener, device);
		}
	}

	private void retryDeviceLoad(final Device device) {
		// Arms the retry prompt: a tap shows the dialog and asks the device worker for its full
		// status. On success the playlists load through deviceListener; on failure message -2
		// closes the dialog and this method re-arms the prompt, so retries can repeat without
		// limit.
		retryText.setText(getString(R.string.fetch_message_failed));
		retryText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewVisibility.hide(retryText);
				if (handler != null)
					handler.sendEmptyMessage(1);
				device.getWorker().getAllStatus(new SimpleCallback() {
					@Override
					public void handleInput(Object data) {
						PlayListDataManager.loadDiyPlayLists(deviceListener,
								device);
					}

					@Override
					public void handleResult(Object result) {
						if (handler != null)
							handler.sendEmptyMessage(-2);
						retryDeviceLoad(device);
					}
				});
			}
		});
		ViewVisibility.show(retryText);
	}

	private void showLoadError() {
		retryText.setText(getString(R.string.fetch_message_failed));
		// Unlike retryDeviceLoad, a tap restarts the whole load for whichever device is selected
		// at the time of the tap.
		retryText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewVisibility.hide(retryText);
				loadPlaylists(DeviceManager.getSelectedDevice());
			}
		});

		ViewVisibility.show(retryText);
	}

	public void onDataEmpty() {

	}

	@Override
	public void update(Observable observable, Object data) {
		// Only a Bundle whose playlist_id is id:content:diy starts a reload; other data and other
		// ids are ignored.
		if (data instanceof Bundle) {
			Bundle bundle = (Bundle) data;
			if(bundle.getString("playlist_id").equals("id:content:diy")){
				loadPlaylists(DeviceManager.getSelectedDevice());
			}
		}

	}

}
