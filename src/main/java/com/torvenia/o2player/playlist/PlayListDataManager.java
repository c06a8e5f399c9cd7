/*
 * Loads playlist data for the selected device through a change-id cache, and creates new playlists
 * through a dialog. Before loading a container, the loaders compare the update id that
 * LastUpdateManager now holds for it with the id cached per device in ObjectCacheManager. On a
 * match the list is read from the object cache under the key from buildPlayListUrl; otherwise it
 * is fetched through the worker and handed to the caller, and then the new id and list are saved
 * in a task posted through TaskHelper. A null current id stands for an empty container: the null
 * is stored and an empty list returned without a request. showCreatePlayListDialog takes a name
 * and rejects blank titles or ones already in PlayListsFragment.playLists. It then sends the new
 * list under a UUID id and, on success, appends it to that shared static list.
 */
package com.torvenia.o2player.playlist;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.iainconnor.objectcache.CacheManager;
import com.torvenia.o2player.R;
import com.torvenia.o2player.base.Callback;
import com.torvenia.o2player.common.ThemedAlertDialog;
import com.torvenia.o2player.common.ToastUtils;
import com.torvenia.o2player.fragment.PlayListsFragment;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.manager.LastUpdateManager;
import com.torvenia.o2player.manager.ObjectCacheManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.gson.PlayListBean;
import com.torvenia.o2player.widget.LengthLimitWatcher;
import com.torvenia.o2player.widget.O2FontTextView;
import com.torvenia.o2player.woker.channel.O2ChannelWorker;
import com.torvenia.o2player.woker.channel.ResultCallBack;
import com.valdanor.common.Assertions;
import com.valdanor.common.TaskHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayListDataManager {
    private String tag = "PlayListDataManager";

    /**
     * Built eagerly when the class loads, so the constructor's preference read happens at that
     * moment.
     */
    private static PlayListDataManager instance = new PlayListDataManager();


    /**
     * Preference value stored under the selected device id followed by id:content:diy, read once
     * at construction.
     */
    private String diyCacheValue;

    private PlayListDataManager() {
        diyCacheValue = readCachedValue("id:content:diy");
    }


    /**
     * Returns true when the update id from LastUpdateManager differs from the one cached for this
     * device and container. Stored 5 and current 5 give false; stored 5 and current 6 give true;
     * one side null and the other not gives true; both null gives false. The device must be
     * non-null, as the assertion requires.
     */
    public static boolean isCacheStale(Device device, String mediaId, String updateId) {
        Assertions.assertNotNull(device);
        String val = ObjectCacheManager.loadString(device.getDeviceId(), mediaId);
        if (updateId != null && val != null) {
            return !updateId.equals(val);
        } else {
            return !(updateId == null && val == null);
        }
    }


    public static void loadDiyPlayLists(final Callback<List<PlayListBean>, Object> callback, final Device device) {
        // This current id is compared with the per-device cached id, and after a successful fetch
        // it becomes the new cached id.
        final String cachedValue = LastUpdateManager.getInstance().updateIds.get("id:content:diy");
        if (isCacheStale(device, "id:content:diy", cachedValue)) {
            // A null current id is treated as an empty container: the null is saved as the cached
            // id and an empty list goes to the caller with no request sent.
            if (cachedValue == null) {
                ObjectCacheManager.saveStringWithExpiry(device.getDeviceId(),
                        "id:content:diy",
                        cachedValue,
                        CacheManager.ExpiryTimes.ONE_YEAR.asSeconds());
                callback.handleInput(new ArrayList<PlayListBean>());
            } else {
                // Fetches the first 100 entries; the same 0 and 100 must be used in the cache key
                // below and in the cache read at the end, or hits will miss.
                PlayListApi.loadDiyContent(0, 100, new ResultCallBack<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject result) throws JSONException {
                        // Only a code field equal to the string 0 counts as success; anything else
                        // reaches the caller as an Exception through handleResult.
                        if (result.has("code") && result.getString("code").equals("0")) {
                            final List<PlayListBean> list = PlayListParser.parsePlayLists(result);
                            // The caller gets the list before the cache write is posted. A null
                            // list, from a reply without the media array, is still passed on but
                            // not cached, so the stored id stays old and the next call fetches
                            // again.
                            callback.handleInput(list);
                            //缓存数据
                            if (list != null) {
                                TaskHelper.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The id and the list are written in the same task, so the
                                        // cached id only advances together with the data it
                                        // describes.
                                        ObjectCacheManager.saveStringWithExpiry(device.getDeviceId(),
                                                "id:content:diy",
                                                cachedValue,
                                                CacheManager.ExpiryTimes.ONE_YEAR.asSeconds());
                                        ObjectCacheManager.saveListWithExpiry(PlayListParser.buildPlayListUrl(
                                                "id:content:diy", 0, 100),
                                                list,
                                                CacheManager.ExpiryTimes.ONE_YEAR.asSeconds());
                                    }
                                });
                            }
                        } else {
                            callback.handleResult(new Exception("from remote: code isn't 0"));
                        }
                    }

                    @Override
                    public void onException(Exception e) {
                        callback.handleResult(e);
                    }
                });
            }
        } else {
            callback.handleInput(ObjectCacheManager.loadPlayLists(PlayListParser.buildPlayListUrl(
                    "id:content:diy", 0, 100)));
        }
    }

    /**
     * Same cache-or-fetch flow as loadDiyPlayLists for any container key, but entries are parsed
     * as MediaMetadata. The caller's count is used both in the request and in the cache key, so
     * different counts are cached separately.
     */
    public static void loadPlayListsByKey(final Device device, final String key, final int count, final Callback callback) {
        final String cachedValue = LastUpdateManager.getInstance().updateIds.get(key);
        if (isCacheStale(device, key, cachedValue)) {
            if (cachedValue == null) {
                ObjectCacheManager.saveStringWithExpiry(device.getDeviceId(),
                        key,
                        cachedValue,
                        CacheManager.ExpiryTimes.ONE_YEAR.asSeconds());
                callback.handleInput(new ArrayList<PlayListBean>());
            } else {
                // The request goes to the selected device's worker, while the cache entries use
                // the device argument's id; with no worker the callback is never called.
                O2ChannelWorker worker = DeviceManager.getSelectedDevice().getWorker();
                if (worker != null)
                    worker.queryMediaServer(new ResultCallBack<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject result) throws JSONException {
                            if (result.has("code") && result.getString("code").equals("0")) {
                                final List<MediaMetadata> list = PlayListParser.parseMediaList(result);
                                callback.handleInput(list);
                                //缓存数据
                                if (list != null) {
                                    TaskHelper.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ObjectCacheManager.saveStringWithExpiry(device.getDeviceId(),
                                                    key,
                                                    cachedValue,
                                                    CacheManager.ExpiryTimes.ONE_YEAR.asSeconds());
                                            ObjectCacheManager.saveListWithExpiry(PlayListParser.buildPlayListUrl(
                                                    key, 0, count),
                                                    list,
                                                    CacheManager.ExpiryTimes.ONE_YEAR.asSeconds());
                                        }
                                    });
                                }
                            } else {
                                callback.handleResult(new Exception("from remote: code isn't 0"));
                            }
                        }

                        @Override
                        public void onException(Exception e) {
                            callback.handleResult(e);
                        }
                    }, key, 0, count);
            }
        } else {
            callback.handleInput(ObjectCacheManager.loadMetadataList(PlayListParser.buildPlayListUrl(key, 0, count)));
        }
    }


    /**
     * Looks up the preference named by the selected device id with the key appended directly, and
     * returns null when LastUpdateManager has no preferences or the entry is absent.
     */
    private String readCachedValue(String key) {
        SharedPreferences sp = LastUpdateManager.getInstance().getPreferences();
        if (sp != null) {
            return sp.getString(DeviceManager.getSelectedDevice().getDeviceId() + key, null);
        }
        return null;
    }


    /**
     * Shows a dialog of 350 by 200 dp that outside taps cannot dismiss, with 20 passed to
     * LengthLimitWatcher as the name length limit.
     */
    public static void showCreatePlayListDialog(final Context context, final List<MediaMetadata> metadataList,
                                                final PlayListCallback callback) {
        View v = View.inflate(context, R.layout.edit_play_list, null);
        final android.support.v7.app.AlertDialog show = new ThemedAlertDialog(context)
                .setView(v).create();
        show.setCanceledOnTouchOutside(false);
        show.show();
        show.getWindow().setLayout(ToastUtils.dpToPx(context, 350), ToastUtils.dpToPx(context, 200));
        final O2FontTextView editingText = (O2FontTextView) v.findViewById(R.id.tv_editing);
        final EditText nameInput = (EditText) v.findViewById(R.id.ed_name);
        nameInput.addTextChangedListener(new LengthLimitWatcher(nameInput, context,editingText, 20));

        v.findViewById(R.id.tv_confrim).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The name is trimmed, so a name of only spaces counts as empty and gets the hint
                // toast.
                final String title = nameInput.getText().toString().trim();
                if (!TextUtils.isEmpty(title)) {
                    // The duplicate check is an exact, case-sensitive match against titles in the
                    // shared static list; entries with no title are skipped.
                    for (PlayListBean obj : PlayListsFragment.playLists) {
                        String playListTitle = obj.getTitle();
                        if (playListTitle != null && playListTitle.equals(title)) {
                            Toast.makeText(context, R.string.rename_duplicate, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // The id is generated here, and it is the one later handed to onSuccess.
                    final String id = UUID.randomUUID().toString();
                    String playListAblumArt = "";
                    // Cover art comes from the first item when there is one; otherwise it stays
                    // empty.
                    if (metadataList != null && metadataList.size() > 0 && metadataList.get(0) != null) {
                        playListAblumArt = metadataList.get(0).albumArtURI;
                    }
                    final PlayListBean bean = new PlayListBean(id, title, playListAblumArt, metadataList);
                    PlayListApi.createPlayList(bean, new ResultCallBack<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject result) throws JSONException {
                            // A successful creation adds the new list locally whether or not a
                            // callback was given.
                            if (result.has("code") && result.getString("code").equals("0")) {
                                PlayListsFragment.playLists.add(bean);
                                if (callback != null) {
                                    callback.onSuccess(id);
                                }
                                Toast.makeText(context, R.string.add_play_list_success, Toast.LENGTH_SHORT).show();

                            } else {
                                if (callback != null) {
                                    callback.onFailure();
                                }
                                Toast.makeText(context, R.string.add_play_List_failed, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onException(Exception e) {
                            Toast.makeText(context, R.string.add_play_List_failed, Toast.LENGTH_SHORT).show();
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    });
                    // The dialog closes as soon as the request is sent, so the outcome shows up
                    // later only as a toast and the callback.
                    show.cancel();
                } else {
                    Toast.makeText(context, R.string.rename_hint_empty1, Toast.LENGTH_SHORT).show();
                    return;
                }

            }
        });
        v.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel is reported as a failure, so callers cannot tell it apart from a failed
                // request.
                if (callback != null) {
                    callback.onFailure();
                }
                show.cancel();
            }
        });

    }
}
