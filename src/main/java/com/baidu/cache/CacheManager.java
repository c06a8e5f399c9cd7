package com.baidu.cache;

import android.content.Context;

import com.baidu.cache.db.CacheDbHelper;
import com.baidu.music.model.BaseObject;
import com.baidu.util.StringUtils;

/**
 * Reply cache of the music SDK. A reply is kept as the JSON text it was parsed from, in the
 * CacheDbHelper table, and is parsed again into the caller's object when read back.
 */
public class CacheManager {

    private static CacheManager instance;

    private final CacheDbHelper dbHelper;

    private CacheManager(Context context) {
        dbHelper = CacheDbHelper.getInstance(context);
    }

    /**
     * The first caller's context opens the database for the life of the process.
     */
    public static synchronized CacheManager getInstance(Context context) {
        // Synchronized so concurrent first calls create one instance; contexts passed by later
        // callers are ignored.
        if (instance == null) {
            instance = new CacheManager(context);
        }
        return instance;
    }

    /**
     * Parses the reply cached under key into target and returns target; a hit also refreshes the
     * entry's last-used time.
     */
    public BaseObject get(String key, BaseObject target)
            throws CacheExpiredException, CacheUncachedException {
        CacheEntry entry = dbHelper.getEntry(key, new CacheEntry());
        // A null entry and a null target both end in CacheUncachedException, so target is never
        // parsed when null.
        if (entry == null || target == null) {
            throw new CacheUncachedException(key);
        }
        long now = System.currentTimeMillis();
        // The expired entry stays in the table; get does not delete it.
        if (entry.isExpired(now)) {
            throw new CacheExpiredException(key);
        }
        // Written before parsing, so the hit is recorded even when the stored text no longer
        // parses (target then carries -907).
        entry.setLastUsedTime(now);
        dbHelper.updateEntry(entry);
        // Clears state left from an earlier load; empty stored text would otherwise leave the old
        // code and text in place.
        target.resetState();
        target.parse(entry.getData());
        return target;
    }

    /**
     * Stores the reply text that object was parsed from, valid for duration milliseconds. Nothing
     * is stored without a key, a positive duration or reply text.
     */
    public void put(String key, BaseObject object, long duration) {
        if (StringUtils.isEmpty(key) || object == null || duration <= 0) {
            return;
        }
        dbHelper.insertEntry(key, object.getJson(), duration);
    }

    /**
     * Deletes every cached reply.
     */
    public void clear() {
        dbHelper.clearAll();
    }
}
