/*
 * Stores objects in a 10 MiB on-disk cache under the "Obj" cache directory and reads them back as
 * typed objects. init must run first: until it succeeds, every save does nothing and every load
 * returns null. Saves are asynchronous and only log their outcome. A list is written as an
 * IndexHolder header holding its size under the key, plus one entry per item under key-0, key-1
 * and so on. The list loaders read the header and then that many items.
 */
package com.torvenia.o2player.manager;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.iainconnor.objectcache.CacheManager;
import com.iainconnor.objectcache.DiskCache;
import com.iainconnor.objectcache.PutCallback;
import com.iainconnor.objectcache.SoftCachedObject;
import com.torvenia.o2player.model.IndexHolder;
import com.torvenia.o2player.model.MediaMetadata;
import com.torvenia.o2player.model.gson.PlayListBean;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;
import com.valdanor.common.file.CacheDirUtil;
import com.valdanor.common.file.DeviceUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ObjectCacheManager {

    private static CacheManager cacheManager = null;

    public static void init(Context context) {
        File cacheDir = CacheDirUtil.getCacheFile(context, "Obj");
        int version = DeviceUtil.getVersionCode(context);
        try {
            // The app's version code is passed to the cache. An IOException here leaves
            // cacheManager null.
            DiskCache conf = new DiskCache(cacheDir, version, 10 * 1024 * 1024);
            cacheManager = CacheManager.getInstance(conf);
        } catch (IOException e) {
        }
    }

    /**
     * Entries written here expire after one day. Callers that need another lifetime use
     * saveWithExpiry.
     */
    public static void save(final String key, Object object) {
        if (cacheManager != null) {
            cacheManager.putAsync(key, object, CacheManager.ExpiryTimes.ONE_DAY.asSeconds(), true, new PutCallback() {
                @Override
                public void onSuccess() {
                    Logger.debug("HdCacheManager", "SAVE: " + key + " --OK.");
                }

                @Override
                public void onFailure(Exception e) {
                    Logger.error("HdCacheManager", "SAVE: " + key + " --failed.");
                }
            });
        }
    }

    public static void saveWithExpiry(final String key, Object object, int seconds){
        if (cacheManager != null) {
            cacheManager.putAsync(key, object, seconds, true, new PutCallback() {
                @Override
                public void onSuccess() {
                    Logger.debug("HdCacheManager", "SAVE: " + key + " --OK.");
                }

                @Override
                public void onFailure(Exception e) {
                    Logger.error("HdCacheManager", "SAVE: " + key + " --failed.");
                }
            });
        }
    }

    public static IndexHolder loadListHeader(String key) {
        if (cacheManager == null) {
            return null;
        }
        Type type = new TypeToken<IndexHolder>() {}.getType();
        // A result of type SoftCachedObject is treated as unusable: it is removed and reported as a miss, so the
        // next load reads nothing.
        Object object = cacheManager.get(key, IndexHolder.class, type);

        // A miss returns null, which loadMetadataList and loadPlayLists treat as the whole list
        // being absent.
        if (object == null) {
            return null;
        }
        else if (object instanceof SoftCachedObject) {
            cacheManager.unset(key);
            return null;
        }

        return (IndexHolder) object;
    }

    public static String loadString(String key, String suffix){
        if (cacheManager == null) {
            return null;
        }
        // The suffix is appended to form the stored key, as saveStringWithExpiry does, so both
        // sides must use the same key and suffix.
        key += suffix;
        Type type = new TypeToken<String>() {}.getType();
        Object object = cacheManager.get(key, String.class, type);

        if (object == null) {
            return null;
        }
        else if (object instanceof SoftCachedObject) {
            cacheManager.unset(key);
            return null;
        }

        return (String) object;
    }

    public static MediaMetadata loadMetadata(String key) {
        if (cacheManager == null) {
            return null;
        }
        Type type = new TypeToken<MediaMetadata>() {}.getType();
        Object object = cacheManager.get(key, MediaMetadata.class, type);

        if (object == null) {
            return null;
        }
        else if (object instanceof SoftCachedObject) {
            cacheManager.unset(key);
            return null;
        }

        return (MediaMetadata) object;
    }

    public static void saveStringWithExpiry(String key, String suffix, String value, int seconds){
        saveWithExpiry(key + suffix, value, seconds);
    }

    /**
     * Example: key "pl" with three items writes a header holding 3 under "pl" and the items under
     * "pl-0", "pl-1" and "pl-2". An empty list still writes a header with count 0, so loading
     * gives an empty list rather than null. Items past the new size from an earlier, longer save
     * are not removed here; loading ignores them because it stops at the header's count.
     */
    public static void saveList(String key, List list) {
        Assertions.assertNotBlank(key);
        int count = list.size();
        save(key, new IndexHolder(count));
        for (int i = 0; i < list.size(); ++i) {
            save(buildItemKey(key, i), list.get(i));
        }
    }

    public static void saveListWithExpiry(String key, List list, int seconds){
        Assertions.assertNotBlank(key);
        int count = list.size();
        saveWithExpiry(key, new IndexHolder(count), seconds);
        // The header and the items all take the given expiry.
        for (int i = 0; i < list.size(); ++i) {
            saveWithExpiry(buildItemKey(key, i), list.get(i), seconds);
        }
    }

    /**
     * Item keys join the list key and the zero-based index with a hyphen.
     */
    private static String buildItemKey(String key, int i){
        return key + "-" + i;
    }

    public static List<MediaMetadata> loadMetadataList(String key) {
        IndexHolder header = loadListHeader(key);

        if (header == null) {
            return null;
        }

        int count = header.getIndex();
        List<MediaMetadata> list = new ArrayList<>();
        // Each item is its own cache entry with its own expiry, so an item can be gone while the
        // header is still present. Its slot then holds null, and the list keeps the header's
        // length.
        for (int i = 0; i < count; ++i) {
            MediaMetadata metadata = loadMetadata(buildItemKey(key, i));
            list.add(metadata);
        }
        return list;
    }

    /**
     * Returns a raw list of PlayListBean objects, with null for any item that is missing.
     */
    public static List loadPlayLists(String key) {
        IndexHolder header = loadListHeader(key);
        if (header == null) {
            return null;
        }

        int count = header.getIndex();
        List playListBeanList = new ArrayList();
        for (int i = 0; i < count; ++i) {
            playListBeanList.add(loadPlayList(buildItemKey(key, i)));
        }
        return playListBeanList;
    }

    private static Object loadPlayList(String key) {
        if (cacheManager == null) {
            return null;
        }
        Type type = new TypeToken<PlayListBean>() {}.getType();
        Object object = cacheManager.get(key, PlayListBean.class, type);

        if (object == null) {
            return null;
        }
        else if (object instanceof SoftCachedObject) {
            cacheManager.unset(key);
            return null;
        }

        return object;
    }
}
