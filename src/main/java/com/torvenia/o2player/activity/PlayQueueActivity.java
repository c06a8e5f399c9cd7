/*
 * Shows the selected device's cached play queue in a drag-sort list, loads it page by page and
 * plays an item when it is tapped. The first page loads on resume; later pages load when the list
 * comes to rest on its last row. A background task then takes queueLock, waits on queueReady while
 * an earlier page is still loading, and requests the next slice, which QueueResponseHandler
 * appends before setting loadIdle back and signalling. Background work reaches the UI through
 * messageHandler's numbered messages. While resumed, the activity observes LastUpdateManager to
 * reload the queue, repaint the play position or retitle the screen.
 */
package com.torvenia.o2player.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvenia.o2player.R;
import com.torvenia.o2player.adapter.PlayQueueAdapter;
import com.torvenia.o2player.base.DeviceAwareActivity;
import com.torvenia.o2player.base.SimpleCallback;
import com.torvenia.o2player.common.ToastUtils;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.manager.LastUpdateManager;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.playlist.PlayListApi;
import com.torvenia.o2player.playlist.PlayListDataManager;
import com.torvenia.o2player.playlist.PlayListParser;
import com.torvenia.o2player.widget.DragSortListView;
import com.torvenia.o2player.widget.O2FontTextView;
import com.torvenia.o2player.widget.ViewVisibility;
import com.torvenia.o2player.woker.channel.O2BaseCallBack;
import com.torvenia.o2player.woker.channel.ResultCallBack;
import com.valdanor.common.TaskHelper;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 播放队列
 */
public class PlayQueueActivity extends DeviceAwareActivity implements Observer {
    private ImageView cancelEditView;//取消
    private ProgressBar progressBar;
    private DragSortListView playlistView;//播放列表
    private PlayQueueAdapter playlistAdapter;//播放列表适配
    private O2FontTextView retryView;//重试
    private TextView titleView;//标题
    /**
     * True when no page request is in flight; it is only changed while queueLock is held.
     */
    private boolean loadIdle = true; // 列表加载更多开关
    /**
     * Placeholder ceiling until a page response reports the real total.
     */
    private int totalCount = 999; //歌曲总数
    /**
     * Also the size of the first page, so every full list length is a multiple of 20.
     */
    private final int pageSize = 20; // 列表加载更多 加载一页最多20首
    private Lock queueLock; // 列表加载更多 队列锁
    /**
     * Signalled by QueueResponseHandler when a page finishes, waking one scroll task that is
     * blocked on a busy load.
     */
    private Condition queueReady; // 加载条件
    private ResultCallBack queueLoader; // 加载数据
    /**
     * Message codes: 0 hides the spinner after 200 ms and refreshes list and title, 1 shows the
     * spinner and title, 2 toasts the string id in arg1, 3 only refreshes the title, 4 shows the
     * empty-list text after 201 ms.
     */
    private int queuePlayMessage = 3; //刷新播放队列标题Message
    /**
     * Created on the thread that builds the activity, so background tasks post here to get their
     * view changes run on that thread.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                //显示转圈
                progressBar.setVisibility(View.VISIBLE);
                refreshTitle();
            } else if (msg.what == 0) {
                //隐藏转圈
                if (progressBar != null) {
                    progressBar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                        }
                    }, 200);
                }
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
                refreshTitle();
            } else if (msg.what == 2) {
                ToastUtils.show(getString(msg.arg1));
            } else if (msg.what == queuePlayMessage) {
                refreshTitle();
            } else if (msg.what == 4) {
                retryView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryView.setText(getString(R.string.list_empty));
                        ViewVisibility.show(retryView);
                    }
                }, 201);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_drag_layout);
        queueLock = new ReentrantLock();
        queueReady = queueLock.newCondition();
        // Lock and condition are created before initViews, whose scroll listener uses them.
        queueLoader = new QueueResponseHandler();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        //已选中设备时加载
        if (DeviceManager.getSelectedDevice() != null) {
            // Without a selected device nothing is loaded and the retry view keeps its state; the
            // observer is registered either way.
            ViewVisibility.hide(retryView);
            refreshQueue();
        }
        // Removed again in onPause, so queue changes reach this screen only while it is in front.
        LastUpdateManager.getInstance().addObserver(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LastUpdateManager.getInstance().deleteObserver(this);
    }

    private void refreshQueue() {
        loadPlaylist();
        refreshTitle();
    }

    private void initViews() {
        playlistView = (DragSortListView) findViewById(R.id.dslv_playlist);
        setupItemClick(playlistView);
        setupScrollLoader(playlistView);

        cancelEditView = (ImageView) findViewById(R.id.tv_cancel_edit);
        //返回
        cancelEditView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        titleView = (O2FontTextView) findViewById(R.id.tv_list_title);
        retryView = (O2FontTextView) findViewById(R.id.retry);
        progressBar = (ProgressBar) findViewById(R.id.pb_operating_play_queue);
        playlistAdapter = new PlayQueueAdapter(this);
        playlistView.setAdapter(playlistAdapter);
    }

    private void setupScrollLoader(final ListView list) {
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 当不滚动时 判断滑动状态
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        // 判断滚动到底部
                        && list.getLastVisiblePosition() == (playlistAdapter.getPlayQueue().size() - 1)) {
                    // Runs off the main thread because it may block on queueReady until the
                    // running page finishes.
                    TaskHelper.post(new Runnable() {
                        @Override
                        public void run() {
                            queueLock.lock();
                            try {
                                // await releases queueLock while waiting and retakes it when
                                // signalled, which lets the response handler set loadIdle back to
                                // true.
                                if (!loadIdle) {
                                    Message message = Message.obtain();
                                    message.what = 2;
                                    message.arg1 = R.string.wait_please;
                                    messageHandler.sendMessage(message);
                                    //加载锁掉同步操作
                                    queueReady.await();
                                }
                                // Stops when the list has reached the total or its length is not a
                                // multiple of 20, meaning the last page came back short; e.g. 45
                                // items stop, while 40 of 999 go on.
                                int listSize = playlistAdapter.getPlayQueue().size();
                                if (listSize >= totalCount
                                        || (listSize % pageSize) != 0) {
                                    Message message = Message.obtain();
                                    message.what = 2;
                                    message.arg1 = R.string.no_more_item;
                                    messageHandler.sendMessage(message);
                                    return;
                                }
                                // Set before the request goes out, so a second scroll task waits
                                // instead of requesting the same offset.
                                loadIdle = false;
                                //显示转圈
                                messageHandler.sendEmptyMessage(1);
                                //最后一页只请求剩余的数量
                                if ((listSize + pageSize) <= totalCount) {
                                    // A full page when it fits, else only the rest: with 40 items
                                    // and a total of 45, 40 + 20 exceeds 45, so 5 items are
                                    // requested from offset 40.
                                    PlayListApi.loadCachedPlayLists(listSize, pageSize, queueLoader);
                                } else {
                                    PlayListApi.loadCachedPlayLists(listSize, totalCount - listSize, queueLoader);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                // Runs on every path, the early return included, so the lock is
                                // not held while the response is pending.
                                queueLock.unlock();
                            }
                        }
                    });
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Loads the first 20 entries of the cached playlist on a background task and replaces the
     * adapter's queue with them; a null or empty result shows the empty-list text, a failure shows
     * the request-failed text, and every path hides the spinner.
     */
    private void loadPlaylist() {
        //显示转圈
        messageHandler.sendEmptyMessage(1);
        TaskHelper.post(new Runnable() {
            @Override
            public void run() {
                PlayListDataManager.loadPlayListsByKey(DeviceManager.getSelectedDevice(),
                        "id:playlist:cache", pageSize,
                        new SimpleCallback() {
                            @Override
                            public void handleInput(Object object) {
                                // The callback delivers an untyped object, cast here to the media
                                // list.
                                handleResult((List<MediaMetadata>) object);
                            }

                            public void handleResult(List<MediaMetadata> medias) {
                                if (medias == null || medias.size() == 0) {
                                    messageHandler.sendEmptyMessage(4);
                                } else {
                                    playlistAdapter.setPlayQueue(medias);
                                    ViewVisibility.hide(retryView);
                                }
                                //隐藏转圈
                                messageHandler.sendEmptyMessage(0);
                            }

                            @Override
                            public void handleResult(Object result) {
                                //隐藏转圈
                                messageHandler.sendEmptyMessage(0);
                                retryView.setText(getString(R.string.request_failed));
                                ViewVisibility.show(retryView);
                            }
                        });
            }
        });
    }

    private void setupItemClick(final ListView listView) {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Ignores taps when no queue is loaded or the position lies past the queue size.
                if (playlistAdapter.getPlayQueue() == null || playlistAdapter.getPlayQueue().size() < position) {
                    return;
                }
                progressBar.setVisibility(View.VISIBLE);
                // Sends the tapped position to the device as a string; only a response whose
                // inherited code is 0 moves LastUpdateManager's play position, and the spinner
                // hides either way.
                DeviceManager.getSelectedDevice().getWorker().setRenderValue(new O2BaseCallBack() {
                                                                    @Override
                                                                    public void onResponse(JSONObject response) throws JSONException {
                                                                        super.onResponse(response);
                                                                        if (code == 0) {
                                                                            LastUpdateManager.getInstance().setPlayPosition(position, true);
                                                                        }
                                                                        progressBar.setVisibility(View.GONE);
                                                                    }

                                                                    @Override
                                                                    public void onException(Exception e) {
                                                                        super.onException(e);
                                                                        progressBar.setVisibility(View.GONE);
                                                                        ToastUtils.show(getString(R.string.request_failed));
                                                                    }
                                                                }
                        , position + "");
            }
        });
    }

    /**
     * 刷新title
     */
    private void refreshTitle() {
        // The title tells whether the queue is currently used for playback.
        if (LastUpdateManager.getInstance().isUsingQueuePlay()) {
            titleView.setText(getString(R.string.play_queue));
        } else {
            titleView.setText(getString(R.string.play_queue_unuse));
        }
    }

    public static void launch(Context context) {
        final Intent intent = new Intent(context, PlayQueueActivity.class);
        // Required when the caller's context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (null != data) {
            //播放列表
            if (data instanceof Bundle) {
                String key = ((Bundle) data).getString("playlist_id");
                if ("id:playlist:cache".equalsIgnoreCase(key)) {
                    refreshQueue();
                }
            } else if (data instanceof String) {
                //当前播放位置变化
                if ("index".equalsIgnoreCase((String) data)) {
                    messageHandler.sendEmptyMessage(0);
                    //切换成为列表播放/正常播放
                } else if ("mIsUseingQueuePlay".equalsIgnoreCase((String) data)) {
                    messageHandler.sendEmptyMessage(queuePlayMessage);
                }
            }
        }
    }

    /**
     * Completes a page request started by the scroll loader; both callbacks end by setting
     * loadIdle, signalling queueReady and posting message 0.
     */
    private class QueueResponseHandler implements ResultCallBack<JSONObject> {
        @Override
        public void onResponse(JSONObject response) throws JSONException {
            queueLock.lock();
            try {
            // The code must be the number 0; a string "0" falls through to the failure toast.
            if (response.has("code") && response.get("code").equals(0)) {
                if (response.has("data")) {
                    JSONObject jsonObject = response.getJSONObject("data");
                    // The reported total replaces totalCount, which the scroll loader's end checks
                    // read.
                    if (jsonObject != null && jsonObject.has("total")) {
                        totalCount = jsonObject.getInt("total");
                    }
                }

                List<MediaMetadata> data = PlayListParser.parseMediaList(response);
                if (data != null) {
                    // Appends to the adapter's list; message 0, sent in the finally block, calls
                    // notifyDataSetChanged.
                    playlistAdapter.getPlayQueue().addAll(data);
                    ToastUtils.show(getString(R.string.load_more_play_queue_success));
                }
            } else {
                ToastUtils.show(getString(R.string.operate_failed));
            }
            } finally {
            // In finally, so even a parse error frees the loader and wakes a waiting scroll task.
            loadIdle = true;
            queueReady.signal();
            //隐藏转圈
            messageHandler.sendEmptyMessage(0);
            queueLock.unlock();
            }
        }

        @Override
        public void onException(Exception e) {
            // This path resets loadIdle under the lock and signals, so a waiting scroll task is
            // woken here.
            ToastUtils.show(getString(R.string.sync_multi_exception));
            queueLock.lock();
            loadIdle = true;
            queueReady.signal();
            queueLock.unlock();
            //隐藏转圈
            messageHandler.sendEmptyMessage(0);
        }
    }


}
