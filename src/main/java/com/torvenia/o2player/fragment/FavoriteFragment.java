/*
 * Shows the device's favorites collection "ref:collection:2" in a drag-sort list, and lets the
 * user play, reorder and remove entries, with more entries paged in when the list is scrolled to
 * its end. The full list is reloaded on resume, when the fragment is shown again, and when
 * LastUpdateManager reports a change to this collection; devices whose protocol version is below
 * 5.1 get a hint text instead. Background tasks and network callbacks share mediaList2,
 * totalCount, canLoadMore and fromScroll under one ReentrantLock, and its Condition lets a scroll
 * task wait until a pending page reply sets canLoadMore again. Most view updates go through the
 * handler: what 1 shows the loading dialog, loadMoreWhat shows a toast, and any other value
 * refreshes the rows and the empty-state and button visibility.
 */
package com.torvenia.o2player.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.MusicPanelActivity;
import com.torvenia.o2player.base.SimpleCallback;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.manager.ImageLoaderManager;
import com.torvenia.o2player.manager.LastUpdateManager;
import com.torvenia.o2player.manager.ObjectCacheManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.ViewHolder;
import com.torvenia.o2player.model.gson.RemoveMediaBean;
import com.torvenia.o2player.playlist.PlayListDataManager;
import com.torvenia.o2player.playlist.PlayListParser;
import com.torvenia.o2player.widget.DragFloatViewManager;
import com.torvenia.o2player.widget.DragSortListView;
import com.torvenia.o2player.widget.PlaybackController;
import com.torvenia.o2player.widget.ToastHelper;
import com.torvenia.o2player.widget.WindowLayoutDialog;
import com.torvenia.o2player.woker.channel.ResultCallBack;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;
import com.valdanor.common.TaskHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteFragment extends MediaPlayFragment implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, Observer {

	private TextView editButton;
	private TextView playAllButton;
	private DragSortListView listView;
	private TextView emptyNoticeView;
	private WindowLayoutDialog loadingDialog;

	/**
	 * Receives the paged replies that requestPage asks for from the scroll handler.
	 */
	private FavoriteListCallback listCallback;

	private ToastHelper toastNotifier;
	/**
	 * Guards the paging state shared by background tasks and reply callbacks; condition is
	 * signalled each time canLoadMore is set back to true.
	 */
	private Lock lock;
	private Condition condition;
	private PlaybackController playQueueManager;
	private DragFloatViewManager floatViewManager;
	/**
	 * Set by a scroll task before it requests a page, so the reply appends without writing the
	 * list to ObjectCacheManager.
	 */
	private boolean fromScroll = false;
	/**
	 * Starts high so the size check never stops paging before the first page reply sets the
	 * server's real total; a confirmed remove lowers it by one.
	 */
	private int totalCount = 9999;
	/**
	 * False while a page request is outstanding; a second scroll task waits on condition until the
	 * reply resets it.
	 */
	private boolean canLoadMore = true;
	private boolean editing;
	/**
	 * Handler code for a toast whose string resource id travels in arg1.
	 */
	private int loadMoreWhat = 2;
	private BaseAdapter adapter;
	/**
	 * Backing list for the adapter: replaced whole by loadFavorites, appended by page replies,
	 * reordered by drop and shrunk by remove.
	 */
	private List<MediaMetadata> mediaList2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(" FavoriteFragment", "onCreate");
		this.mediaList2 = new ArrayList<MediaMetadata>();
		this.listCallback = new FavoriteListCallback();
		loadingDialog = new WindowLayoutDialog(getActivity(), true);
		this.activity = getActivity();
		// The lock and condition are created here, before onResume can start any task that uses
		// them.
		this.lock = new ReentrantLock();
		this.condition = this.lock.newCondition();
		this.playQueueManager = new PlaybackController(this);
		this.toastNotifier = new ToastHelper(getActivity());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with deleteObserver in onPause, so update() only reloads while the fragment is
		// resumed.
		LastUpdateManager.getInstance().addObserver(this);
		if (DeviceManager.getSelectedDevice() != null) {
			// Below protocol 5.1 only the hint is shown and nothing is loaded; with no selected
			// device neither happens.
			if (DeviceManager.getSelectedDevice().getProtocolVersion() < 5.1f) {
				showVersionHint();
			} else {
				loadFavorites();
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		LastUpdateManager.getInstance().deleteObserver(this);
	}

	@Override
	public String getMediaId() {
		// Same key is sent with reorder and remove requests and matched in update().
		return "ref:collection:2";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_favorite, container, false);
		this.emptyNoticeView = (TextView) fragmentView.findViewById(R.id.tv_notice_list_empty_fav);
		this.editButton = (TextView) fragmentView.findViewById(R.id.tv_edit_fragment_playlist);
		this.listView = (DragSortListView) fragmentView.findViewById(R.id.lv_favorite_list);
		this.playAllButton = (TextView) fragmentView.findViewById(R.id.txtview_play_album);
		fragmentView.findViewById(R.id.iv_showLeftMenu).setOnClickListener(this);
		playAllButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		return fragmentView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter must exist before setupListView hands it to the list.
		createAdapter();
		setupListView();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			// Calls the selected device with no null check. Unlike onResume(), this assumes
			// a device is selected whenever the fragment is shown.
			if (DeviceManager.getSelectedDevice().getProtocolVersion() < 5.1f) {
				// Clears any earlier entries so they don't show under the version hint.
				this.mediaList2.clear();
				adapter.notifyDataSetChanged();
				showVersionHint();
			} else {
				this.emptyNoticeView.setText(R.string.list_empty);
				this.emptyNoticeView.setVisibility(View.GONE);
				loadFavorites();
			}
		} else {
			// Leaving the screen drops edit mode, so rows come back in normal layout.
			editing = false;
			adapter.notifyDataSetChanged();
		}
	}
	
	private void showVersionHint() {
		this.emptyNoticeView.setText(R.string.verison_hint);
		this.emptyNoticeView.setVisibility(View.VISIBLE);
		// 4 is View.INVISIBLE, so the buttons keep their space in the layout.
		this.editButton.setVisibility(4);
		this.playAllButton.setVisibility(4);
	}

	private void setupListView() {
		this.floatViewManager = createFloatViewManager(listView);
		listView.setAdapter(adapter);
		listView.setFloatViewManager(this.floatViewManager);
		listView.setOnTouchListener(this.floatViewManager);
		// This fragment gets the list's drag, drop and remove callbacks.
		listView.setDragSortListener(this);
		listView.setRemoveListener(this);
		// Dragging stays off until getView or drop turns edit mode on through setEditMode.
		listView.setDragEnabled(false);
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(this);
	}

	private DragFloatViewManager createFloatViewManager(DragSortListView listView2) {
		DragFloatViewManager floatViewManager = new DragFloatViewManager(listView2);
		floatViewManager.setDragHandleId(R.id.iv_drag_handle_playlist_fragment);
		floatViewManager.setClickRemoveId(R.id.iv_click_remove_playlist_fragment);
		// Removal and sorting also start disabled; setEditMode switches them together with
		// dragging.
		floatViewManager.setRemoveEnabled(false);
		floatViewManager.setSortEnabled(false);
		floatViewManager.setDragInitMode(0);
		floatViewManager.setRemoveMode(0);

		return floatViewManager;
	}
	
	private void loadFavorites() {
		// Shows the loading dialog; reply paths send what 0, which hides it again.
		handler.sendEmptyMessage(1);
		TaskHelper.post(new Runnable() {
			@Override
			public void run() {
				lock.lock();
				try {
				String keyUrl = getMediaId();
				// Asks for the collection with a page size of 20; handleInput is the success path
				// and handleResult the failure path.
				PlayListDataManager.loadPlayListsByKey(DeviceManager.getSelectedDevice(),keyUrl,20,new SimpleCallback() {
					@Override
					public void handleInput(Object result) {
						List<MediaMetadata> list = (List<MediaMetadata>)result;
						onListLoaded(list);
					}

					public void onListLoaded(List<MediaMetadata> list) {
						// Replaces the list reference instead of merging, so entries added by
						// earlier paging are dropped.
						mediaList2 = list ;
						handler.sendEmptyMessage(0);
					}

					@Override
					public void handleResult(Object result) {
						handler.sendEmptyMessage(0);
						toastNotifier.showText(R.string.request_failed);
					}
				});
				} finally {
				lock.unlock();
				}
			}
		});
	}

	/**
	 * The caller passes the current list size as pageNo, so it acts as the offset of the first
	 * item to fetch; exceptions are printed and swallowed.
	 */
	private void requestPage(Device device, int pageNo, int pageSize, ResultCallBack<JSONObject> callback) {

		try {
			lock.lock();
			if (device == null) {
				return;
			}
			DeviceManager.getSelectedDevice().getWorker().queryMediaServer(callback, "ref:collection:2", pageNo, pageSize);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void drag(int from, int to) {

	}

	@Override
	public void drop(final int from, int to) {
		// A drop back onto the same row sends nothing.
		if (from == to) {
			return;
		}
		handler.sendEmptyMessage(1);
		// Edit mode is off while the request runs, so no second drag can start before the reply.
		setEditMode(false);
		// Moves the item locally first for instant feedback, e.g. from 1 to 3 on [A,B,C,D]:
		// removing B gives [A,C,D], inserting at 3 gives [A,C,D,B].
		final MediaMetadata metadata = this.mediaList2.get(from);
		this.mediaList2.remove(metadata);
		this.mediaList2.add(to, metadata);
		adapter.notifyDataSetChanged();
		// Sends the move with the collection's last known update id from LastUpdateManager.
		com.torvenia.o2player.playlist.PlayListApi.fetchMediaItems(getMediaId(), metadata.getMeidaId(), from, to, LastUpdateManager
				.getInstance().updateIds.get(this.getMediaId()), new ResultCallBack<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) throws JSONException {
				// Any reply without code 0 undoes the move by putting the item back at from.
				if (!response.has("code") || !response.get("code").equals(0)) {
					mediaList2.remove(metadata);
					mediaList2.add(from, metadata);
					toastNotifier.showText(R.string.operate_failed);
					adapter.notifyDataSetChanged();
				}
				// Edit mode is turned back on after both success and failure.
				setEditMode(true);
				dismissLoading();
			}

			@Override
			public void onException(Exception exception) {
				dismissLoading();
				toastNotifier.showText(R.string.sync_multi_exception);
				setEditMode(true);
				mediaList2.remove(metadata);
				mediaList2.add(from, metadata);
				dismissLoading();
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public void remove(final int position) {
		handler.sendEmptyMessage(1);
		List<RemoveMediaBean.Entity> list = new ArrayList<RemoveMediaBean.Entity>();
		MediaMetadata media = this.mediaList2.get(position);
		// Each entity pairs the row position with the item's media id.
		list.add(new RemoveMediaBean.Entity(position, media.meidaId));
		com.torvenia.o2player.playlist.PlayListApi.removeMedia(getMediaId(), list, new ResultCallBack<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) throws JSONException {
				// The row is removed only after the server confirms, and totalCount drops with it
				// so the paging bound stays in step.
				if (response.has("code") && response.get("code").equals(0)) {
					mediaList2.remove(position);
					totalCount--;
					toastNotifier.showText(R.string.remove_play_queue_success);
					cancelDialog();
				} else {
					toastNotifier.showText(R.string.operate_failed);
				}
				// Sent on both outcomes; the what 0 refresh also hides the loading dialog shown at
				// the start.
				handler.sendEmptyMessage(0);
			}

			@Override
			public void onException(Exception exception) {
				handler.sendEmptyMessage(0);
				toastNotifier.showText(R.string.sync_multi_exception);
			}
		});
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			// Fires when scrolling stops with the last item on screen.
			if (listView.getLastVisiblePosition() == mediaList2.size() - 1) {

				TaskHelper.post(new Runnable() {

					@Override
					public void run() {
						try {
							lock.lock();
							fromScroll = true;
							// If a page is still pending, shows a wait toast and then awaits;
							// await releases the lock until FavoriteListCallback signals.
							if (!canLoadMore) {
								Message message = Message.obtain();
								message.what = loadMoreWhat;
								message.arg1 = R.string.wait_please;
								handler.sendMessage(message);
								condition.await();
							}
							final int size = mediaList2.size();
							// reaching the server's total means the whole list is already loaded
							if (size >= totalCount) {
								Message message = Message.obtain();
								message.what = loadMoreWhat;
								message.arg1 = R.string.no_more_item;
								handler.sendMessage(message);
								return;
							}
							handler.sendEmptyMessage(1);
							// Cleared before the request so any scroll task that arrives meanwhile
							// blocks in await.
							canLoadMore = false;
							Device device = DeviceManager.getSelectedDevice();
							Assertions.assertNotNull(device);
							// Asks for 20 items or just the remainder: size 40 with total 53 gives
							// 40 + 20 = 60 > 53, so 53 - 40 = 13 items.
							if (size + 20 <= totalCount) {
								requestPage(device, size, 20, listCallback);
							} else {
								requestPage(device, size, totalCount - size, listCallback);
							}
							Logger.debug(" FavoriteFragment", "onScrollStateChanged fetchDataFromCloud");
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							lock.unlock();
						}

					}
				});

			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping a row plays from that row.
		playItem(mediaList2, position);
	}

	/**
	 * Remove, sort and drag are always switched together.
	 */
	private void setEditMode(boolean flag) {
		this.floatViewManager.setRemoveEnabled(flag);
		this.floatViewManager.setSortEnabled(flag);
		this.listView.setDragEnabled(flag);
	}

	/**
	 * Reads the server total from data.total, parses the page with MediaMetadata.parseFavoriteData
	 * and appends it to mediaList2 under the lock.
	 */
	private class FavoriteListCallback implements ResultCallBack<JSONObject> {

		@Override
		public void onResponse(JSONObject jsonObject) {
			try {
				lock.lock();
				Assertions.assertNotNull(jsonObject);
				List<MediaMetadata> datas = null;

				if (jsonObject != null && jsonObject.has("code") && jsonObject.get("code").equals(0)) {

					if (jsonObject.has("data")) {
						JSONObject data = jsonObject.getJSONObject("data");
						if (data != null && data.has("total")) {
							totalCount = data.getInt("total");
						}
					}
					datas = MediaMetadata.parseFavoriteData(jsonObject);
				} else {
					// On a failed reply datas stays null, so nothing is appended and no refresh
					// message is sent.
					toastNotifier.showText(R.string.fetch_message_failed);
				}
				if (datas != null) {
					mediaList2.addAll(datas);

					// Page replies from scrolling only clear the flag; any other reply caches the
					// whole list under the playlist URL for offset 0, size 20.
					if (fromScroll) {
						fromScroll = false;
					} else {
						TaskHelper.post(new Runnable() {
							@Override
							public void run() {
								ObjectCacheManager.saveList(PlayListParser.buildPlayListUrl(getMediaId(), 0, 20), mediaList2);
							}
						});
					}
					handler.sendEmptyMessage(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Re-enables paging and wakes a scroll task blocked in condition.await(). This
				// runs even when the response failed or could not be read, so a waiter is never
				// left blocked by a bad reply.
				canLoadMore = true;
				condition.signal();
				lock.unlock();
			}
		}

		@Override
		public void onException(Exception error) {
			handler.sendEmptyMessage(0);
			toastNotifier.showText(R.string.sync_multi_exception);
			// Same reset as the success path, so a waiting scroll task is released after a failed
			// request too.
			lock.lock();
			try {
				canLoadMore = true;
				condition.signal();
			} finally {
				lock.unlock();
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Only a Bundle whose "playlist_id" is this collection's id triggers a reload; other
		// updates are ignored.
		if (data != null && data instanceof Bundle) {
			String updateId = ((Bundle) data).getString("playlist_id");
			if (updateId.equals("ref:collection:2")) {
				loadFavorites();
			}
		}
	}

	private void dismissLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	public String getServiceId() {
		// currentMedia is set when a row's menu icon is tapped.
		return this.currentMedia.getProvider();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.txtview_play_album:
			// Plays the whole list from index 0; playItem ignores this when the list is empty.
			playItem(this.mediaList2, 0);
			break;
		case R.id.iv_showLeftMenu:
			getActivity().onBackPressed();
			break;
		case R.id.tv_edit_fragment_playlist:
			// Flips edit mode and its label, then sends what 0 so every row is redrawn in the new
			// layout.
			editing = !editing;
			if (editing) {
				editButton.setText(getString(R.string.over));
			} else {
				editButton.setText(getString(R.string.edit));
			}
			handler.sendEmptyMessage(0);
			break;
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				// Skips showing the dialog when the fragment is no longer attached to an activity.
				if (isAdded()) {
					loadingDialog.show();
				}
			} else if (msg.what == loadMoreWhat && toastNotifier != null) {
				toastNotifier.showText(msg.arg1);
			} else if (adapter != null) {
				adapter.notifyDataSetChanged();
				dismissLoading();
				if (mediaList2 != null && mediaList2.size() > 0) {
					emptyNoticeView.setVisibility(View.GONE);
					playAllButton.setVisibility(View.VISIBLE);
					editButton.setVisibility(View.VISIBLE);
				} else {
					playAllButton.setVisibility(View.INVISIBLE);
					emptyNoticeView.setVisibility(View.VISIBLE);
					editButton.setVisibility(View.INVISIBLE);
				}
			}
		}
	};

	private void playItem(List<MediaMetadata> metadatas, int index) {
		// An index past the end is ignored, so an empty list starts no playback.
		if (metadatas == null || metadatas.size() <= index) {
			return;
		}
		// Starts the collection at index, then opens the music panel for the chosen item.
		this.playQueueManager.playCollection(getActivity(), index);
		MusicPanelActivity.launch(getActivity(), metadatas.get(index));
	}
	
	@Override
	public void onDestroyView() {
		loadingDialog.dismiss();
		super.onDestroyView();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.toastNotifier.cancel();
        // Drops queued messages so none reach the views after the fragment is destroyed.
        this.handler.removeCallbacksAndMessages(null);
	}

	private void createAdapter() {
		this.adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return mediaList2 == null ? 0 : mediaList2.size();
			}
			@Override
			public Object getItem(int position) {
				return mediaList2.get(position);
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_playlist, null, false);
				}
				ViewHolder holder = getViewHolder(convertView);
				// Every getView call also applies setEditMode to match editing, so drag and remove
				// follow the flag on each redraw.
				if (editing) {
					holder.icon.setVisibility(View.GONE);
					holder.badge.setVisibility(View.VISIBLE);
					holder.arrow.setVisibility(View.VISIBLE);
					convertView.findViewById(R.id.tv_menu_word).setVisibility(View.GONE);
					convertView.findViewById(R.id.tv_remove_word).setVisibility(View.VISIBLE);
					convertView.findViewById(R.id.tv_move_word).setVisibility(View.VISIBLE);
					setEditMode(true);
				} else {
					holder.arrow.setVisibility(View.GONE);
					holder.icon.setVisibility(View.VISIBLE);
					holder.badge.setVisibility(View.GONE);
					convertView.findViewById(R.id.tv_menu_word).setVisibility(View.VISIBLE);
					convertView.findViewById(R.id.tv_remove_word).setVisibility(View.GONE);
					convertView.findViewById(R.id.tv_move_word).setVisibility(View.GONE);
					setEditMode(false);
					holder.icon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Stops the parent list from taking over the touch that opened the row
							// menu.
							v.getParent().requestDisallowInterceptTouchEvent(true);
							currentMedia = mediaList2.get(position);
							showMediaMenu(getActivity(), false, position,getMediaId());
							// Keeps the tapped row in the inherited position field alongside
							// currentMedia for the menu's later actions.
							FavoriteFragment.this.position = position;
						}
					});
				}
				if (mediaList2 == null || mediaList2.size() < position) {
					return convertView;
				}
				MediaMetadata data = mediaList2.get(position);
				if (data != null) {
					holder.title.setText(data.getTitle());
					holder.subtitle.setText(data.getArtist());
					holder.networkImage.setImageUrl(data.getAlbumArtURI(), ImageLoaderManager.getInstance().getImageLoader());
				}
				return convertView;
			}
			@Override
			public void notifyDataSetChanged() {
				// Before the normal notification, flips changeFlag on the first item whenever the
				// list is non-empty.
				if (mediaList2 != null && mediaList2.size() > 0) {
					MediaMetadata data = mediaList2.get(0);
					if (data != null) {
						data.changeFlag = !data.changeFlag;
					}
				}
				super.notifyDataSetChanged();
			}
		};
	}

	private ViewHolder getViewHolder(View view) {
		ViewHolder holder;
		// The holder is built once per row view and kept in its tag, so recycled rows skip the
		// findViewById lookups.
		if (view.getTag() == null) {
			holder = new ViewHolder();
			holder.badge = (ImageView) view.findViewById(R.id.iv_click_remove_playlist_fragment);
			holder.networkImage = (NetworkImageView) view.findViewById(R.id.media_thumb_playlist_fragment);
			holder.networkImage.setDefaultImageResId(R.drawable.default_music);
			holder.title = (TextView) view.findViewById(R.id.media_title_playlist_fragment);
			holder.subtitle = (TextView) view.findViewById(R.id.media_artist_playlist_fragment);
			holder.arrow = (ImageView) view.findViewById(R.id.iv_drag_handle_playlist_fragment);
			holder.icon = (ImageView) view.findViewById(R.id.iv_menu);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		return holder;
	}
}
