/*
 * Stores string cache entries in a single SQLite table through one shared helper instance, with
 * every row keyed by a unique text key. Reads run on the calling thread, while inserts, deletes,
 * updates and eviction are handed to HighPriorityPool as jobs that use the shared database field.
 * Inserting first queues removal of any row with the same key, then queues the new row, then
 * queues eviction. Eviction drops the rows with the oldest last_used_time until no more than
 * maxEntries remain.
 */
package com.baidu.cache.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.baidu.util.StringUtils;
import com.baidu.cache.CacheEntry;
import com.baidu.music.util.Logger;
import com.baidu.music.threadpool.HighPriorityPool;
import com.baidu.music.threadpool.Job;

/**
 * 数据库单一访问入口
 */
public class CacheDbHelper extends SQLiteOpenHelper {

    /**
     * Created once in getInstance, and then shared by every caller.
     */
    private static CacheDbHelper instance = null;
    // 数据库版本
    private static final int CACHE_DB_VERSION = 2;
    // 数据库SQLite数据库名 - 包名+DB_NAME = /data/data/${PACKAGE_NAME}/databases/${CACHE_DB_NAME}
    private static final String CACHE_DB_NAME = "baidu_cache.db";
    // CacheEntry表名
    protected static final String CACHETABLE_NAME = "cache";
    // 最大表项数
    private static int maxEntries = 200;
    /**
     * Set by openDatabase, or by onCreate while the file is first being created; every query and
     * queued job reads it.
     */
    private SQLiteDatabase database = null;

    private CacheDbHelper(Context context) {
        // Raising CACHE_DB_VERSION on an existing install makes the framework call onUpgrade,
        // which discards all cached rows.
        super(context, CACHE_DB_NAME, null, CACHE_DB_VERSION);
        openDatabase();
    }

    /**
     * 访问单一对象
     */
    public static CacheDbHelper getInstance(Context context) {
        // The unlocked check returns quickly once the instance exists, and the locked re-check
        // stops two threads from both building one. Only the first context passed in is kept, and
        // later contexts are ignored.
        if (instance != null) {
            return instance;
        }
        else {
            synchronized (CacheDbHelper.class) {
                if (CacheDbHelper.instance == null) {
                    instance = new CacheDbHelper(context);
                }
            }
            return instance;
        }
    }

    /**
     * 第一次创建数据库时调用
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
        // getWritableDatabase in openDatabase can run this callback, so the field already holds
        // the new database before that call returns.
        database = db;
    }

    /**
     * 创建tablele,修改后需要update database version
     */
    private void createTable(SQLiteDatabase db) {
        // The UNIQUE key column allows only one row per key, which is why insertEntry deletes an
        // existing row for that key first.
        String creatCacheTable = "CREATE TABLE IF NOT EXISTS "
                + CACHETABLE_NAME + " "
                +
                "("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "key" + " TEXT UNIQUE,"
                + "data" + " TEXT NOT NULL,"
                + "enter_time" + " INTEGER NOT NULL,"
                + "last_used_time" + " INTEGER NOT NULL,"
                + "valid_time" + " INTEGER NOT NULL"
                + "); ";
        try {
            db.execSQL(creatCacheTable);
        } catch (SQLException exception) {
            Logger.e("CacheDBHelper", "create cache db err");
            exception.printStackTrace();
        }
    }

    private void dropTable(SQLiteDatabase db) {
        try {
            db.execSQL("DROP TABLE IF EXISTS " + CACHETABLE_NAME);
        } catch (SQLException ex) {
            Logger.e("CacheDBHelper", "can not  drop table " + CACHETABLE_NAME);
            ex.printStackTrace();
        }
    }

    /**
     * 当传入的数据库版本高于现在的版本时调用
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.i("CacheDBHelper", "onupgrade oldVersion = " + oldVersion
                + " and newVersion is " + newVersion);
        // The upgrade keeps no data: the table is dropped and rebuilt empty.
        dropTable(db);
        createTable(db);
    }

    private void openDatabase() {
        try {
            this.database = this.getWritableDatabase();
        } catch (IllegalStateException except) {
            // On either failure the field stays null.
            this.database = null;
        } catch (SQLiteException sexcept) {
            this.database = null;
        }
    }

    /**
     * 保存缓存项
     */

    public void insertEntry(final String key, final String data, long validTime) {
        // An empty key or empty data is ignored and nothing is queued.
        if (StringUtils.isEmpty(key) || StringUtils.isEmpty(data)) {
            return;
        }
        // Queued before the insert job so that a new value for the same key replaces the old row
        // rather than clashing with the UNIQUE column.
        deleteEntry(key);

        final ContentValues values = new ContentValues();

        values.put("key", key);
        values.put("data", data);
        // Both timestamps begin as the same insert time; only updateEntry later changes
        // last_used_time.
        values.put("enter_time", System.currentTimeMillis());
        values.put("last_used_time", System.currentTimeMillis());
        values.put("valid_time", validTime);
        HighPriorityPool.execute(new Job() {

            @Override
            protected void doWork() {
                database.insert(CACHETABLE_NAME, null, values);
            }
        });
        try {
            // Queued after the insert, so a new row counts toward the limit.
            evictOldest();
        } catch (SQLiteException ex) {
            Logger.e("CacheDBHelper", "insertCacheEntry error , url is invalidate");
            ex.printStackTrace();
        }

    }

    public void insertEntry(CacheEntry cacheEntry) {
        insertEntry(cacheEntry.getKey(), cacheEntry.getData(), cacheEntry.getValidTime());
    }

    /**
     * 将cursor内容写进cacheEntry
     */
    private void readEntry(CacheEntry cacheEntry, Cursor cursor) {
        if ((cacheEntry == null) || (cursor == null)) {
            return;
        }
        // Columns are found by name, so the cursor must come from a query that returns these five
        // columns.
        cacheEntry.setKey(cursor.getString(cursor.getColumnIndex("key")));
        cacheEntry.setData(cursor.getString(cursor.getColumnIndex("data")));
        cacheEntry.setEnterTime(cursor.getLong(cursor.getColumnIndex("enter_time")));
        cacheEntry.setLastUsedTime(cursor.getLong(cursor.getColumnIndex("last_used_time")));
        cacheEntry.setValidTime(cursor.getLong(cursor.getColumnIndex("valid_time")));

    }

    /**
     * 从数据库查询缓存项
     */
    public CacheEntry getEntry(String key, CacheEntry cacheEntry) {
        Logger.d("CacheDBHelper", "get key : " + key);
        if (StringUtils.isEmpty(key) || cacheEntry == null) {
            Logger.e("CacheDBHelper", "get error , url is invalidate");
            return null;
        }
        String[] columns = null;
        String selection = "key" + "=?";
        String[] selectionArgs = new String[] {
                key
        };
        // Null columns select every column; this query runs synchronously on the caller's thread,
        // unlike the writes.
        Cursor c = database.query(CACHETABLE_NAME, columns, selection, selectionArgs, null, null, null);
        if (c == null) {
            // 查询未返回cursor
            return null;
        }
        if (c.getCount() == 0) {
            c.close();
            return null;
        }
        // Because key is unique, the first row is the only match.
        c.moveToFirst();
        readEntry(cacheEntry, c);
        c.close();
        // The object passed in is filled and returned, so callers get either their own object back
        // or null.
        return cacheEntry;
    }

    public void deleteEntry(final String key) {
        if (StringUtils.isEmpty(key)) {
            Logger.e("CacheDBHelper", "delete error , key is invalidate");
            return;
        }
        final String[] args = new String[] {
                key
        };
        HighPriorityPool.execute(new Job() {

            @Override
            protected void doWork() {
                database.delete(CACHETABLE_NAME, "key" + "=?", args);
            }
        });

    }

    /**
     * 删除所有缓存项
     */
    public void clearAll() {
        HighPriorityPool.execute(new Job() {

            @Override
            protected void doWork() {
                // Removes every row but keeps the table.
                database.delete(CACHETABLE_NAME, null, null);

            }
        });
    }

    /**
     * 删除最久未使用的缓存项，只保留maxEntries条
     */
    public void evictOldest() {
        // The limit is the row count minus maxEntries, never below zero. For example, 230 rows
        // with maxEntries 200 give LIMIT 0, 30, which deletes the 30 rows with the smallest
        // last_used_time. With 150 rows, max(-50, 0) is 0 and nothing is deleted.
        final String whereClause = " " + "_id" + " IN (" + "SELECT " + "_id" + " FROM " + CACHETABLE_NAME
                + " ORDER BY " + "last_used_time" + " LIMIT 0, " + "max((SELECT COUNT(*) FROM " + "CACHE"
                + ")-"
                + maxEntries + ", 0)" + ")";
        HighPriorityPool.execute(new Job() {

            @Override
            protected void doWork() {
                database.delete(CACHETABLE_NAME, whereClause, null);

            }
        });
    }

    /**
     * 更新缓存项
     */
    public void updateEntry(CacheEntry cacheEntry) {
        if (cacheEntry == null) {
            Logger.e("CacheDBHelper", "update error cacheEntry is null");
            return;
        }

        final ContentValues values = new ContentValues();
        // Only the use time and validity change; the key, data and enter_time stay as they were
        // inserted.
        values.put("last_used_time", cacheEntry.getLastUsedTime());
        values.put("valid_time", cacheEntry.getValidTime());

        // The row is matched by the entry's key.
        final String[] args = new String[] {
                cacheEntry.getKey()
        };
        HighPriorityPool.execute(new Job() {

            @Override
            protected void doWork() {
                database.update(CACHETABLE_NAME, values, "key" + "=?", args);
            }
        });

    }

    private void closeDatabase() {
        if (database != null && database.isOpen()) {
            try {
                database.close();
            } catch (Exception ex) {
                Logger.e("CacheDBHelper", "closeDataBase error");
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {

        super.finalize();
        // The database is closed only when the helper itself is garbage collected; no public
        // method closes it.
        closeDatabase();
    }
}
