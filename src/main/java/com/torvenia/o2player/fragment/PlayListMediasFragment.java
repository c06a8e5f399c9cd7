/*
 * Shows the media of one playlist, named by the playlistId argument, in a drag-sort list. onResume
 * loads the first 20 items through PlayListDataManager, and scrolling to the last row pages in
 * more through the selected device's worker. In edit mode, rows can be removed or reordered with
 * PlayListApi calls. All of these paths write to mediaList3, and most visible changes go through
 * uiHandler, where message 1 shows the loading dialog and message 0 rebinds rows and hides it. The
 * paging state (canFetch, totalCount, removedCount) is shared between the scroll task and
 * MediaPageCallback under one ReentrantLock, and fetchCondition lets a second scroll wait for the
 * first page.
 */
package com.torvenia.o2player.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import com.torvenia.o2player.activity.FragmentChangeActivity;
import com.torvenia.o2player.activity.MusicPanelActivity;
import com.torvenia.o2player.base.SimpleCallback;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.manager.Events;
import com.torvenia.o2player.manager.ImageLoaderManager;
import com.torvenia.o2player.manager.LastUpdateManager;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.ViewHolder;
import com.torvenia.o2player.model.gson.RemoveMediaBean;
import com.torvenia.o2player.playlist.PlayListApi;
import com.torvenia.o2player.playlist.PlayListDataManager;
import com.torvenia.o2player.playlist.PlayListParser;
import com.torvenia.o2player.widget.DragFloatViewManager;
import com.torvenia.o2player.widget.DragSortListView;
import com.torvenia.o2player.widget.O2FontTextView;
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

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Observer so that LastUpdateManager can trigger a reload when this playlist changes
 * elsewhere. Drop and remove events arrive from DragSortListView through setDragSortListener and
 * setRemoveListener.
 */
public class PlayListMediasFragment extends MediaPlayFragment implements View.OnClickListener, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, Observer {

	private String playlistId;
	private String title;

	/**
	 * Created empty in onCreate, replaced whole by refreshMediaList, extended by pages in
	 * MediaPageCallback, and edited in place by remove and drop; the adapter reads it directly.
	 */
	private List<MediaMetadata> mediaList3;

	private TextView emptyNoticeView;
	private O2FontTextView playAllView;
	private TextView editButton;
	private O2FontTextView playlistNameView;

	private String TAG = "PlayListMediasFragment";

	private DragSortListView playlistListView;
	private DragFloatViewManager floatViewManager;

	private View rootView;

	private Bundle arguments;

	private Handler uiHandler;
	private ToastHelper toastHelper;

	/**
	 * The large starting value lets paging go ahead until a page response reports the real total
	 * under data.total; each successful remove lowers it by one.
	 */
	private int totalCount = 9999;
	private BaseAdapter mediaAdapter;
	/**
	 * Guarded by lock: it is false while a page request is in flight, so a second scroll task
	 * waits on fetchCondition instead of sending an overlapping request.
	 */
	private boolean canFetch = true;

	private Lock lock;
	private Condition fetchCondition;
	private WindowLayoutDialog loadingDialog;
	/**
	 * Read by getView on every bind to choose between the menu icon and the remove badge plus drag
	 * handle.
	 */
	private boolean editMode;

	/**
	 * The Handler takes the looper of the thread that constructs the fragment, and callbacks and
	 * background tasks post their view work to it.
	 */
	public PlayListMediasFragment() {

		// 1 shows the loading dialog, footerWhat shows a toast, 0 refreshes the list views
		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					if (loadingDialog != null)
						loadingDialog.show();
				} else if (msg.what == footerWhat) {
					// arg1 carries the string resource id of the toast to show.
					toastHelper.showText(msg.arg1);
				} else if (msg.what == 0) {
					if (mediaAdapter != null) {
						mediaAdapter.notifyDataSetChanged();

						// Play-all and edit appear only when there are items to act on, and edit
						// stays hidden for unEditable playlists.
						if (mediaList3 != null && mediaList3.size() > 0) {
							playAllView.setVisibility(View.VISIBLE);
							if (!unEditable)
								editButton.setVisibility(View.VISIBLE);
							emptyNoticeView.setVisibility(View.GONE);
						} else {
							playAllView.setVisibility(View.INVISIBLE);
							editButton.setVisibility(View.INVISIBLE);
							emptyNoticeView.setVisibility(View.VISIBLE);
						}

					}
					// Each message 1 is paired with a later message 0, which is what closes the
					// loading dialog.
					hideLoadingDialog();
				}
			}
		};
	}

	private void hideLoadingDialog() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * Shows the loading dialog, then passes the playlist id, offset and limit to the selected
	 * device's worker; the reply arrives on mediaPageCallback.
	 */
	private void fetchPage(int offset, int limit, ResultCallBack<JSONObject> mediaPageCallback) {
		uiHandler.sendEmptyMessage(1);
		DeviceManager.getSelectedDevice().getWorker().queryMediaServer(mediaPageCallback, playlistId, offset, limit);
	}

	/**
	 * Runs after onCreateView, so the views found there exist when the adapter, drag list and
	 * click listeners are wired.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initAdapter();
		initDragList();
		bindClickListeners();
	}

	/**
	 * Removal, sorting and list dragging are switched together, so edit mode is never partly on.
	 */
	private void setEditMode(boolean editMode) {
		floatViewManager.setRemoveEnabled(editMode);
		floatViewManager.setSortEnabled(editMode);
		playlistListView.setDragEnabled(editMode);
	}

	private void bindClickListeners() {
		rootView.findViewById(R.id.iv_left).setOnClickListener(this);
		rootView.findViewById(R.id.iv_search).setOnClickListener(this);
		rootView.findViewById(R.id.tv_play_all_item).setOnClickListener(this);
		editButton.setOnClickListener(this);
	}

	/**
	 * On code "0" (compared as a string), takes data.total and appends the parsed items. The lock
	 * is held while appending so the list and canFetch stay consistent with the scroll task. The
	 * finally block re-enables fetching and wakes a waiter even when parsing throws.
	 */
	private class MediaPageCallback implements ResultCallBack<JSONObject> {

		@Override
		public void onResponse(JSONObject data) throws JSONException {
			lock.lock();
			try {
			if (data.has("code") && data.getString("code").equals("0")) {
				if (data.has("data")) {
					JSONObject contentObject = data.getJSONObject("data");
					if (contentObject != null && contentObject.has("total"))
						totalCount = contentObject.getInt("total");
				}

				List<MediaMetadata> moreList = PlayListParser.parseMediaList(data);
				if (moreList != null)
					mediaList3.addAll(moreList);
			} else {
				toastHelper.showText(R.string.fetch_message_failed);
				uiHandler.sendEmptyMessage(0);
			}

			} finally {
			canFetch = true;
			fetchCondition.signal();
			uiHandler.sendEmptyMessage(0);
			lock.unlock();
			}

		}

		/**
		 * Releases the in-flight flag the same way as onResponse does, so a failed request still
		 * wakes a scroll task blocked in await.
		 */
		@Override
		public void onException(Exception exception) {
			uiHandler.sendEmptyMessage(0);
			toastHelper.showText(R.string.request_failed);
			lock.lock();
			canFetch = true;
			// wake a scroll task that waits for this page
			fetchCondition.signal();
			lock.unlock();
		}
	}

	/**
	 * Removal and sorting start disabled, and setEditMode turns them on. The handle and remove ids
	 * must match views inside item_playlist rows.
	 */
	private DragFloatViewManager createFloatViewManager(DragSortListView dslv) {

		DragFloatViewManager floatViewManager = new DragFloatViewManager(dslv);
		floatViewManager.setDragHandleId(com.torvenia.o2player.R.id.iv_drag_handle_playlist_fragment);
		floatViewManager.setClickRemoveId(R.id.iv_click_remove_playlist_fragment);
		floatViewManager.setRemoveEnabled(false);
		floatViewManager.setSortEnabled(false);
		floatViewManager.setDragInitMode(0);
		floatViewManager.setRemoveMode(0);

		return floatViewManager;
	}

	/**
	 * The adapter has no copy of its own, so each change to mediaList3 must be followed by
	 * notifyDataSetChanged, usually through message 0.
	 */
	private void initAdapter() {
		mediaAdapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return mediaList3 == null ? 0 : mediaList3.size();
			}

			@Override
			public Object getItem(int position) {
				return mediaList3.get(position);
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
				ViewHolder viewHolder = getViewHolder(convertView);
				// Rows are recycled, so every visibility is set in both branches; otherwise a
				// reused row would keep the previous mode's look.
				if (editMode) {
					viewHolder.icon.setVisibility(View.GONE);
					viewHolder.badge.setVisibility(View.VISIBLE);
					viewHolder.arrow.setVisibility(View.VISIBLE);
					convertView.findViewById(R.id.tv_menu_word).setVisibility(View.GONE);
					convertView.findViewById(R.id.tv_remove_word).setVisibility(View.VISIBLE);
					convertView.findViewById(R.id.tv_move_word).setVisibility(View.VISIBLE);
				} else {
					viewHolder.arrow.setVisibility(View.GONE);
					viewHolder.icon.setVisibility(View.VISIBLE);
					viewHolder.badge.setVisibility(View.GONE);
					convertView.findViewById(R.id.tv_menu_word).setVisibility(View.VISIBLE);
					convertView.findViewById(R.id.tv_remove_word).setVisibility(View.GONE);
					convertView.findViewById(R.id.tv_move_word).setVisibility(View.GONE);
					// The listener is set again on each bind with this row's position, so a
					// recycled row opens the menu for its current item.
					viewHolder.icon.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Stops the list from taking this touch as a scroll or drag while the
							// menu opens.
							v.getParent().requestDisallowInterceptTouchEvent(true);
							currentMedia = mediaList3.get(position);
							showMediaMenu(getActivity(), false, position, getMediaId());
							PlayListMediasFragment.this.position = position;

						}
					});
				}

				if (mediaList3 != null && mediaList3.size() >= position) {

					MediaMetadata metadata = mediaList3.get(position);
					if (metadata != null) {
						viewHolder.title.setText(metadata.getTitle());
						viewHolder.subtitle.setText(metadata.getArtist());

						// Volley shows the default_music image until the album art loads through
						// the shared ImageLoader.
						viewHolder.networkImage.setImageUrl(metadata.getAlbumArtURI(), ImageLoaderManager.getInstance().getImageLoader());
					}
				}
				return convertView;
			}

			// Each notify first toggles changeFlag on the first item, then lets the base adapter
			// rebind the visible rows.
			@Override
			public void notifyDataSetChanged() {
				if (mediaList3 != null && mediaList3.size() > 0) {
					MediaMetadata metadata = mediaList3.get(0);
					if (metadata != null)
						metadata.changeFlag ^= true;
				}
				super.notifyDataSetChanged();
			}
		};

	}

	/**
	 * Message code for a toast; the string resource id travels in arg1.
	 */
	private int footerWhat = 2;

	@Override
	public String getMediaId() {
		return playlistId;
	}

	@Override
	public String getServiceId() {
		return null;
	}

	/**
	 * Caches playlistId and title before onCreateView sets the title view, and keeps the bundle so
	 * onResume can read unEditable each time; the bundle must not be null.
	 */
	@Override
	public void setArguments(Bundle arguments) {
		super.setArguments(arguments);
		this.arguments = arguments;

		playlistId = this.arguments.getString("playlistId");
		title = this.arguments.getString("title");
	}

	/**
	 * Dragging stays off until edit mode. Touches go to the float view manager so it can detect
	 * taps on the drag handle and the remove badge.
	 */
	private void initDragList() {

		floatViewManager = createFloatViewManager(playlistListView);
		playlistListView.setAdapter(mediaAdapter);
		playlistListView.setDragSortListener(this);
		playlistListView.setRemoveListener(this);
		playlistListView.setOnScrollListener(this);
		playlistListView.setFloatViewManager(floatViewManager);
		playlistListView.setOnTouchListener(floatViewManager);

		playlistListView.setDragEnabled(false);

	}

	/**
	 * Looks up each row's subviews once per inflated row and stores them in the view tag; later
	 * binds reuse the tag.
	 */
	private ViewHolder getViewHolder(View convertView) {
		ViewHolder viewHolder;

		if (convertView.getTag() == null) {

			viewHolder = new ViewHolder();
			viewHolder.badge = (ImageView) convertView.findViewById(R.id.iv_click_remove_playlist_fragment);
			viewHolder.networkImage = (NetworkImageView) convertView.findViewById(R.id.media_thumb_playlist_fragment);
			viewHolder.networkImage.setDefaultImageResId(R.drawable.default_music);
			viewHolder.title = (TextView) convertView.findViewById(R.id.media_title_playlist_fragment);
			viewHolder.subtitle = (TextView) convertView.findViewById(R.id.media_artist_playlist_fragment);
			viewHolder.arrow = (ImageView) convertView.findViewById(R.id.iv_drag_handle_playlist_fragment);
			viewHolder.icon = (ImageView) convertView.findViewById(R.id.iv_menu);

			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		return viewHolder;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_left:
			goBack();
			break;

		case R.id.iv_search:
			openSearch();
			break;

		// Starts the play queue from the first item.
		case R.id.tv_play_all_item:
			playMediaAt(mediaList3, playlistId, 0);
			break;

		// Flips edit mode, relabels the button, toggles the drag features, and uses message 0 to
		// rebind the rows in the new mode.
		case R.id.tv_edit_fragment_playlist:
			editMode = !editMode;

			if (editMode)
				editButton.setText(getString(R.string.over));
			else {
				editButton.setText(getString(R.string.edit));

			}
			setEditMode(editMode);
			uiHandler.sendEmptyMessage(0);

			break;

		default:
			break;
		}

	}

	/**
	 * Shows the existing fragment tagged searchFragment, or adds a new one to content_frame, posts
	 * BooleanObjectEvent(true), and commits with a back stack entry so that back returns here.
	 */
	protected void openSearch() {
		Assertions.assertNotNull(getActivity());
		FragmentManager mFragmentManager = getActivity().getSupportFragmentManager();

		FragmentTransaction trasaction = mFragmentManager.beginTransaction();
		SearchMusicFragment searchMusicFragment = (SearchMusicFragment) mFragmentManager.findFragmentByTag("searchFragment");
		// The current fragment is hidden rather than removed when isAdded() is true, so it can be shown
		// again when the back stack is popped.
		if (isAdded()) {
			trasaction.hide(this);
		}

		if (searchMusicFragment != null && searchMusicFragment instanceof SearchMusicFragment) {
			trasaction.show(searchMusicFragment);
		} else {
			searchMusicFragment = new SearchMusicFragment();
			trasaction.add(R.id.content_frame, searchMusicFragment, "searchFragment");
		}

		trasaction.setTransition(4099);

		trasaction.addToBackStack(null);

		EventBus.getDefault().post(new Events.BooleanObjectEvent(true));
		trasaction.commit();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		playMediaAt(mediaList3, playlistId, position);
	}

	/**
	 * Records the play queue from playlistId at index i, then opens the music panel on that item.
	 */
	private void playMediaAt(List<MediaMetadata> mediaList3, String playlistId, int i) {
		if (this.mediaList3 != null && this.mediaList3.size() >= i) {
			playQueueRecorder.playMedia(getActivity(), playlistId, i);
			MusicPanelActivity.launch(getActivity(), mediaList3.get(i));
		}
	}

	/**
	 * Only finds views and sets listeners here; the adapter and drag manager are attached in
	 * onActivityCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_playlist, container, false);
		playAllView = (O2FontTextView) rootView.findViewById(R.id.tv_play_all_item);
		playlistNameView = (O2FontTextView) rootView.findViewById(R.id.tv_playlist_name);
		emptyNoticeView = (TextView) rootView.findViewById(R.id.tv_notice_list_empty);
		playlistListView = (DragSortListView) rootView.findViewById(R.id.dslv_playlist);

		playlistListView.setOnItemClickListener(this);
		playlistListView.setDragSortListener(this);
		playlistListView.setOnScrollListener(this);
		editButton = (TextView) rootView.findViewById(R.id.tv_edit_fragment_playlist);

		playlistNameView.setText(title);
		return rootView;
	}

	/**
	 * Rebinds the rows when this fragment is shown again, such as after the search fragment from
	 * openSearch is popped.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden)
			uiHandler.sendEmptyMessage(0);
	}

	/**
	 * The unEditable flag is read from the arguments on each start, and the list is reloaded from
	 * the playlist data. The observer is registered here and removed in onPause(), so updates are only
	 * received while started.
	 */
	@Override
	public void onResume() {
		super.onResume();

		LastUpdateManager.getInstance().addObserver(this);

		unEditable = arguments.getBoolean("unEditable");

		if (unEditable) {
			Logger.debug(TAG, "不可编辑");
			editButton.setVisibility(View.GONE);
			setEditMode(false);
		} else {
			Logger.debug(TAG, "可编辑");
			editButton.setVisibility(View.VISIBLE);
		}
		refreshMediaList();

	}

	/**
	 * Unregisters before the base pause, matching the registration in onResume.
	 */
	@Override
	public void onPause() {
		LastUpdateManager.getInstance().deleteObserver(this);
		super.onPause();
	}

	/**
	 * Replaces the whole list with the first 20 items loaded by key. On failure, handleResult
	 * clears the dialog and shows a toast. The lock is held while the load is started.
	 */
	private void refreshMediaList() {
		uiHandler.sendEmptyMessage(1);
		TaskHelper.post(new Runnable() {

			@Override
			public void run() {

				lock.lock();
				try {
				PlayListDataManager.loadPlayListsByKey(DeviceManager.getSelectedDevice(), getMediaId(), 20, new SimpleCallback() {

					@Override
					public void handleInput(Object result) {
						applyResult((List<MediaMetadata>) result);
					}

					// Resetting removedCount matters because the paging check in
					// onScrollStateChanged adds it to the held count.
					public void applyResult(List<MediaMetadata> allPlayListList3) {
						mediaList3 = allPlayListList3;
						removedCount = 0;
						uiHandler.sendEmptyMessage(0);
					}

					@Override
					public void handleResult(Object result) {
						uiHandler.sendEmptyMessage(0);
						toastHelper.showText(R.string.request_failed);
					}

				});
				} finally {
				lock.unlock();
				}

			}
		});
	}

	/**
	 * Restores the sliding menu touch mode and drops pending handler messages, so no queued
	 * refresh reaches views after destruction.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		toastHelper.cancel();
		FragmentChangeActivity activity = (FragmentChangeActivity) getActivity();
		activity.getSlidingMenu().setTouchModeAbove(1);

		uiHandler.removeCallbacksAndMessages(null);

	}

	private void goBack() {
		FragmentActivity activity = getActivity();
		Assertions.assertTrue(activity instanceof FragmentChangeActivity);
		((FragmentChangeActivity) activity).popFragment(this);
	}

	/**
	 * Paging starts only when scrolling stops with the last row visible; the locking and waiting
	 * happen in a task posted to TaskHelper.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && playlistListView.getLastVisiblePosition() == mediaList3.size() - 1) {

			TaskHelper.post(new Runnable() {

				@Override
				public void run() {
					lock.lock();
					try {
						// When a page is already in flight, the user sees a wait toast and the
						// task blocks until MediaPageCallback signals.
						if (!canFetch) {
							Message message = Message.obtain();
							message.what = footerWhat;
							message.arg1 = R.string.wait_please;
							uiHandler.sendMessage(message);
							fetchCondition.await();
						}

						// The next offset is the count already held. A held count plus removed
						// items that is not a multiple of 20 means the last page came back short,
						// so there is nothing more to load. Example: 47 items gives 47 % 20 = 7,
						// so paging stops.
						int offset = mediaList3.size();
						if (offset >= totalCount || (offset + removedCount) % 20 != 0) {
							Message message = Message.obtain();
							message.what = footerWhat;
							message.arg1 = R.string.no_more_item;
							uiHandler.sendMessage(message);
							return;
						}

						uiHandler.sendEmptyMessage(1);
						// Set before the request is sent, so that a scroll task arriving meanwhile
						// takes the waiting branch.
						canFetch = false;
						// Trims the last request to what remains: offset 40 with a total of 47
						// asks for 7 items instead of 20.
						if (offset + 20 <= totalCount)
							fetchPage(offset, 20, pageCallback);
						else {
							int limit = totalCount - offset;
							fetchPage(offset, limit, pageCallback);
						}
						Logger.debug(TAG, "onScrollStateChanged fetchDataFromCloud");
					} catch (Exception e) {
						e.printStackTrace();
						// A failure other than interruption releases the flag and wakes a waiter,
						// like the page callback does; an interrupted wait just ends the task.
						if (!(e instanceof InterruptedException)) {
							canFetch = true;
							fetchCondition.signal();
							uiHandler.sendEmptyMessage(0);
						}
					} finally {
						lock.unlock();
					}

				}
			});

		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	/**
	 * One callback instance serves every page request.
	 */
	private PlayListMediasFragment.MediaPageCallback pageCallback;

	private PlaybackController playQueueRecorder;
	private boolean unEditable;
	/**
	 * Items removed since the last full refresh, which keeps the paging check aligned to 20-item
	 * pages. Example: after 40 are loaded and 3 removed, 37 remain, and 37 + 3 = 40 is a multiple
	 * of 20, so paging continues.
	 */
	private int removedCount;

	/**
	 * Creates the list, lock, condition, helpers and page callback before any view, scroll task or
	 * handler message can use them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		toastHelper = new ToastHelper(getActivity());
		mediaList3 = new ArrayList<MediaMetadata>();
		playQueueRecorder = new PlaybackController(this);
		loadingDialog = new WindowLayoutDialog(getActivity(), false);
		pageCallback = new PlayListMediasFragment.MediaPageCallback();
		lock = new ReentrantLock();
		fetchCondition = lock.newCondition();

		FragmentChangeActivity activity = (FragmentChangeActivity) getActivity();
		// Touch mode 2 is set for the sliding menu while this fragment lives. onDestroy() restores it to
		// 1.
		activity.getSlidingMenu().setTouchModeAbove(2);

		Logger.debug(TAG, "PlayListMediasFragment onCreate");
	}

	/**
	 * Reloads only when the Bundle names this playlist under playlist_id; playlistId must be set
	 * for the comparison.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof Bundle) {
			Bundle bundle = (Bundle) data;
			String id = bundle.getString("playlist_id");
			if (playlistId.equals(id)) {
				Logger.debug(TAG, "update----------------------");
				refreshMediaList();

			}
		}

	}

	/**
	 * Asks the server to remove the item first. The local list, removedCount and totalCount change
	 * only on a success code, compared as the number 0. Either way, message 0 rebinds the rows and
	 * hides the loading dialog.
	 */
	@Override
	public void remove(final int position) {
		uiHandler.sendEmptyMessage(1);

		List<RemoveMediaBean.Entity> entities = new ArrayList<RemoveMediaBean.Entity>();
		final MediaMetadata metadata = mediaList3.get(position);
		entities.add(new RemoveMediaBean.Entity(position, metadata.meidaId));
		PlayListApi.removeMedia(playlistId, entities, new ResultCallBack<JSONObject>() {

			@Override
			public void onResponse(JSONObject data) throws JSONException {
				if (data.has("code") && data.get("code").equals(0)) {
					mediaList3.remove(position);
					removedCount++;
					totalCount--;
					toastHelper.showText(R.string.remove_play_queue_success);
					cancelDialog();
				} else
					toastHelper.showText(R.string.operate_failed);
				uiHandler.sendEmptyMessage(0);
			}

			@Override
			public void onException(Exception e) {
				uiHandler.sendEmptyMessage(0);
				toastHelper.showText(R.string.sync_multi_exception);
			}
		});

	}

	/**
	 * Moves the item locally at once so the list shows the drop, and disables dragging while
	 * PlayListApi gets from, to and the playlist's last update id. A refusal or failure puts the
	 * item back at from, and both callbacks re-enable dragging.
	 */
	@Override
	public void drop(final int from, int to) {

		if (from != to) {
			uiHandler.sendEmptyMessage(1);
			setEditMode(false);
			final MediaMetadata moved = mediaList3.get(from);
			// Removing by object and then inserting at to leaves the item at index to: with from 2
			// and to 5, the items at 3 to 5 shift up by one and the moved item lands at 5.
			mediaList3.remove(moved);
			mediaList3.add(to, moved);
			mediaAdapter.notifyDataSetChanged();

			PlayListApi.fetchMediaItems(playlistId, moved.getMeidaId(), from, to, LastUpdateManager.getInstance().updateIds.get(playlistId),
					new ResultCallBack<JSONObject>() {
						@Override
						public void onResponse(JSONObject data) throws JSONException {
							if (!(data.has("code") && data.get("code").equals(0))) {
								mediaList3.remove(moved);
								mediaList3.add(from, moved);
								toastHelper.showText(R.string.operate_failed);
								mediaAdapter.notifyDataSetChanged();
							}
							hideLoadingDialog();
							setEditMode(true);

						}

						@Override
						public void onException(Exception e) {
							hideLoadingDialog();
							toastHelper.showText(R.string.sync_multi_exception);
							setEditMode(true);
							mediaList3.remove(moved);
							mediaList3.add(from, moved);
							hideLoadingDialog();
							mediaAdapter.notifyDataSetChanged();
						}
					});
		}

	}

	/**
	 * Nothing is applied during the drag; the list changes only in drop.
	 */
	@Override
	public void drag(int from, int to) {

	}
}
