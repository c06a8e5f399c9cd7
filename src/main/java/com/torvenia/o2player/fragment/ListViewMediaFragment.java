/*
 * Shows one level of a music library as a pull-to-refresh list. Tapping a container drills into
 * it, and tapping a playable item starts playback and opens the music panel. Each level is
 * described by the MetadataRequest in mediaInfo. Drilling in pushes the current request onto
 * albumStack and keeps the shown list in mediaCache, and goBack pops both to restore the previous
 * level. Loads run in background tasks through loadMedias, which tries the persistent cache and
 * otherwise browses SonosBrowser in pages of 20. showMedias then puts the result into the adapter
 * and clears the loading flags.
 */
package com.torvenia.o2player.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.FragmentChangeActivity;
import com.torvenia.o2player.activity.MusicPanelActivity;
import com.torvenia.o2player.adapter.MediaListAdapter;
import com.torvenia.o2player.common.ToastUtils;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.MetadataRequest;
import com.torvenia.o2player.model.MusicModelUtils;
import com.torvenia.o2player.widget.O2FontTextView;
import com.torvenia.o2player.widget.PlaybackController;
import com.torvenia.o2player.widget.WindowLayoutDialog;
import com.torvenia.o2player.woker.cloud.sonos.SonosBrowser;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;
import com.valdanor.common.TaskHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表式歌曲列表, 显示音乐和子目录
 */
public class ListViewMediaFragment extends MediaFragment {

	/**
	 * Guards against repeated taps. It is cleared when an item is clicked, and set again when a
	 * load is shown, the loading dialog is dismissed or play-all runs.
	 */
	protected boolean itemClickEnabled = true;
	private PullToRefreshListView listView;
	private MediaListAdapter adapter;
	/**
	 * In-memory lists of parent levels, keyed by each level's MetadataRequest; goBack reads and
	 * removes the entry for the level it returns to. LruCache counts entries here because sizeOf
	 * is not overridden, so 2048 is an entry count.
	 */
	private LruCache<MetadataRequest, List<MediaMetadata>> mediaCache;
	/**
	 * Set inside the pull-up task and cleared by showMedias and stopLoading; while set, loadMedias
	 * skips the cache and appends into mediaList instead of replacing it.
	 */
	private boolean loadingMore;
	/**
	 * Set inside the pull-down task so that loadMedias skips the cache and showMedias writes the
	 * fresh first page back to it.
	 */
	private boolean refreshing;
	private O2FontTextView emptyView;
	private O2FontTextView requestFailView;
	private ImageView searchButton;
	private TextView leftWord;
	/**
	 * Kept so that stopLoading can cancel pending pull-up and pull-down loads.
	 */
	private TaskHelper.Task loadMoreTask, refreshTask;
	private ImageView playAlbumButton;
	private O2FontTextView playAlbumText;

	@Override
	public void onResume() {
		super.onResume();
		((FragmentChangeActivity) getActivity()).setCurrentFragment(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Restores the request that onSaveInstanceState stored under the same key, before any view
		// reads mediaInfo.name.
		if (savedInstanceState != null) mediaInfo = savedInstanceState.getParcelable("mAlbum");
		this.activity = getActivity();
		// On a first creation adapter is still null, so this only empties the stack, cache and
		// list and starts no load; MediaFragment.onResume then loads because the list is empty.
		resetState();
		rootView = inflater.inflate(R.layout.album_in_list, container, false);
		backButton = (ImageView) rootView.findViewById(R.id.ib_left);
		// The root level shows the menu icon and label, and deeper levels show a back icon and
		// label.
		int bitId = isSubAlbum() ? R.drawable.new_main_left_selector : R.drawable.main_titlebar_left_selector;
		backButton.setImageResource(bitId);
		leftWord = (TextView) rootView.findViewById(R.id.tv_left_word);
		leftWord.setText(isSubAlbum() ? R.string.button_back : R.string.button_menu);
		requestFailView = (O2FontTextView) rootView.findViewById(R.id.tv_requestFail);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				FragmentActivity activity = getActivity();
				Assertions.assertTrue(activity instanceof FragmentChangeActivity);
				FragmentChangeActivity mainActivity = (FragmentChangeActivity) activity;
				// At the root this also opens the side menu; goBack runs in both cases and returns
				// at once when albumStack or mediaCache is empty.
				if(!isSubAlbum()){
					mainActivity.showLeftMenu(null);
				}
				ListViewMediaFragment.this.goBack();
			}
		});
		titleView = (O2FontTextView) rootView.findViewById(R.id.id_frag_title);
		titleView.setText(mediaInfo.name);
		emptyView = (O2FontTextView) rootView.findViewById(R.id.tv_listEmpty);
		
		View.OnClickListener playAll = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Play-all acts on the container metadata stored in the current request, which
				// must be non-null.
				currentMedia = mediaInfo.metadata;
				Assertions.assertNotNull(currentMedia);
				if(Float.compare(5.1f, 5.1f)<0){
					showMediaMenu(getActivity(), false, -1, currentMedia.meidaId);
				}else{
					playHelper.playMetadata(currentMedia, getActivity(), 0);
				}
				
				enableItemClick();
				
			}};
		playAlbumButton = (ImageView) rootView.findViewById(R.id.iv_play_album);
		playAlbumButton.setOnClickListener(playAll);
		playAlbumText = (O2FontTextView) rootView.findViewById(R.id.txtview_play_album);
		playAlbumText.setText(R.string.play_all_item);
		playAlbumText.setOnClickListener(playAll);
		// At this point the adapter and the fragment share the same mediaList object; later code
		// points mediaList at other lists and passes them in with setItems.
		adapter = new MediaListAdapter(getActivity(), mediaList);
		listView = (PullToRefreshListView) rootView.findViewById(R.id.listview_media);
		applyLoadingTypeface();
		listView.setAdapter(adapter);
		adapter.setItemActionListener(new MediaItemListener());
		listView.setOnRefreshListener(new PullRefreshListener());

		searchButton = (ImageView) rootView.findViewById(R.id.iv_search);
		// Search is shown only when a device is selected and Device.isMp01 accepts it; otherwise
		// the layout's default visibility stays.
		if (DeviceManager.getSelectedDevice() != null && Device.isMp01(DeviceManager.getSelectedDevice())) {
			searchButton.setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.tv_search_word).setVisibility(View.VISIBLE);
		}
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSearch();
			}
		});

		loadingDialog = new WindowLayoutDialog(getActivity(), true);
		// Back on the dialog cancels the running loadTask; returning false still lets the dialog
		// handle the key itself.
		loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					loadTask.cancel(true);
				}
				return false;
			}
		});
		// Every dismissal, including the one in showMedias, re-enables item clicks.
		loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				enableItemClick();
			}
		});
		return rootView;
	}
	
	
	/**
	 * Returns the fragment to an empty state. It cancels loadTask and empties the stack, the
	 * in-memory cache and the list. If the views exist, it also reloads the first 20 items of
	 * mediaInfo and restores the menu look. Existing collections are cleared rather than replaced.
	 */
	public void resetState() {
		if (loadTask != null) loadTask.cancel(true);
		if (albumStack == null)
			albumStack = new ArrayList<MetadataRequest>();
		else
			albumStack.clear();
		if (mediaCache == null)
			mediaCache = new LruCache<MetadataRequest, List<MediaMetadata>>(2048);
		else
			mediaCache.evictAll();

		if (mediaList == null)
			mediaList = new ArrayList<MediaMetadata>();
		else
			mediaList.clear();

		if (adapter != null) {
			adapter.setItems(mediaList);
			adapter.setDefaultImagesOnly(true);
			adapter.notifyDataSetChanged();

			// mediaList was just cleared, so its size makes this request start at position 0.
			loadMediasAsync(mediaInfo, mediaList.size(), 20);
			if (titleView != null) titleView.setText(mediaInfo.name);
			emptyView.setVisibility(View.INVISIBLE);
			requestFailView.setVisibility(View.INVISIBLE);
		}

		if (backButton != null) {
			// Forces the root look whatever mediaInfo is, unlike onCreateView, which asks
			// isSubAlbum.
			backButton.setImageResource(R.drawable.main_titlebar_left_selector);
			leftWord.setText(R.string.button_menu);
		}
		loadingMore = false;
		refreshing = false;
	}

	private void applyLoadingTypeface() {
		listView.getLoadingLayoutProxy().setTextTypeface(ToastUtils.getTypeface());
	}

	@Override
	public void showMedias(final List<MediaMetadata> medias) {
		TaskHelper.execute(new TaskHelper.EmptyTask() {
			@Override
			public void onError(Exception e) {
				List<MediaMetadata> copy = adapter.getItems();
				// A plain drill-down keeps the list still in the adapter under the top request of
				// albumStack, so that goBack can restore it, and switches the left button to Back.
				// A plain drill-down here means no paging or refresh, not at root, and with a
				// parent on the stack. A refresh that returned items instead writes the new first
				// page to the persistent cache.
				if (!loadingMore && !refreshing && !mediaInfo.id.equals("root") && albumStack.size() != 0) {
					mediaCache.put(albumStack.get(albumStack.size() - 1), copy);
					backButton.setImageResource(R.drawable.new_main_left_selector);
					leftWord.setText(R.string.button_back);
				} else if (refreshing && medias != null && medias.size() > 0) {
					cacheMedias(medias, mediaInfo, 0, 20);
				}

				adapter.setItems(medias);
				titleView.setText(mediaInfo.name);
				if (medias != null && medias.size() > 0) {
					// Play-all controls appear only when the first item's itemType is TRACK,
					// ignoring case. Any other first item hides them if they are visible, and an
					// empty or null list leaves them unchanged.
					if (!TextUtils.isEmpty(medias.get(0).itemType) && medias.get(0).itemType.equalsIgnoreCase("TRACK")) {
						setPlayButtonsVisible(true);
					} else if (playAlbumButton.isShown()) {
						setPlayButtonsVisible(false);
					}
				}
				// Pull-up paging is offered only when more than 18 items are shown. For example, a
				// full page of 20 gives BOTH, while a page of 12 allows only pull-down.
				listView.setMode(medias != null && medias.size() > 18 ? PullToRefreshBase.Mode.BOTH
						: PullToRefreshBase.Mode.PULL_FROM_START);
				adapter.notifyDataSetChanged();
				loadingDialog.dismiss();
				if (medias == null || medias.size() == 0) {
					emptyView.setVisibility(View.VISIBLE);
				} else {
					emptyView.setVisibility(View.INVISIBLE);
				}
				requestFailView.setVisibility(View.INVISIBLE);
				refreshing = false;
				loadingMore = false;

				// mediaList now refers to the list just shown, which later paging in loadMedias
				// appends to.
				mediaList = medias;
				enableItemClick();
			}
		});
	}

	@Override
	protected List<MediaMetadata> loadMedias(MetadataRequest metadataRequest, int startingPosition, int totalRequest) {
		List<MediaMetadata> medias = null;
		if (!refreshing && !loadingMore) medias = fetchMediasFromCache(metadataRequest, 0, 20);
		if (medias == null || medias.size() == 0 || medias.contains(null)) {
			medias = SonosBrowser.browse(metadataRequest, startingPosition, 20);
			// When paging brings items not all present, they are moved to the end of mediaList;
			// removeAll first keeps duplicates out. The grown list is stored under the first-page
			// key, so 20 shown plus 20 fetched caches all 40 there. If nothing new arrives, a
			// toast says so and the pull indicator is reset. Either way the whole mediaList is
			// returned.
			if (loadingMore && mediaList != null) {
				if (medias != null && !mediaList.containsAll(medias) && medias.size() > 0) {
					mediaList.removeAll(medias);
					mediaList.addAll(medias);
					if (mediaList != null && mediaList.size() > medias.size())
						cacheMedias(mediaList, metadataRequest, 0, 20);
				} else {
					TaskHelper.execute(new TaskHelper.EmptyTask() {
						@Override
						public void onError(Exception e){
							Toast.makeText(getActivity(), R.string.no_more_item, Toast.LENGTH_SHORT).show();
							listView.onRefreshComplete();
						}
					});
				}
				medias = mediaList;
			} else if (medias != null && medias.size() > 0) {
				cacheMedias(medias, metadataRequest, 0, 20);
			}
		}

		return medias;
	}

	/**
	 * Offsets the list below the play-all text by that text's measured height; getHeight is 0
	 * until the text has been laid out.
	 */
	private void setPlayButtonsVisible(boolean isShow) {
		RelativeLayout.LayoutParams rllayout = (RelativeLayout.LayoutParams) listView.getLayoutParams();
		if (isShow) {
			playAlbumButton.setVisibility(View.VISIBLE);
			playAlbumText.setVisibility(View.VISIBLE);
			rllayout.setMargins(0, playAlbumText.getHeight(), 0, 0);
		} else {
			playAlbumButton.setVisibility(View.GONE);
			playAlbumText.setVisibility(View.GONE);
			rllayout.setMargins(0, 0, 0, 0);
		}
		listView.setLayoutParams(rllayout);
	}

	/**
	 * Restores the parent level: the top of albumStack becomes mediaInfo, and its list comes from
	 * mediaCache, else the persistent cache, else a fresh load shown when it ends. The stack and
	 * cache entries are removed only on the synchronous path; the load path returns early and
	 * leaves both in place.
	 */
	public void goBack() {
		if (albumStack.size() == 0 || mediaCache == null || mediaCache.size() == 0) {
			return;
		} else {
			mediaInfo = albumStack.get(albumStack.size() - 1);
			// Returning to the root switches the adapter back to default images only.
			if (mediaInfo.id.equals("root")) adapter.setDefaultImagesOnly(true);
			mediaList = mediaCache.get(mediaInfo);
			if (mediaList == null) {
				mediaList = fetchMediasFromCache(mediaInfo, 0, 20);
				if (mediaList == null) {
					loadingDialog.show();
					TaskHelper.execute(new TaskHelper.Task() {
						@Override
						public void run2() {
							mediaList = loadMedias(mediaInfo, 0, 20);
						}

						@Override
						public void onError(Exception e) {
							loadingDialog.dismiss();
							adapter.setItems(mediaList);
							adapter.notifyDataSetChanged();
						}
					});
					return;
				}
			}
			adapter.setItems(mediaList);
			adapter.notifyDataSetChanged();
			albumStack.remove(albumStack.size() - 1);
			mediaCache.remove(mediaInfo);
			// After the pop, isSubAlbum reflects the restored mediaInfo.
			int bitId = isSubAlbum() ? R.drawable.new_main_left_selector : R.drawable.main_titlebar_left_selector;
			backButton.setImageResource(bitId);
			leftWord.setText(isSubAlbum() ? R.string.button_back : R.string.button_menu);
			titleView.setText(mediaInfo.name);
			emptyView.setVisibility(View.INVISIBLE);
			stopLoading();
		}
	}

	/**
	 * Hides play-all, cancels any paging or refresh task, resets the pull indicator and both
	 * flags, and re-enables clicks.
	 */
	private void stopLoading() {
		setPlayButtonsVisible(false);
		if (loadMoreTask != null) loadMoreTask.cancel(true);
		if (refreshTask != null) refreshTask.cancel(true);
		listView.onRefreshComplete();
		loadingMore = false;
		refreshing = false;
		enableItemClick();
	}

	/**
	 * Clicks either open a level or play an item, the download action opens the item menu, and
	 * long clicks do nothing.
	 */
	private class MediaItemListener implements MediaListAdapter.ItemActionListener {

		@Override
		public void onItemLongClick(View view, int position) {
		}

		@Override
		public void onItemClick(View view, int position) {
			// After a playable item is tapped, the flag stays cleared, but the second condition
			// still lets the next tap through because currentMedia is then not a container.
			if(isItemClickEnabled() || !MusicModelUtils.isContainerType(currentMedia)){
				disableItemClick();
				Assertions.assertTrue(position >= 0);
				if (mediaList != null) {
					currentMedia = mediaList.get(position);
					Logger.debug("ListViewMediaFragment", "mMedias.get(position):" + (currentMedia == null ? "null" : currentMedia.itemType));
					Assertions.assertNotNull(currentMedia);
					if (currentMedia != null) {
						if ("stream".equalsIgnoreCase(currentMedia.itemType)) {
						}
						handleMediaClick(currentMedia, position);
						adapter.setDefaultImagesOnly(false);
					}
				}
			}
		}

		@Override
		public void onDownloadClick(View view, int position) {
			// A null list or an out-of-range position is only logged. For a typed, non-container
			// item, the item and position are recorded and the menu is shown for its parent.
			if (mediaList == null)
				Logger.error("ListViewMediaFragment", "onMenuClick mMedias could not be  " + mediaList);
			else if (position >= mediaList.size())
				Logger.error("ListViewMediaFragment", "onMenuClick position  is out of " + mediaList.size()
						+ " lastItem of mMedias is " + mediaList.get(mediaList.size() - 1));
			else {
				currentMedia = mediaList.get(position);
				ListViewMediaFragment.this.position = position;
				if (!TextUtils.isEmpty(currentMedia.itemType) && !MusicModelUtils.isContainerType(currentMedia))
					showMediaMenu(getActivity(), false, position, currentMedia.parentID);
			}
		}

		/**
		 * Playable items are those with a non-empty itemType that is not a container. Queueable
		 * ones play the current level's container metadata from position, except at a
		 * soundcloud_sdk level without container metadata, where a tracks item plays alone. Others
		 * play by themselves. A container builds a child request copied from mediaInfo. Its first
		 * page loads in loadTask, then it is shown and becomes the current request, with the old
		 * request pushed on albumStack.
		 */
		protected void handleMediaClick(MediaMetadata mCurrentMetadata, int position) {
			if (!TextUtils.isEmpty(mCurrentMetadata.itemType) && !MusicModelUtils.isContainerType(mCurrentMetadata)) {
				if (PlaybackController.isQueueable(mCurrentMetadata)) {
					if(mediaInfo.metadata == null && mediaInfo.provider.equals("soundcloud_sdk") 
							&& mCurrentMetadata.getMeidaId().equals("tracks") 
							&& mCurrentMetadata!=null){
						playHelper.playMetadata(mCurrentMetadata, activity, 0);
					}else{
						playHelper.playMetadata(mediaInfo.metadata, activity, position);
					}
				}else{
					playHelper.playMetadata(mCurrentMetadata, activity, position);
				}
				MusicPanelActivity.launch(getActivity(), mCurrentMetadata);
				
			} else {
				MetadataRequest newRequest = mediaInfo.copy();
				newRequest.name = mCurrentMetadata.title;
				newRequest.id = mCurrentMetadata.meidaId;
				if("third_party".equals(newRequest.authType)){
					newRequest.extraInfo = mCurrentMetadata.browsUrl;
				}
				// isLoaded is inherited when already true, otherwise it is true only for a
				// favorites item; isValid is true only for playlists.
				newRequest.isLoaded = mediaInfo.isLoaded?mediaInfo.isLoaded:"favorites".equalsIgnoreCase(mCurrentMetadata.itemType);
				newRequest.isValid = "playlist".equalsIgnoreCase(mCurrentMetadata.itemType);
				newRequest.metadata = mCurrentMetadata;
				loadingDialog.show();
				loadTask = new TaskHelper.Task() {
					List<MediaMetadata> result = null;

					@Override
					public void run2() {
						result = loadMedias(newRequest, 0, 20);
					}

					@Override
					public void onError(Exception e) {
						showMedias(result);
						// The contains check keeps the same request from being pushed twice.
						if (!albumStack.contains(mediaInfo)) albumStack.add(mediaInfo);
						setAlbum(newRequest);
					}
				};
				TaskHelper.execute(loadTask);
			}
		}
	}

	/**
	 * Each pull runs in its own task, stored so that stopLoading can cancel it.
	 */
	private class PullRefreshListener implements PullToRefreshBase.OnRefreshListener2<ListView> {

		// pulled down: reload from the first item
		@Override
		public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
			// Back stays unclickable until this refresh task reaches onError.
			backButton.setClickable(false);
			refreshTask = new TaskHelper.Task() {
				List<MediaMetadata> result = null;

				@Override
				public void run2() {
					Assertions.assertNotNull(mediaList);
					// Set on the task before loadMedias so that the cache is bypassed.
					refreshing = true;
					result = loadMedias(mediaInfo, 0, 20);
				}

				@Override
				public void onError(Exception e) {
					backButton.setClickable(true);
					// The result is shown only if it is not wholly inside the current list. An
					// unchanged first page of 20 within 40 shown items instead gives a no-updates
					// toast and ends the refresh.
					if (result != null && (mediaList == null || !mediaList.containsAll(result))) {
						showMedias(result);
					} else {
						Toast.makeText(getActivity(), R.string.no_updates, Toast.LENGTH_SHORT).show();
						refreshing = false;
					}
					listView.onRefreshComplete();
				}
			};
			TaskHelper.execute(refreshTask);
		}

		// pulled up: append the next page
		@Override
		public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			loadMoreTask = new TaskHelper.Task() {
				@Override
				public void run2() {
					Assertions.assertNotNull(mediaList);
					loadingMore = true;
					// The return value is not needed: with loadingMore set, loadMedias appends
					// into mediaList itself, which onError then shows.
					loadMedias(mediaInfo, mediaList.size(), 20);
				}

				@Override
				public void onError(Exception e) {
					backButton.setClickable(true);
					showMedias(mediaList);
					listView.onRefreshComplete();
				}
			};
			TaskHelper.execute(loadMoreTask);
		}
	}

	/**
	 * The base type's drag, drop and scroll hooks have no effect in this list.
	 */
	@Override
	public void drag(int fistVisibleItem, int visibleItemCount) {
	}

	@Override
	public void remove(int scrollState) {
	}

	/**
	 * This list reports no media id.
	 */
	@Override
	public String getMediaId() {
		return null;
	}

	@Override
	public void drop(int firstVisibleItem, int visibleItemCount) {
	}

	public void disableItemClick() {
		this.itemClickEnabled = false;
	}

	public void enableItemClick() {
		this.itemClickEnabled = true;
	}

	public boolean isItemClickEnabled() {
		return itemClickEnabled;
	}
}
