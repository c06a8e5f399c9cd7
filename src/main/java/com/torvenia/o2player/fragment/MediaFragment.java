/*
 * Base for library screens that browse a MetadataRequest. It holds the shared views, the
 * parent-request stack and the current load task. loadMediasAsync shows the loading dialog, runs
 * the subclass's loadMedias in a TaskHelper task and hands the result to the subclass's
 * showMedias. Lists are persisted through ObjectCacheManager under a key built from request, start
 * and count, and written in background named tasks. mediaInfo is saved in instance state, supplies
 * the service id and decides through its id whether this is the root level.
 */
package com.torvenia.o2player.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import com.torvenia.o2player.O2PlayerApplication;
import com.torvenia.o2player.R;
import com.torvenia.o2player.manager.Events;
import com.torvenia.o2player.manager.ObjectCacheManager;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.MetadataRequest;
import com.torvenia.o2player.widget.O2FontTextView;
import com.torvenia.o2player.widget.WindowLayoutDialog;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;
import com.valdanor.common.TaskHelper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public abstract class MediaFragment extends MediaPlayFragment {

	protected View rootView;
	protected ImageView backButton;
	protected WindowLayoutDialog loadingDialog;
	protected O2FontTextView titleView;
	protected TaskHelper.Task loadTask;
	/**
	 * Requests of the parent levels, nearest parent last; subclasses create and fill it.
	 */
	protected List<MetadataRequest> albumStack;
	
	public MediaFragment(){
		// Not retained across configuration changes, so fields are rebuilt and mediaInfo comes
		// back from the saved state.
		setRetainInstance(false);
	}

	public void setAlbum(MetadataRequest albumInfo) {
		this.mediaInfo = albumInfo;
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.debug("MediaFragment","MediaFragment onResume");
		// Reloads only when nothing is shown; GridViewMediaFragment instances are excluded.
		if ((mediaList == null || mediaList.size() == 0) && !(this instanceof GridViewMediaFragment)) {
			// 如果mediaList为空, 重新加载
			loadMediasAsync(mediaInfo, 0, 20);
		}
	}

	@Override
	public void onPause() {
		if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
		super.onPause();
	}

	@Override
	public String getServiceId() {
		return mediaInfo.provider;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The key matches the one read back in ListViewMediaFragment.onCreateView.
		outState.putParcelable("mAlbum", mediaInfo);
		super.onSaveInstanceState(outState);
	}

	protected void loadMediasAsync(final MetadataRequest metadataRequest, final int start, final int total) {
		// The dialog is shown only while a live activity is attached; the load task starts
		// regardless.
		if (getActivity() != null && !getActivity().isFinishing()) {
			if (loadingDialog != null)
				loadingDialog.show();
		}
		loadTask = new TaskHelper.Task() {
			List<MediaMetadata> result = null;

			@Override
			public void run2() {
				result = MediaFragment.this.loadMedias(metadataRequest, start, total);
			}

			@Override
			public void onError(Exception ex) {
				// The result is handed on even when null, and the showMedias shown here checks for
				// null.
				showMedias(result);
			}
		};
		TaskHelper.execute(loadTask);
	}

	/**
	 * Reads a persisted list by the key built from request, start and count; that key must not be
	 * blank.
	 */
	protected static List<MediaMetadata> fetchMediasFromCache(MetadataRequest metadataRequest, int start, int total) {
		String key = MetadataRequest.buildKey(metadataRequest, start, total);
		Assertions.assertNotBlank(key);
		return ObjectCacheManager.loadMetadataList(key);
	}

	protected abstract List<MediaMetadata> loadMedias(MetadataRequest metadataRequest, int start, int total);

	public abstract void showMedias(List<MediaMetadata> mediaMetadatas);

	protected void cacheMedias(final List<MediaMetadata> mediaMetadatas, final MetadataRequest metadataRequest,
			final int start, final int total) {
		// The list must be non-empty, which is checked on the calling thread before the save is
		// queued as a background task.
		Assertions.assertNotNull(mediaMetadatas);
		Assertions.assertTrue(mediaMetadatas.size() > 0);
		TaskHelper.submitTask(new TaskHelper.NamedTask("CacheMedias") {
			@Override
			public void execute() {
				Assertions.assertNotBlank(MetadataRequest.buildKey(mediaInfo, start, total));
				saveMediaList(metadataRequest, start, total, mediaMetadatas);
			}
		});
	}

	/**
	 * Like cacheMedias, but stores through saveMediaListAt with an insert offset.
	 */
	protected void cacheMediasWithOffset(final List<MediaMetadata> mediaMetadatas,
			final MetadataRequest metadataRequest, final int start, final int total, final int offset) {
		Assertions.assertNotNull(mediaMetadatas);
		Assertions.assertTrue(mediaMetadatas.size() > 0);
		TaskHelper.submitTask(new TaskHelper.NamedTask("CacheMedias") {
			@Override
			public void execute() {
				Assertions.assertNotBlank(MetadataRequest.buildKey(mediaInfo, start, total));
				saveMediaListAt(metadataRequest, start, total, mediaMetadatas, offset);
			}
		});
	}

	public MetadataRequest getAlbum() {
		return mediaInfo;
	}

	public static void saveMediaList(MetadataRequest metadataRequest, int start, int total,
			List<MediaMetadata> mediaMetadatas) {
		Assertions.assertNotNull(metadataRequest);
		Assertions.assertNotNull(mediaMetadatas);
		// Unlike saveMediaListAt, an empty list fails this assertion instead of being skipped.
		Assertions.assertTrue(mediaMetadatas.size() > 0);
		ObjectCacheManager.saveList(MetadataRequest.buildKey(metadataRequest, start, total), mediaMetadatas);
	}

	public static void saveMediaListAt(MetadataRequest metadataRequest, int start, int total,
			List<MediaMetadata> mediaMetadatas, int insertFrom) {
		Assertions.assertNotNull(metadataRequest);
		Assertions.assertNotNull(mediaMetadatas);
		// Empty lists are skipped; the key and the offset go to
		// ObjectCacheManager.saveListWithExpiry.
		if (mediaMetadatas.size() > 0) ObjectCacheManager.saveListWithExpiry(
				MetadataRequest.buildKey(metadataRequest, start, total), mediaMetadatas, insertFrom);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Hands the destroyed fragment to the application's ref watcher to track whether it gets
		// released.
		O2PlayerApplication.getInstance().getRefWatcher().watch(this);
	}

	public boolean isSubAlbum() {
		Assertions.assertNotBlank(mediaInfo.id);
		// Any id other than root, compared ignoring case, counts as a sub-level.
		return !mediaInfo.id.equalsIgnoreCase("root");
	}

	/**
	 * Hides this fragment and shows the search fragment tagged searchFragment, or adds a new one
	 * in content_frame. The transaction goes on the back stack so that Back returns here.
	 */
	protected void openSearch() {
		Assertions.assertNotNull(getActivity());
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		SearchMusicFragment searchFragment = (SearchMusicFragment)fm.findFragmentByTag("searchFragment");
		// use transaction to show search fragment in 1 window
		if(isAdded()){
			ft.hide(this);
		}
		if (searchFragment != null && searchFragment instanceof SearchMusicFragment) {
			ft.show(searchFragment);
		}else{
			searchFragment = new SearchMusicFragment();
			ft.add(R.id.content_frame, searchFragment, "searchFragment");
		}
		// fragment open transition
		ft.setTransition(4099);
		ft.addToBackStack((String)null);
		
		// The event is posted before the transaction is committed.
		EventBus.getDefault().post(new Events.BooleanObjectEvent(true));

		ft.commit();
	}
}
