/*
 * Runs a single shared play-queue panel: a drag-sortable list of MediaMetadata rows backed by the
 * items field, with an edit mode that turns on dragging and click-removal. loadPlaylist fills the
 * list from the selected device's cached queue. Scrolling to the last row pages in more rows, with
 * a lock and condition keeping one page request in flight at a time. A drop is applied to the list
 * before the server answers and undone if it fails, while a removal waits for the server; both
 * save the list to the object cache on success. Worker-thread results reach the views through the
 * handler's what codes (1 shows progress, 0 redraws, 2 toasts, 3 retitles), and update() reloads
 * or redraws on Observable notifications.
 */
package com.torvenia.o2player.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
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
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.torvenia.o2player.R;
import com.torvenia.o2player.base.SimpleCallback;
import com.torvenia.o2player.playlist.PlayListApi;
import com.torvenia.o2player.playlist.PlayListDataManager;
import com.torvenia.o2player.playlist.PlayListParser;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.manager.ImageLoaderManager;
import com.torvenia.o2player.manager.LastUpdateManager;
import com.torvenia.o2player.manager.ObjectCacheManager;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.ViewHolder;
import com.torvenia.o2player.model.gson.RemoveMediaBean;
import com.torvenia.o2player.woker.channel.O2BaseCallBack;
import com.torvenia.o2player.woker.channel.ResultCallBack;
import com.valdanor.common.DeviceInfo;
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

/**
 * Receives click, scroll, drop and remove callbacks from its own views and Observable
 * notifications from outside, so all panel behaviour is routed through this one object.
 */
public class PlayQueueView implements View.OnClickListener, AbsListView.OnScrollListener, DragSortListView.DropListener, DragSortListView.RemoveListener, Observer {
    private String logTag = "PlayQueue";
    private static PlayQueueView instance;
    private Context context;
    private View rootView;
    private DragSortListView dragListView;
    private PopupWindow popupWindow;
    private ProgressBar progressBar;
    private TextView editButton;
    private TextView titleView;
    private O2FontTextView retryView;
    private ImageView cancelEditButton;
    /**
     * Read by getView to choose between the edit-mode and normal row layout; changed only by
     * toggleEditMode and setEditing, which both trigger a redraw.
     */
    private boolean editing;
    private boolean loadEnabled = true;
    /**
     * Placeholder total until a load-more response reports the real "total". Until then paging is
     * capped only by this placeholder.
     */
    public int totalCount = 9999;
    /**
     * Row count asked for by the first load and by each load-more request, and the upper bound of
     * a single page.
     */
    private int pageSize = 20;
    /**
     * False only while a load-more request is in flight; read and written under lock, and reset to
     * true by both LoadMoreCallback outcomes.
     */
    private boolean canLoadMore = true;
    private int toastMessageWhat = 2;
    private int refreshMessageWhat = 3;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so these
     * branches run there; background tasks and network callbacks post here to touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message.what == 1) {
                progressBar.setVisibility(View.VISIBLE);
                updateTitle();
            } else if (message.what == 0) {
                if (progressBar != null) {
                    progressBar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    }, 1000);
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                updateTitle();
            } else if (message.what == toastMessageWhat && toastPresenter != null) {
                toastPresenter.showText(message.arg1);
            } else if (message.what == refreshMessageWhat) {
                updateTitle();
            }
        }
    };
    private BaseAdapter adapter;
    /**
     * Shared by every path: loadPlaylist replaces it, LoadMoreCallback appends to it, drop
     * reorders it and remove shrinks it; the adapter reads it directly.
     */
    private List<MediaMetadata> items = new ArrayList<MediaMetadata>();
    private ToastHelper toastPresenter;
    /**
     * The lock is held by the first-page load task and by each load-more task; loadCondition is
     * awaited by a load-more task while a page is pending and signalled when that page's callback
     * ends.
     */
    private Lock lock = new ReentrantLock();
    private Condition loadCondition = lock.newCondition();
    private OnCancelEditListener cancelEditListener;
    private DragFloatViewManager dragController;

    /**
     * The title reflects whether queue playback is in use, re-read from LastUpdateManager on every
     * call.
     */
    private void updateTitle() {
        if (LastUpdateManager.getInstance().isUsingQueuePlay()) {
            titleView.setText(context.getString(R.string.play_queue));
        } else {
            titleView.setText(context.getString(R.string.play_queue_unuse));
        }
    }

    public interface OnCancelEditListener {
        void onCancelEdit();
    }

    /**
     * One instance, built in the constructor, serves every load-more page; it updates totalCount
     * and items, then reopens loading.
     */
    private class LoadMoreCallback implements ResultCallBack<JSONObject> {
        @Override
        public void onResponse(JSONObject response) throws JSONException {
            // Holding the lock makes the list append, totalCount change and signal one step
            // relative to a scroll task waiting on loadCondition.
            lock.lock();
            try {
            // Success requires a "code" that equals the Integer 0; anything else gives the failure
            // toast but still reaches the finally block.
            if (response.has("code") && response.get("code").equals(0)) {
                if (response.has("data")) {
                    JSONObject obj = response.getJSONObject("data");
                    // The server's total replaces the placeholder, so the next page request is
                    // clamped against the real queue length.
                    if (obj != null && obj.has("total")) {
                        totalCount = obj.getInt("total");
                    }
                }
                List<MediaMetadata> list = PlayListParser.parseMediaList(response);
                if (list != null) {
                    // Rows are appended, so items.size() becomes the offset of the next page
                    // request.
                    items.addAll(list);
                    toastPresenter.showText(R.string.load_more_play_queue_success);
                }
            } else {
                toastPresenter.showText(R.string.operate_failed);
            }
            } finally {
            // Runs on success, failure and a thrown JSONException alike, so a task waiting in
            // await() is always released; signal() must be called while the lock is held.
            canLoadMore = true;
            loadCondition.signal();
            handler.sendEmptyMessage(0);
            lock.unlock();
            }
        }

        /**
         * Like onResponse, this takes the lock and signals, so a waiter in await() is also woken
         * by a failed load.
         */
        @Override
        public void onException(Exception e) {
            lock.lock();
            try {
                toastPresenter.showText(R.string.sync_multi_exception);
                canLoadMore = true;
                loadCondition.signal();
                handler.sendEmptyMessage(0);
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Flips changeFlag on the current first row, the same toggle the adapter's
     * notifyDataSetChanged makes, then empties the list in place without notifying the adapter.
     */
    public void clearItems() {
        if (items != null && items.size() > 0) {
            MediaMetadata metadata = items.get(0);
            if (metadata != null) {
                metadata.changeFlag = !metadata.changeFlag;
            }
        }
        if (items != null) {
            items.clear();
        }
    }

    /**
     * Private, reached through getInstance; the layout is inflated with the application context
     * and no parent, and update() does nothing while rootView has no parent.
     */
    private PlayQueueView() {
        this.context = DeviceInfo.getAppContext();
        rootView = LayoutInflater.from(DeviceInfo.getAppContext()).inflate(R.layout.list_drag_layout, null, false);
        loadCallback = new LoadMoreCallback();
        toastPresenter = new ToastHelper(context);
        initViews();
    }

    private LoadMoreCallback loadCallback;

    /**
     * Removal and sorting start off and are switched on only through setDragEnabledState; the
     * handle and remove ids match views in each row layout.
     */
    private DragFloatViewManager createDragController(DragSortListView listView) {
        DragFloatViewManager dragController = new DragFloatViewManager(listView);
        dragController.setDragHandleId(R.id.iv_drag_handle);
        dragController.setClickRemoveId(R.id.iv_click_remove_playlist);
        dragController.setRemoveEnabled(false);
        dragController.setSortEnabled(false);
        dragController.setDragInitMode(0);
        dragController.setRemoveMode(0);
        return dragController;
    }

    private void bindEditClicks() {
        if (editButton != null) {
            editButton.setOnClickListener(this);
        }
        if (cancelEditButton != null) {
            cancelEditButton.setOnClickListener(this);
        }
    }

    /**
     * Needs adapter already built by setupAdapter; the same controller serves as float-view
     * manager and touch listener, and dragging starts disabled.
     */
    private void setupDragList() {
        dragController = createDragController(dragListView);
        dragListView.setAdapter(adapter);
        dragListView.setDropListener(this);
        dragListView.setRemoveListener(this);
        dragListView.setOnScrollListener(this);
        dragListView.setFloatViewManager(dragController);
        dragListView.setOnTouchListener(dragController);
        dragListView.setDragEnabled(false);
    }

    /**
     * Tapping a row asks the selected device's worker to play that position, sent as a decimal
     * string, e.g. row 3 becomes "3".
     */
    private void setupItemClick() {
        dragListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> av, View view, final int position, long id) {
                        if (items == null || items.size() < position) {
                            return;
                        }
                        progressBar.setVisibility(View.VISIBLE);
                        DeviceManager.getSelectedDevice().getWorker().setRenderValue(new O2BaseCallBack() {
                            @Override
                            public void onResponse(JSONObject response) throws JSONException {
                                super.onResponse(response);
                                // result code is parsed by the base callback
                                if (code == 0) {
                                    LastUpdateManager.getInstance().setPlayPosition(position, true);
                                }
                                progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onException(Exception e) {
                                super.onException(e);
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(context, context.getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
                            }
                        }, "" + position);
                    }
                }
        );
    }

    /**
     * The adapter reads items on every call, so any change to the list shows up after
     * notifyDataSetChanged.
     */
    private void setupAdapter() {
        adapter = new BaseAdapter() {

            @Override
            public int getCount() {
                // Zero rows when items is null, which loadPlaylist can set.
                return items != null ? items.size() : 0;
            }

            @Override
            public Object getItem(int position) {
                // With no list the boxed position is returned instead of a row.
                return items != null ? items.get(position) : position;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused; only a new one is inflated.
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_play_queue, null, false);
                }
                ViewHolder holder = getViewHolder(convertView);
                // Edit mode shows the remove badge, drag handle and their labels, and hides the
                // now-playing marker on every row.
                if (editing) {
                    holder.badge.setVisibility(View.VISIBLE);
                    holder.arrow.setVisibility(View.VISIBLE);
                    convertView.findViewById(R.id.tv_remove_word).setVisibility(View.VISIBLE);
                    convertView.findViewById(R.id.tv_move_word).setVisibility(View.VISIBLE);
                    holder.check.setVisibility(View.GONE);
                    holder.container.setVisibility(View.INVISIBLE);
                } else {
                    holder.badge.setVisibility(View.GONE);
                    holder.arrow.setVisibility(View.GONE);
                    convertView.findViewById(R.id.tv_remove_word).setVisibility(View.GONE);
                    convertView.findViewById(R.id.tv_move_word).setVisibility(View.GONE);
                    // Only the row at LastUpdateManager's index shows the marker, whose animation
                    // drawable is set and started each time that row is bound.
                    if (position == LastUpdateManager.getInstance().getIndex()) {
                        holder.check.setVisibility(View.VISIBLE);
                        holder.container.setVisibility(View.VISIBLE);
                        holder.check.setImageResource(R.drawable.play_queue_anim);
                        ((AnimationDrawable) holder.check.getDrawable()).start();
                    } else {
                        holder.check.setVisibility(View.INVISIBLE);
                        holder.container.setVisibility(View.INVISIBLE);
                    }
                }
                if (items != null) {
                    MediaMetadata metadata = items.get(position);
                    holder.title.setText(metadata.getTitle());
                    holder.subtitle.setText(metadata.getArtist());
                    holder.networkImage.setImageUrl(metadata.getAlbumArtURI(), ImageLoaderManager.getInstance().getImageLoader());
                }
                return convertView;
            }

            @Override
            public void notifyDataSetChanged() {
                if (items != null && items.size() > 0) {
                    MediaMetadata metadata = items.get(0);
                    if (metadata != null) {
                        metadata.changeFlag = !metadata.changeFlag;
                    }
                }
                super.notifyDataSetChanged();
            }
        };
    }

    /**
     * Child views are looked up once per row view and kept in its tag, so recycled rows skip
     * findViewById; the default artwork is set when the holder is created.
     */
    private ViewHolder getViewHolder(View containerView) {
        ViewHolder holder;
        if (containerView.getTag() == null) {
            holder = new ViewHolder();
            holder.badge = (ImageView) containerView.findViewById(R.id.iv_click_remove_playlist);
            holder.container = containerView.findViewById(R.id.seek_playlist);
            holder.networkImage = (NetworkImageView) containerView.findViewById(R.id.media_thumb_playlist);
            holder.networkImage.setDefaultImageResId(R.drawable.default_music);
            holder.title = (TextView) containerView.findViewById(R.id.media_title_playlist);
            holder.subtitle = (TextView) containerView.findViewById(R.id.media_artist_playlist);
            holder.arrow = (ImageView) containerView.findViewById(R.id.iv_drag_handle);
            holder.check = (ImageView) containerView.findViewById(R.id.iv_flag_current_play);
            containerView.setTag(holder);
        } else {
            holder = (ViewHolder) containerView.getTag();
        }
        return holder;
    }

    /**
     * Message 1 shows progress first; the request then runs on a background task holding the lock
     * for the duration of the loadPlayListsByKey call, asking for pageSize rows of the cached
     * queue.
     */
    private void loadPlaylist() {
        handler.sendEmptyMessage(1);
        TaskHelper.post(new Runnable() {
            @Override
            public void run() {
                lock.lock();
                PlayListDataManager.loadPlayListsByKey(DeviceManager.getSelectedDevice(), "id:playlist:cache", pageSize, new SimpleCallback() {
                    @Override
                    public void handleInput(Object input) {
                        // handleInput is the success path with the loaded rows; handleResult is
                        // treated as failure, ending progress and showing request_failed.
                        onListLoaded((List<MediaMetadata>) input);
                    }

                    @Override
                    public void handleResult(Object result) {
                        handler.sendEmptyMessage(0);
                        toastPresenter.showText(R.string.request_failed);
                    }

                    public void onListLoaded(List<MediaMetadata> list) {
                        // Replaces the whole list, dropping pages appended by earlier load-more
                        // requests; totalCount is left as it was.
                        items = list;
                        // An empty or null result shows list_empty in the retry view and sends no
                        // redraw; a non-empty one hides it and redraws.
                        if (items == null || items.size() == 0) {
                            retryView.setText(DeviceInfo.getAppContext().getString(R.string.list_empty));
                            ViewVisibility.show(retryView);
                        } else {
                            ViewVisibility.hide(retryView);
                            handler.sendEmptyMessage(0);
                        }
                    }
                });
                lock.unlock();
            }
        });
    }

    /**
     * Views are found before listeners are bound, and the adapter is built before setupDragList
     * hands it to the list.
     */
    private void initViews() {
        dragListView = (DragSortListView) rootView.findViewById(R.id.dslv_playlist);
        editButton = (TextView) rootView.findViewById(R.id.edit_playlist_popup);
        cancelEditButton = (ImageView) rootView.findViewById(R.id.tv_cancel_edit);
        titleView = (TextView) rootView.findViewById(R.id.tv_list_title);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pb_operating_play_queue);
        retryView = (O2FontTextView) rootView.findViewById(R.id.retry);
        ViewVisibility.hide(retryView);
        bindEditClicks();
        setupAdapter();
        setupDragList();
        setupItemClick();
    }

    /**
     * Creates the panel on first call and returns the same object afterwards.
     */
    public static PlayQueueView getInstance() {
        if (instance == null) {
            synchronized (PlayQueueView.class) {
                instance = new PlayQueueView();
            }
        }
        return instance;
    }

    /**
     * Cancel closes the popup if it is showing, tells the listener, then leaves edit mode; the
     * edit button toggles the mode.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_cancel_edit:
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                }
                if (cancelEditListener != null) {
                    cancelEditListener.onCancelEdit();
                }
                setEditing(false);
                break;
            case R.id.edit_playlist_popup:
                toggleEditMode();
                break;
        }
    }

    /**
     * The direction comes from the button's text: "edit" or "edit" plus the unused suffix enters
     * edit mode, any other text leaves it. The title gets the unused suffix when queue playback is
     * off, and message 0 redraws rows so getView sees the new flag.
     */
    private void toggleEditMode() {
        boolean isUseingQueuePlay = LastUpdateManager.getInstance().isUsingQueuePlay();
        if (editButton.getText().toString().equals(context.getString(R.string.edit))
                || editButton.getText().toString().equals(context.getString(R.string.edit) + context.getString(R.string.unused))) {
            titleView.setText(isUseingQueuePlay ? context.getString(R.string.edit_play_queue)
                    : context.getString(R.string.edit_play_queue) + context.getString(R.string.unused));
            editing = true;
            editButton.setText(context.getString(R.string.over));
            setDragEnabledState(true);
        } else {
            titleView.setText(isUseingQueuePlay ? context.getString(R.string.play_queue)
                    : context.getString(R.string.play_queue) + context.getString(R.string.unused));
            editing = false;
            editButton.setText(context.getString(R.string.edit));
            setDragEnabledState(false);
        }
        handler.sendEmptyMessage(0);
    }

    /**
     * Removal, sorting and dragging are always switched together.
     */
    private void setDragEnabledState(boolean enabled) {
        dragController.setRemoveEnabled(enabled);
        dragController.setSortEnabled(enabled);
        dragListView.setDragEnabled(enabled);
    }

    /**
     * A page is requested only when scrolling stops with the last row visible; the work runs on a
     * background task because it may block on loadCondition.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && items != null &&
                dragListView.getLastVisiblePosition() == items.size() - 1) {
            TaskHelper.post(new Runnable() {
                @Override
                public void run() {
                    lock.lock();
                    try {
                        // While a page is pending, a wait toast is posted and await() releases the
                        // lock until LoadMoreCallback signals, then reacquires it; the flag is
                        // checked once, not in a loop.
                        if (!canLoadMore) {
                            Message msg = Message.obtain();
                            msg.what = toastMessageWhat;
                            msg.arg1 = R.string.wait_please;
                            handler.sendMessage(msg);
                            loadCondition.await();
                        }
                        int size = items.size();
                        // Nothing more is fetched once the loaded count reaches totalCount, which
                        // also drops as items are removed.
                        if (size >= totalCount) {
                            Message msg = Message.obtain();
                            msg.what = toastMessageWhat;
                            msg.arg1 = R.string.no_more_item;
                            handler.sendMessage(msg);
                            return;
                        }
                        // Marked in flight before the request so a later task waits instead of
                        // sending a second page.
                        canLoadMore = false;
                        handler.sendEmptyMessage(1);
                        // The last page is clamped to the remaining rows, e.g. size 40, pageSize
                        // 20, totalCount 55: 60 exceeds 55, so 15 rows are asked for from offset
                        // 40.
                        if (size + pageSize <= totalCount) {
                            PlayListApi.loadCachedPlayLists(size, pageSize, loadCallback);
                        } else {
                            PlayListApi.loadCachedPlayLists(size, totalCount - size, loadCallback);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        lock.unlock();
                    }
                }
            });
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // do nothing
    }

    /**
     * The move is shown at once and sent to the server; a failed or rejected request moves the row
     * back.
     */
    @Override
    public void drop(final int from, final int to) {
        if (from == to) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // Dragging stays off until the server answers, so a second move cannot overlap this one.
        setDragEnabledState(false);
        // If the dragged row is the playing one, the play position follows it, e.g. playing index
        // 2 dropped at 5 becomes 5.
        if (from == LastUpdateManager.getInstance().getIndex()) {
            LastUpdateManager.getInstance().setPlayPosition(to, null);
        }
        final MediaMetadata moved = items.get(from);
        // Removing then reinserting shifts the rows between, e.g. from 1 to 3 turns A,B,C,D,E into
        // A,C,D,B,E.
        items.remove(moved);
        items.add(to, moved);
        adapter.notifyDataSetChanged();
        String selectedKey = "id:playlist:cache";
        String mediaId = moved.getMeidaId();
        // The update id stored for the cache key is sent with the move request.
        String updateId = LastUpdateManager.getInstance().updateIds.get("id:playlist:cache");
        PlayListApi.fetchMediaItems(selectedKey, mediaId, from, to, updateId, new ResultCallBack<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) throws JSONException {
                progressBar.setVisibility(View.GONE);
                if (response.has("code") && response.get("code").equals(0)) {
                    if (from == LastUpdateManager.getInstance().getIndex()) {
                        LastUpdateManager.getInstance().setPlayPosition(to, null);
                    }
                    // The whole current list is saved under the URL built for offset 0 and 20
                    // rows, the same key remove uses.
                    ObjectCacheManager.saveList(PlayListParser.buildPlayListUrl("id:playlist:cache",
                            0, 20), items);
                } else {
                    // A rejected move sets the play position to from and puts the row back there
                    // before redrawing.
                    LastUpdateManager.getInstance().setPlayPosition(from, null);
                    items.remove(moved);
                    items.add(from, moved);
                    toastPresenter.showText(R.string.operate_failed);
                    adapter.notifyDataSetChanged();
                }
                progressBar.setVisibility(View.GONE);
                setDragEnabledState(true);
            }

            @Override
            public void onException(Exception e) {
                progressBar.setVisibility(View.GONE);
                LastUpdateManager.getInstance().setPlayPosition(from, null);
                toastPresenter.showText(R.string.sync_multi_exception);
                setDragEnabledState(true);
                items.remove(moved);
                items.add(from, moved);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The row leaves items only after the server returns code 0; position is the index at the
     * moment the removal started.
     */
    @Override
    public void remove(final int position) {
        progressBar.setVisibility(View.VISIBLE);
        setDragEnabledState(false);
        MediaMetadata del = items.get(position);
        List<RemoveMediaBean.Entity> entities = new ArrayList<RemoveMediaBean.Entity>();
        // The server gets the position together with the media id of that row.
        entities.add(new RemoveMediaBean.Entity(position, del.meidaId));
        PlayListApi.removeMedia("id:playlist:cache", entities, new ResultCallBack<JSONObject>() {


            @Override
            public void onResponse(JSONObject response) throws JSONException {
                if (response.has("code") && response.get("code").equals(0)) {
                    items.remove(position);
                    toastPresenter.showText(R.string.remove_play_queue_success);
                    // Keeps paging in step, e.g. 30 loaded of 31; after a removal 29 of 30, so one
                    // more row can still be paged in.
                    totalCount--;
                    ObjectCacheManager.saveList(PlayListParser.buildPlayListUrl("id:playlist:cache",
                            0, 20), items);
                } else {
                    toastPresenter.showText(R.string.operate_failed);
                }
                progressBar.setVisibility(View.GONE);
                setDragEnabledState(true);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onException(Exception e) {
                progressBar.setVisibility(View.GONE);
                setDragEnabledState(true);
                adapter.notifyDataSetChanged();
                toastPresenter.showText(R.string.sync_multi_exception);
            }
        });
    }

    /**
     * Notifications may come from any thread, so view work goes through loadPlaylist or the
     * handler; nothing happens until rootView is attached.
     */
    @Override
    public void update(Observable observable, Object obj) {
        if (rootView.getParent() == null || obj == null) {
            return;
        }
        if (obj instanceof Bundle) {
            // Only a Bundle whose playlist_id matches the cache key, ignoring case, reloads the
            // list.
            if ("id:playlist:cache".equalsIgnoreCase(((Bundle) obj).getString("playlist_id"))) {
                loadPlaylist();
            }
        } else if (obj instanceof String) {
            // An "index" change redraws rows to move the now-playing marker; the queue-mode flag
            // only retitles.
            if ("index".equalsIgnoreCase((String) obj)) {
                handler.sendEmptyMessage(0);
            } else if ("mIsUseingQueuePlay".equalsIgnoreCase((String) obj)) {
                handler.sendEmptyMessage(refreshMessageWhat);
            }
        }
    }

    /**
     * Redraws only when the flag actually changes, but always resets the button text; drag state
     * and title are not touched.
     */
    public void setEditing(boolean editing) {
        if (this.editing != editing) {
            this.editing = editing;
            adapter.notifyDataSetChanged();
        }
        if (editing) {
            editButton.setText(context.getString(R.string.over));
        } else {
            editButton.setText(context.getString(R.string.edit));
        }
    }
}
