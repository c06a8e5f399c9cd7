/*
 * Shows the search results for one tab and plays the chosen item or opens a menu for it.
 * SearchMusicFragment drives it through search, which needs a selected device and a non-empty
 * query and queries every service that ServiceHelper does not treat as Moco. Each service answers
 * through a MusicSearcher callback, and its results are merged into the SearchResultAdapter, keyed
 * by service name. replaceResults decides whether the first answer after a new query replaces the
 * adapter contents. Tapping an item plays it through the inherited playHelper and opens
 * MusicPanelActivity, while the delete action opens the inherited media menu. Ids from the
 * qingting provider are rewritten by fixQingtingId first.
 */
package com.torvenia.o2player.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.baidu.music.onlinedata.SceneManager;
import com.baidu.music.onlinedata.OnlineDataManager;
import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.EditServiceActivity;
import com.torvenia.o2player.activity.FragmentChangeActivity;
import com.torvenia.o2player.activity.MusicPanelActivity;
import com.torvenia.o2player.adapter.SearchResultAdapter;
import com.torvenia.o2player.base.SimpleCallback;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.MusicService;
import com.torvenia.o2player.model.SearchType;
import com.torvenia.o2player.model.ServiceHelper;
import com.torvenia.o2player.widget.MusicSearcher;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;
import com.valdanor.common.TaskHelper;

import java.util.List;

import org.json.JSONObject;

public final class SearchMusicResultFragment extends MediaPlayFragment implements
        View.OnClickListener, AdapterView.OnItemClickListener,
        SearchResultAdapter.OnItemActionListener {

    private static final String TAG = SearchMusicResultFragment.class
            .getSimpleName();

    /*应用的资源*/
    private View rootView;
    /**
     * Activity captured in onCreate, used to reach the online data scene manager.
     */
    private Context context;

    private ListView listView;
    private SearchResultAdapter adapter;

    /*弹出窗口*/
    private Dialog noServicesDialog;

    private SearchType searchType;

    private String query;
    /*百度歌曲*/
    private SceneManager sceneManager;

    /**
     * Set when the view is destroyed. The next onResume, or a search that calls it, refreshes the
     * adapter once and clears the flag.
     */
    private boolean dataStale = false;

    // 当获取到某个类型的数据后，如果已经有该类型的数据，则不替换，否则则替换
    private boolean replaceResults = true;

    private List<MediaMetadata> results = null;

    public SearchMusicResultFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "Fragment has been Created");
        // Restored before super.onCreate(), so the adapter survives recreation. A fresh adapter is made
        // only when none was saved.
        if (savedInstanceState != null
                && savedInstanceState.containsKey("mAdapter")) {
            adapter = (SearchResultAdapter) savedInstanceState
                    .getSerializable("mAdapter");
        }

        super.onCreate(savedInstanceState);
        context = getActivity();
        sceneManager = OnlineDataManager.getInstance(context).getSceneManager(context);

        // Item action callbacks are wired only when the adapter is created here.
        if (adapter == null) {
            adapter = new SearchResultAdapter(getActivity());
            adapter.setOnItemClickListener(this);
        }

    }

    @Override
    public String getMediaId() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Logger.debug(TAG, "Fragment View has been Created");
        rootView = inflater.inflate(R.layout.fragment_search_result, container,
                false);

        listView = (ListView) rootView
                .findViewById(R.id.tableView_search_result);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        // Refreshes the list once if the view was destroyed since the data last changed.
        if (dataStale)
            adapter.notifyDataSetChanged();
        dataStale = false;
        Logger.debug(TAG, "Fragment View resume");
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        Logger.debug(TAG,
                "View has been destroyed and return to backstatck");
        dataStale = true;
        super.onDestroyView();
    }

    /**
     * Stores the query and type, refreshes a stale adapter, then starts one MusicSearcher request
     * per non-Moco service, each answering on its own. It does nothing when no device is selected
     * or the query is empty. Example: with services Moco, A and B, two requests run, one for A and
     * one for B.
     */
    public void search(Boolean queryChanged, SearchType searchType,
            String query) {
        this.query = query;
        this.searchType = searchType;
        if (dataStale) {
            onResume();
        }
        Device device = DeviceManager.getSelectedDevice();
        if (device != null && !TextUtils.isEmpty(query)) {
            // device是用于获取服务列表的
            List<MusicService> services = null;
            // 服务少于两个时提示添加服务
            if ((services = device.getServices()).size() < 2) {
                showNoServicesDialog();
            }
            else {
                if (queryChanged){
                    // On a new query the old results go at once (a term no service knows leaves the
                    // list empty); the next arriving result replaces the adapter contents.
                    adapter.clearData();
                    adapter.notifyDataSetChanged();
                    // Example: for a new query "x" with services A and B, the list is emptied. A's
                    // non-empty result arrives first, calls resetMedias and sets replaceResults.
                    // B's result then goes through addMedias, because B's name is not yet a key.
                    replaceResults = false;
                }
                for (int i = 0; i < services.size(); i++) {
                    MusicService service = services.get(i);
                    // 略过Moco服务，只查询其他服务
                    if (!ServiceHelper.isMocoService(service)) {
                        searchService(queryChanged, service, searchType, query);
                    }
                }
            }
        }
    }

    /**
     * Asks one service for up to 50 items starting at offset 0. Null or empty results leave the
     * adapter untouched.
     */
    private void searchService(final Boolean queryChanged,
            final MusicService service, SearchType searchType, String query) {
        if (service != null) {

            MusicSearcher.search(getActivity(), service, searchType, query, 50, 0,
                    new SimpleCallback<List<MediaMetadata>, Exception>() {
                        @Override
                        public void handleInput(List<MediaMetadata> result) {
                            super.handleInput(result);

                            // Each service's callback keeps its own list for the task below.
                            final List<MediaMetadata> results = result;

                            TaskHelper
                                    .execute(new TaskHelper.EmptyTask() {
                                        @Override
                                        public void onError(Exception e) {

                                                
                                            if (results != null
                                                    && results.size() > 0) {
                                                // 如果有新的searchQuery，且已经存在了之前的数据，则替换之
                                                if (queryChanged
                                                        && !replaceResults) {
                                                    adapter.resetMedias(
                                                            service,
                                                            results);
                                                    adapter.notifyDataSetChanged();
                                                    replaceResults = true;
                                                } else {
                                                    // Without a query change, a service whose name
                                                    // already has results is skipped, so a repeat search
                                                    // does not duplicate or overwrite its entries.
                                                    if (!adapter
                                                            .getmMapMedias()
                                                            .keySet()
                                                            .contains(
                                                                    service.getName())) {
                                                        adapter.addMedias(
                                                                service,
                                                                results);
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                }
                                            }
                                        }
                                    });

                        }

                        @Override
                        public void handleResult(Exception error) {
                            super.handleResult(error);
                            Logger.error(TAG,
                                    "Search error message:" + error.toString());
                        }
                    });
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {

        int type = adapter.getItemViewType(position);

        // Only rows of view type 1 react here, switching the list content through the "more" view
        // when the row contains one.
        if (type == 1) {
            View view_more_music_item = view
                    .findViewById(R.id.tv_more_music_item);
            if (view_more_music_item != null)
                adapter.switchListViewContent(view_more_music_item);
        }
    }

    /**
     * Strips the "_SEARCH" suffix from the first part of a qingting media id.
     */
    private MediaMetadata fixQingtingId(MediaMetadata media) {

        Assertions.assertNotNull(media);
        // Changes the media object in place. Example: "abc_SEARCH:42" becomes "abc:42", and the
        // result is copied into providerMediaId. An id without the suffix is returned unchanged.
        // When the suffix is present, the id must contain a ':' because the second part is read.
        String[] ids = media.meidaId.split(":");
        int indxUnderLine = ids[0].indexOf("_SEARCH");
        if (indxUnderLine != -1) {
            media.setMeidaId(ids[0].substring(0, indxUnderLine) + ":"
                    + ids[1]);
            media.providerMediaId = media.meidaId;
        }
        return media;
    }

    @Override
    public void drag(int value, int type) {

    }

    @Override
    public void drop(int value, int type) {

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void remove(int value) {

    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    @Override
    public void onItemClick2(View view, int position) {
        // Rows without a ViewHolder tag are ignored. Otherwise the holder's data becomes
        // currentMedia and is played.
        if (view.getTag() == null || !(view.getTag() instanceof SearchResultAdapter.ViewHolder))
            return;

        SearchResultAdapter.ViewHolder holder = (SearchResultAdapter.ViewHolder) view.getTag();
        currentMedia = holder.data;
        prepareAndPlay(currentMedia);

    }

    @Override
    public void onItemDeleteClick(View view, int position) {
        if (view.getTag() == null || !(view.getTag() instanceof SearchResultAdapter.ViewHolder))
            return;
        SearchResultAdapter.ViewHolder holder = (SearchResultAdapter.ViewHolder) view.getTag();
        currentMedia = holder.data;
        // qingting ids are rewritten before the menu sees them, as in prepareAndPlay.
        if (currentMedia.getProvider().equalsIgnoreCase("qingting")) {
            currentMedia = fixQingtingId(currentMedia);
        }
        activity = getActivity();
        // Opens the inherited media menu with the row position and the item's parentID.
        showMediaMenu(activity, true, position, currentMedia.parentID);
    }

    private void prepareAndPlay(MediaMetadata media) {
        if(media.getProvider().equalsIgnoreCase("qingting"))
            media = fixQingtingId(media);
        activity = getActivity();
        playMedia(media);
    }

    private void playMedia(final MediaMetadata media){

        Device device = DeviceManager.getSelectedDevice();
        ((FragmentChangeActivity)activity).pagerAdapter.showLoading();
        playHelper.addAndPlay(device,media,new SimpleCallback<JSONObject, Exception>(){

            @Override
            public void handleInput(JSONObject obj){
                super.handleInput(obj);
                ((FragmentChangeActivity)activity).pagerAdapter.hideLoading();
            }

            @Override
            public void handleResult(Exception error){
                super.handleResult(error);
                ((FragmentChangeActivity)activity).pagerAdapter.hideLoading();
            }
        });


        // The panel opens at once, without waiting for the play request to answer.
        MusicPanelActivity.launch(getActivity(),media);

    }

    public String getMediaTitle() {
        return null;
    }

    /**
     * Search results carry their own provider, so the service is the one of the chosen item.
     */
    @Override
    public String getServiceId() {
        return currentMedia == null ? null : currentMedia.getProvider();
    }


    /*提示添加服务*/
    private void showNoServicesDialog(){
        // Returns when the dialog is already showing or the fragment is detached, so repeated
        // searches never stack dialogs.
        if( (noServicesDialog !=null && noServicesDialog.isShowing()) ||
                getActivity() == null ){
            return;
        }
        noServicesDialog = new Dialog(getActivity(),R.style.custom_dialog);
        noServicesDialog.setCanceledOnTouchOutside(true);
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.custom_dialog_no_services, null);
        contentView.findViewById(R.id.btn_to_add_service).setOnClickListener(this);
        contentView.findViewById(R.id.btn_add_service_cancel).setOnClickListener(this);
        noServicesDialog.setContentView(contentView);

        Window dialogWindow = noServicesDialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);

        /*获取屏幕宽度*/
        Display d = getActivity().getWindowManager().getDefaultDisplay();

        WindowManager.LayoutParams attributes = dialogWindow.getAttributes();
        // Example: on a display 1080 pixels wide the dialog is 864 pixels wide.
        attributes.width = (int) (d.getWidth() * 0.8);

        dialogWindow.setAttributes(attributes);

        noServicesDialog.show();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_to_add_service:
                Intent intent = new Intent(getActivity(),EditServiceActivity.class);
                startActivity(intent);
                // The dialog is dismissed after EditServiceActivity has been started.
                noServicesDialog.dismiss();
                break;
            case R.id.btn_add_service_cancel:
                if(noServicesDialog!=null && noServicesDialog.isShowing())
                    noServicesDialog.dismiss();
                break;
        }
    }

}
