package com.iainconnor.objectcache;

import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the ObjectCache library's CacheManager: keeps objects as Gson JSON in a DiskCache,
 * each with an expiry time. Puts run one after another on a background thread; get reads the disk
 * at once.
 */
public class CacheManager {

    /** Common expiry lengths. */
    public enum ExpiryTimes {
        ONE_HOUR(60 * 60),
        ONE_DAY(24 * 60 * 60),
        ONE_YEAR(365 * 24 * 60 * 60);

        private final int seconds;

        ExpiryTimes(int seconds) {
            this.seconds = seconds;
        }

        public int asSeconds() {
            return seconds;
        }
    }

    /** What is written to disk for each key. */
    private static class Entry {
        long expiresAt;
        boolean allowExpiredGet;
        String json;
    }

    private static CacheManager instance;

    private final DiskCache diskCache;
    private final Gson gson = new Gson();
    private final ExecutorService writer = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ObjectCache");
            t.setDaemon(true);
            return t;
        }
    });

    private CacheManager(DiskCache diskCache) {
        this.diskCache = diskCache;
    }

    /** The first call decides the disk cache; later calls return the same manager. */
    public static synchronized CacheManager getInstance(DiskCache diskCache) {
        if (instance == null) {
            instance = new CacheManager(diskCache);
        }
        return instance;
    }

    /**
     * Stores object under key for expirySeconds. Once that time has passed, get returns a
     * SoftCachedObject if allowExpiredGet is set, else nothing. A null object is stored as JSON
     * null and reads back as null.
     */
    public void putAsync(final String key, final Object object, final int expirySeconds,
                         final boolean allowExpiredGet, final PutCallback callback) {
        final Entry entry = new Entry();
        entry.expiresAt = System.currentTimeMillis() + expirySeconds * 1000L;
        entry.allowExpiredGet = allowExpiredGet;
        writer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    entry.json = gson.toJson(object);
                    diskCache.write(key, gson.toJson(entry));
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                    return;
                }
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        });
    }

    /**
     * Returns the object stored under key read as objectType (or objectClass when no type is
     * given), a SoftCachedObject holding it when it has expired but may still be read, or null
     * when there is none, it has expired, or it cannot be read.
     */
    public Object get(String key, Class objectClass, Type objectType) {
        Entry entry;
        Object object;
        try {
            String text = diskCache.read(key);
            if (text == null) {
                return null;
            }
            entry = gson.fromJson(text, Entry.class);
            object = gson.fromJson(entry.json, objectType != null ? objectType : objectClass);
        } catch (Exception e) {
            unset(key);
            return null;
        }
        if (System.currentTimeMillis() < entry.expiresAt) {
            return object;
        }
        if (entry.allowExpiredGet) {
            return new SoftCachedObject();
        }
        unset(key);
        return null;
    }

    public void unset(String key) {
        diskCache.remove(key);
    }
}
