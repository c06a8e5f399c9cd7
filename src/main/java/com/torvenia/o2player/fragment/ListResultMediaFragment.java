/*
 * Shows the children of one browse node as a pull-to-refresh list under a play-all header,
 * fetching items through SonosBrowser and keeping them in an LRU cache keyed by node. reset clears
 * the stack, cache and list and, once a view exists, asks for the first items again; the
 * view-building method wires the header, item actions and pull gestures. Pull-down and pull-up
 * each run a background task that sets the refreshing or loadingMore flag, calls fetchMedia, then
 * hands the results to showMedia. showMedia updates the adapter on the UI thread, picks the pull
 * mode and clears both flags.
 */
package com.torvenia.o2player.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.MusicPanelActivity;
import com.torvenia.o2player.adapter.MediaListAdapter;
import com.torvenia.o2player.common.Fonts;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.MediaTypes;
import com.torvenia.o2player.widget.AlbumHelper;
import com.torvenia.o2player.widget.LoadingDialog;
import com.torvenia.o2player.widget.O2FontTextView;
import com.valdanor.common.Preconditions;
import com.valdanor.common.TaskHelper;

import java.util.ArrayList;
import java.util.List;

public class ListResultMediaFragment extends MediaFragment {

    private PullToRefreshListView listView;
    private ImageView playAlbumIcon;
    private ImageView searchIcon;
    private O2FontTextView playAlbumText;
    private MediaListAdapter adapter;
    private O2FontTextView emptyText;
    private O2FontTextView requestFailText;
    /**
     * Keyed by BrowseNode; filled by cacheMedia in fetchMedia and showMedia, and by showMedia
     * storing the list that was on screen under the top of browseStack.
     */
    private LruCache<com.torvenia.o2player.model.BrowseNode, List<MediaMetadata>> mediaCache;

    /**
     * These two flags make fetchMedia skip the cache and tell showMedia which kind of load
     * finished. Both are set inside the background tasks and cleared in showMedia, in the refresh
     * task's no-update branch, and in reset.
     */
    private boolean refreshing;
    private boolean loadingMore;
    public boolean isActive = true;
    private TaskHelper.Task refreshTask;
    private TaskHelper.Task loadMoreTask;


    private void applyLoadingTypeface() {
        listView.getLoadingLayoutProxy().setTextTypeface(Fonts.getTypeface());
    }

    /**
     * The top margin equals the header text's height so the list sits just below the header.
     * getHeight is 0 before layout, which is why the view-building method repeats this in a layout
     * listener.
     */
    private void setHeaderVisible(boolean visible) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
        if (visible) {
            playAlbumIcon.setVisibility(View.VISIBLE);
            playAlbumText.setVisibility(View.VISIBLE);
            params.setMargins(0, playAlbumText.getHeight(), 0, 0);
        } else {
            playAlbumIcon.setVisibility(View.GONE);
            playAlbumText.setVisibility(View.GONE);
            params.setMargins(0, 0, 0, 0);
        }
        listView.setLayoutParams(params);
    }

    /**
     * Safe to call before the view exists: the adapter, title, text views and back button are
     * touched only when already set, so the first call just prepares empty collections.
     */
    public void reset() {
        if (browseTask != null)
            browseTask.cancel(true);
        if (browseStack == null)
            browseStack = new ArrayList<com.torvenia.o2player.model.BrowseNode>();
        else
            browseStack.clear();

        // LruCache's default sizeOf counts entries, so this holds up to 2048 nodes' lists before
        // evicting the least recently used.
        if (mediaCache == null)
            mediaCache = new LruCache<com.torvenia.o2player.model.BrowseNode, List<MediaMetadata>>(2048);
        else
            mediaCache.evictAll();

        if (mediaList == null) {
            mediaList = new ArrayList<MediaMetadata>();
        } else {
            mediaList.clear();
        }

        // Runs only when a view was built earlier. The adapter is pointed at the cleared list,
        // then items are requested from index mediaList.size(), which is 0 right after the clear,
        // in a batch of 20.
        if (adapter != null) {
            adapter.setData(mediaList);
            adapter.setRefresh(true);
            adapter.notifyDataSetChanged();
            loadMedia(currentNode, mediaList.size(), 20);

            if (titleView != null)
                titleView.setText(currentNode.title);
            emptyText.setVisibility(View.INVISIBLE);
            requestFailText.setVisibility(View.INVISIBLE);
        }

        if (backButton != null) {
            backButton.setImageResource(R.drawable.main_titlebar_left_selector);
        }

        loadingMore = false;
        refreshing = false;
    }

    @Override
    public void onRangeChanged(int init, int maxResults) {
    }

    @Override
    public void onRangeLoaded(int init, int maxResults) {
    }

    @Override
    public void onPositionChanged(int init) {
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // reset runs before the new views are inflated, so on the first call adapter is still null
        // and no load is started from here.
        reset();
        rootView = inflater.inflate(R.layout.album_in_list, container, false);
        backButton = (ImageView) rootView.findViewById(R.id.ib_left);
        int res = ae()?R.drawable.new_main_left_selector: R.drawable.main_titlebar_left_selector;
        backButton.setImageResource(res);

        requestFailText = (O2FontTextView) rootView.findViewById(R.id.tv_requestFail);

        backButton
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        l().b();
                    }
                });

        titleView = (O2FontTextView) rootView.findViewById(R.id.id_frag_title);
        titleView.setText(currentNode.title);
        emptyText = (O2FontTextView) rootView.findViewById(R.id.tv_listEmpty);

        View.OnClickListener albumClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play-all uses the current node's own metadata; checkNotNull throws if the node
                // has none.
                selectedMedia = currentNode.metadata;
                Preconditions.checkNotNull(selectedMedia);
                if(Float.compare(5.1f,5.1f) < 0){
                    openMedia(j(), false,-1, selectedMedia.meidaId);
                    return;
                }
                // Plays the whole node starting at index 0.
                playController.play(selectedMedia, j(), 0);
            }
        };

        playAlbumIcon = (ImageView) rootView.findViewById(R.id.iv_play_album);
        playAlbumIcon.setOnClickListener(albumClickListener);

        playAlbumText = (O2FontTextView) rootView.findViewById(R.id.txtview_play_album);
        playAlbumText.setText(R.string.play_all_item);
        playAlbumText.setOnClickListener(albumClickListener);
        playAlbumText.setVisibility(View.VISIBLE);



        adapter = new MediaListAdapter(j(),mediaList);
        listView = (PullToRefreshListView) rootView.findViewById(R.id.listview_media);
        applyLoadingTypeface();
        listView.setAdapter(adapter);

        // After the first layout pass the header is forced visible and the list is offset below it.
        // This overrides any earlier setHeaderVisible(false).
        listView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the margin is applied only once, after the first layout when
                // playAlbumText has a real height.
                listView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listView.getLayoutParams();
                playAlbumIcon.setVisibility(View.VISIBLE);
                playAlbumText.setVisibility(View.VISIBLE);
                params.setMargins(0, playAlbumText.getHeight(), 0, 0);
                listView.setLayoutParams(params);
            }
        });

        adapter.setOnItemActionListener(new MediaListAdapter.OnItemActionListener() {
            @Override
            public void onItemSelected(View parent, int position) {

            }

            @Override
            public void onItemPlay(View parent, int position) {
                // position must be non-negative; mediaList.get still throws if it is past the end.
                Preconditions.checkArgument(position>=0);
                if(null != mediaList){
                    selectedMedia = mediaList.get(position);
                }else{
                    return;
                }

                // Only items with a non-empty itemType that are not containers are played;
                // containers are left to onItemOpen.
                if (!TextUtils.isEmpty(selectedMedia.itemType) && !MediaTypes.isContainer(selectedMedia)) {
                    if (AlbumHelper.isAlbumTrack(selectedMedia)) {
                        // For an album track the node's metadata is played from the tapped
                        // position, so the rest of the album follows. The exception is a
                        // soundcloud_sdk node without metadata whose item id is "tracks", which
                        // plays that item alone from 0.
                        if (currentNode.metadata == null && currentNode.source.equals("soundcloud_sdk")&&selectedMedia.getMeidaId().equals("tracks")&& selectedMedia != null) {
                            playController.play(selectedMedia, context, 0);
                        } else {
                            playController.play(currentNode.metadata, context, position);
                        }
                    } else {
                        playController.play(selectedMedia, context, position);
                    }
                    // The music panel opens after any play call in this branch.
                    MusicPanelActivity.start(j(), selectedMedia);
                }

            }

            @Override
            public void onItemOpen(View parent, int position) {
                if (null != mediaList) {
                    selectedMedia = mediaList.get(position);
                    // The open call passes the item's parentID rather than its own id.
                    openMedia(j(),
                            true,
                            position,
                            selectedMedia.parentID);
                }
            }
        });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The back button stays disabled until the refresh callback re-enables it.
                backButton.setClickable(false);
                refreshTask = new TaskHelper.Task() {
                    List<MediaMetadata> results = null;

                    @Override
                    public void execute() {
                        Preconditions.checkNotNull(mediaList);
                        refreshing = true;
                        results = fetchMedia(currentNode, 0, 20);
                    }

                    @Override
                    public void callback(Exception e) {
                        backButton.setClickable(true);
                        // An update is shown only if at least one fetched item is not already in
                        // mediaList. An identical or null result shows the no-updates toast and
                        // clears refreshing here, because showMedia, which would clear it, is not
                        // called.
                        if (results != null && !mediaList.containsAll(results)) {
                            showMedia(results);
                        } else {
                            Toast.makeText(j(), R.string.no_updates,
                                    Toast.LENGTH_SHORT).show();
                            refreshing = false;
                        }
                        listView.onRefreshComplete();
                    }
                };

                TaskHelper.exec(refreshTask);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up does not disable the back button, but its callback still sets it
                // clickable.
                loadMoreTask = new TaskHelper.Task() {
                    List<MediaMetadata> results = null;

                    @Override
                    public void execute() {
                        // fetchMedia returns the whole list with the fetched page merged in.
                        Preconditions.checkNotNull(mediaList);
                        loadingMore = true;
                        results = fetchMedia(currentNode, mediaList.size(), 20);
                    }

                    @Override
                    public void callback(Exception e) {
                        backButton.setClickable(true);
                        // results is already the whole merged list from fetchMedia, so it replaces
                        // the adapter data rather than being appended.
                        showMedia(results);
                        listView.onRefreshComplete();
                    }
                };

                TaskHelper.exec(loadMoreTask);
            }
        });

        searchIcon = (ImageView) rootView.findViewById(R.id.iv_search);
        searchIcon.setVisibility(View.GONE);

        loadingDialog = new LoadingDialog(j(), true);
        // On BACK the browse task is cancelled; returning false leaves the key to the dialog's
        // normal handling.
        loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    browseTask.cancel(true);
                }
                return false;
            }
        });

        loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        return rootView;

    }

    /**
     * The index and count parameters are ignored for the cache lookup and for cacheMedia, which
     * always use 0 and 20.
     */
    @Override
    protected List<MediaMetadata> fetchMedia(com.torvenia.o2player.model.BrowseNode browseId, int index, int count) {
        List<MediaMetadata> results = null;
        // Cached data is used only for a plain browse; both pull gestures always go to
        // SonosBrowser.
        if (!refreshing && !loadingMore)
            results = getCachedMedia(browseId, 0, 20);

        // A missing, empty or null-containing cached list counts as a cache miss.
        if (results == null || results.size() == 0 || results.contains(null)) {
            // For the "wangyi" source the third argument is index + 20 (an end position);
            // otherwise it is the count 20. For example, at index 40 wangyi gets 60, others get
            // 20.
            if (browseId.source.equals("wangyi")) {
                results = com.torvenia.o2player.woker.cloud.sonos.SonosBrowser.browse(browseId, index,
                        index + 20);
            } else {
                results = com.torvenia.o2player.woker.cloud.sonos.SonosBrowser.browse(browseId, index,
                        20);
            }

            // When loading more, the new page is merged into a copy of mediaList and the whole
            // list is returned. The callback then shows that whole list, not a separate page.
            if (loadingMore && mediaList != null) {
                List<MediaMetadata> merged = mediaList;
                // An empty result falls into the else branch, because containsAll of an empty list
                // is true. Otherwise, items that were already shown are removed and re-added, so
                // they move to the end.
                if (results != null && !mediaList.containsAll(results) && results.size() > 0) {
                    merged = new ArrayList<MediaMetadata>(mediaList);
                    merged.removeAll(results);
                    merged.addAll(results);
                    // Example: 20 shown plus 20 new gives 40 merged items, which is more than 20,
                    // so the merged list is cached under the node.
                    if(merged.size() > results.size())
                        cacheMedia(merged,browseId, 0, 20);
                } else {
                    // With nothing new the toast and refresh completion are posted to the UI
                    // thread, and the unchanged mediaList is still returned to the caller.
                    TaskHelper.execOnUi(new TaskHelper.UITask() {
                        @Override
                        public void callback(Exception ex) {
                            Toast.makeText(j(), R.string.no_more_item,
                                    Toast.LENGTH_SHORT).show();
                            listView.onRefreshComplete();

                        }
                    });
                }
                results = merged;
            } else {
                // A plain browse or refresh caches any non-empty result under the requested node.
                if (results != null) {
                    if(results.size() > 0)
                        cacheMedia(results,browseId, 0, 20);
                }
            }
        }

        return results;
    }

    @Override
    public void showMedia(final List<MediaMetadata> results) {
        TaskHelper.execOnUi(new TaskHelper.UITask() {

            @Override
            public void callback(Exception ex) {
                List<MediaMetadata> before = adapter.getData();
                // On a plain browse into a non-root node, the list that was on screen is cached
                // under the node on top of browseStack, so going back can reuse it.
                if (!loadingMore && !refreshing && !currentNode.id.equals("root") && browseStack.size() != 0) {
                    mediaCache.put(browseStack.get(browseStack.size() - 1), before);
                    backButton.setImageResource(R.drawable.new_main_left_selector);
                } else if (refreshing) {
                    // A non-empty refresh result is cached under the current node.
                    if (results != null && results.size() > 0) {
                        cacheMedia(results,currentNode,0, 20);
                    }
                }
                adapter.setData(results);
                titleView.setText(currentNode.title);
                if (results != null && results.size() > 0) {
                    // Only the first item's type decides: "TRACK" shows the header; any other type
                    // hides it if it is visible.
                    if (!TextUtils.isEmpty(results.get(0).itemType) && results.get(0).itemType.equalsIgnoreCase("TRACK")) {
                        setHeaderVisible(true);
                    } else if (playAlbumIcon.isShown()) {
                        setHeaderVisible(false);
                    }
                }
                // Pull-up is enabled only with more than 18 items. For example, 20 items allow
                // both directions, while 18 allow only pull-down.
                listView.setMode((results != null) && results.size() > 18 ?
                        PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);

                adapter.notifyDataSetChanged();
                loadingDialog.dismiss();
                // Even when no items arrive, the play-all header keeps whatever visibility it had.
                if (results == null || results.size() == 0) {
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    emptyText.setVisibility(View.INVISIBLE);
                    playAlbumIcon.setVisibility(View.VISIBLE);
                    playAlbumText.setVisibility(View.VISIBLE);
                }
                requestFailText.setVisibility(View.INVISIBLE);

                // Both flags are cleared here for every load, so the next plain browse can use the
                // cache again.
                refreshing = false;
                loadingMore = false;
                // mediaList becomes the list just shown, which may be null after a failed fetch.
                mediaList = results;
            }

        });

    }

    @Override
    public String getSubtitle() {
        // This fragment has no subtitle.
        return null;
    }


}
