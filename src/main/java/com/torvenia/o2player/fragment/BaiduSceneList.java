/*
 * Lists the Baidu music radio scenes in a grid and starts playback of a scene when it is tapped.
 * When the view is created, the views are set up and the scene list is requested from
 * BaiduMusicProvider with this fragment as the callback. onSceneList fills scenes and refreshes
 * the adapter, or shows a message the user can tap to retry. Scene icons load through a Volley
 * ImageLoader backed by an in-memory LRU cache. The fragment identifies itself to
 * PlaybackController as the "baidu" service and can swap itself for a shared search fragment kept
 * on the back stack.
 */
package com.torvenia.o2player.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.baidu.music.model.DefaultSceneList;
import com.baidu.music.model.SceneInfo;
import com.baidu.music.onlinedata.SceneManager;
import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.FragmentChangeActivity;
import com.torvenia.o2player.activity.MusicPanelActivity;
import com.torvenia.o2player.manager.Events;
import com.torvenia.o2player.manager.RequestQueueManager;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.providers.BaiduMusicProvider;
import com.torvenia.o2player.widget.O2FontTextView;
import com.torvenia.o2player.widget.PlaybackController;
import com.torvenia.o2player.widget.ServiceIdentity;
import com.torvenia.o2player.widget.WindowLayoutDialog;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 百度音乐电台
 */
public class BaiduSceneList extends Fragment implements View.OnClickListener, SceneManager.SceneListCallback, ServiceIdentity {

    /**
     * Built in onCreate with this fragment as its ServiceIdentity, before any view exists.
     */
    private PlaybackController playerHelper;
    private View rootView;
    private GridView gridView;
    private String tag = "BaiduSceneList";
    private SceneListAdapter adapter;
    private HashMap<String, SceneInfo> sceneMap = new HashMap<>();
    private O2FontTextView failView;
    private WindowLayoutDialog loadingDialog;

    /**
     * Volley checks getBitmap before fetching and calls putBitmap with each decoded image, so
     * icons already held in memory skip the network.
     */
    private ImageLoader imageLoader = new ImageLoader(RequestQueueManager.getRequestQueue(), new ImageLoader.ImageCache() {
        // The limit is one forty-eighth of the heap ceiling, counted in bitmap bytes. With a 256
        // MB heap it is 268435456 / 48 = 5592405 bytes, about 5.3 MB; past that, the least
        // recently used icons are evicted.
        LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 48)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return byteCountOf(key, value);
            }

            protected int byteCountOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };

        @Override
        public Bitmap getBitmap(String url) {
            return bitmapCache.get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            bitmapCache.put(url, bitmap);
        }
    });
    /**
     * Backs both the adapter and the item clicks, so a grid position indexes the same scene that
     * is shown in that cell.
     */
    private List<SceneInfo> scenes = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playerHelper = new PlaybackController(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews has to run before loadScenes, because loadScenes shows the dialog that
        // initViews creates.
        rootView = inflater.inflate(R.layout.fragment_baidu_scene_list, container, false);
        initViews(rootView);
        loadScenes();
        return rootView;
    }

    private void loadScenes() {
        // Dismissed in onSceneList whether or not any data arrived.
        loadingDialog.showSafely();
        // The result comes back through onSceneList(DefaultSceneList), which is implemented by this
        // fragment as the SceneManager.SceneListCallback listener.
        BaiduMusicProvider.getInstance().fetchBoxScenes(getActivity(), this);
    }

    private void initViews(View rootView) {
        rootView.findViewById(R.id.iv_showLeftMenu).setOnClickListener(this);
        rootView.findViewById(R.id.iv_search).setOnClickListener(this);

        loadingDialog = new WindowLayoutDialog(getActivity(), false);
        failView = (O2FontTextView) rootView.findViewById(R.id.tv_requestFail);
        failView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                failView.setVisibility(View.GONE);
                // The fail view also works as a retry button: tapping it hides it and sends the
                // request again.
                loadScenes();
            }
        });
        failView.setVisibility(View.GONE);

        gridView = (GridView) rootView.findViewById(R.id.gridview);
        // A transparent selector turns off the grid's tap highlight.
        gridView.setSelector(new ColorDrawable(0));
        adapter = new SceneListAdapter(getActivity());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                SceneInfo sceneInfo = scenes.get(position);

                MediaMetadata metaData = toMediaMetadata(sceneInfo);
                // Playback is started through the controller, and the music panel is opened for
                // the same metadata right after.
                playerHelper.playWithDialog(metaData, BaiduSceneList.this.getActivity(), null, 1);
                MusicPanelActivity.launch(getActivity(), metaData);
            }
        });
    }

    /**
     * Only the provider, the scene id as media id and the item type "program" are filled in; no
     * title or artwork is carried.
     */
    private MediaMetadata toMediaMetadata(SceneInfo sceneInfo) {
        MediaMetadata metaData = new MediaMetadata();
        metaData.setProvider("baidu");
        metaData.setMeidaId(sceneInfo.getmId());
        metaData.setItemType("program");
        return metaData;
    }

    class SceneListAdapter extends BaseAdapter {
        private Context context;
        LayoutInflater inflater;

        public SceneListAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final SceneViewHolder holder;
            final SceneInfo sceneInfo = scenes.get(position);

            // Recycled cells reuse the holder stored in their tag, which avoids calling
            // findViewById on each bind.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.baidu_scene_list_item, parent,false);
                holder = new SceneViewHolder();

                holder.titleView = (TextView) convertView.findViewById(R.id.title);
                holder.iconView = (NetworkImageView) convertView.findViewById(R.id.icon);

                convertView.setTag(holder);
            } else {
                holder = (SceneViewHolder) convertView.getTag();
            }

            if (sceneInfo != null) {
                // A scene without a name shows a fixed placeholder title.
                String name = TextUtils.isEmpty(sceneInfo.getmName()) ? "未知" : sceneInfo.getmName();
                holder.titleView.setText(name);

                if (!TextUtils.isEmpty(sceneInfo.getmIcon())) {
                    String url = sceneInfo.getmIcon();
                    Logger.debug(tag, "url:" + url);
                    holder.iconView.setDrawingCacheEnabled(false);

                    // NetworkImageView fetches through the shared imageLoader, so the LRU cache
                    // above serves icons that are shown again.
                    holder.iconView.setImageUrl(url, imageLoader);
                } else {
                    // Clearing the image keeps a recycled cell from showing the previous scene's
                    // icon.
                    holder.iconView.setImageDrawable(null);
                }
            }

            return convertView;
        }

        @Override
        public int getCount() {
            return scenes.size();
        }

        @Override
        public Object getItem(int position) {
            return scenes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        private class SceneViewHolder {
            public TextView titleView;
            public NetworkImageView iconView;
        }

    }

    @Override
    public void onSceneList(DefaultSceneList defaultSceneList) {
        loadingDialog.dismissSafely();
        if (defaultSceneList != null) {

            Logger.debug(tag, defaultSceneList.toString());

            // Scenes are appended to the existing list in the order the response gives them.
            List<SceneInfo> sceneList = defaultSceneList.mSceneInfo;
            if (sceneList != null) {
                for (SceneInfo scene : sceneList) {

                    // scene "30" is left out of the list
                    if ("30".equalsIgnoreCase(scene.getmId())) {
                        continue;
                    }

                    scenes.add(scene);
                }
            } else {
                // A response without a scene array shows the retry view but still refreshes the
                // adapter below.
                failView.setVisibility(View.VISIBLE);
                Logger.debug(tag, "onGetDefaultSceneList null");
            }

            adapter.notifyDataSetChanged();
        } else {
            failView.setVisibility(View.VISIBLE);
            Logger.debug(tag, "sceneList is null");
        }

    }
    @Override
    public String getServiceId() {
        // The identity passed to PlaybackController; it matches the "baidu" provider set in
        // toMediaMetadata.
        return "baidu";
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The cast requires the host activity to be a FragmentChangeActivity.
            case R.id.iv_showLeftMenu:
                ((FragmentChangeActivity) getActivity()).showLeftMenu(v);
                break;

            case R.id.iv_search:
                openSearch();
                break;
        }
    }

    private void openSearch() {
        Assertions.assertNotNull(getActivity());
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        // Looks up an earlier search fragment by its shared tag, so repeated opens reuse one
        // instance instead of stacking new ones.
        SearchMusicFragment mLastFragment  = (SearchMusicFragment) manager.findFragmentByTag("searchFragment");
        if (isAdded()) {
            fragmentTransaction.hide(this);
        }
        // An existing instance is shown again; otherwise a new one is added to content_frame under
        // the "searchFragment" tag.
        if (mLastFragment != null && mLastFragment instanceof SearchMusicFragment) {
            fragmentTransaction.show(mLastFragment);
        } else {
            fragmentTransaction.add(R.id.content_frame, new SearchMusicFragment(), "searchFragment");
        }
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Because the transaction is on the back stack, pressing back reverses it: the search
        // fragment is hidden or removed and this list is shown again.
        fragmentTransaction.addToBackStack((String) null);
        // A BooleanObjectEvent(true) is posted on the default EventBus just before the commit.
        EventBus.getDefault().post(new Events.BooleanObjectEvent(true));
        fragmentTransaction.commit();
    }
}
