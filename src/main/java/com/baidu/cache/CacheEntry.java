package com.baidu.cache;

/**
 * One row of the reply cache: the reply text under its key, when it was stored and last read, and
 * how long (in milliseconds) it stays valid after being stored.
 */
public class CacheEntry {

    private String key;
    private String data;
    /**
     * enterTime must be on the same clock as the now passed to isExpired; CacheManager passes
     * System.currentTimeMillis.
     */
    private long enterTime;
    private long lastUsedTime;
    private long validTime;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public long getEnterTime() {
        return enterTime;
    }

    public void setEnterTime(long enterTime) {
        this.enterTime = enterTime;
    }

    public long getLastUsedTime() {
        return lastUsedTime;
    }

    public void setLastUsedTime(long lastUsedTime) {
        this.lastUsedTime = lastUsedTime;
    }

    public long getValidTime() {
        return validTime;
    }

    public void setValidTime(long validTime) {
        this.validTime = validTime;
    }

    /**
     * True once more than validTime milliseconds have passed since the entry was stored.
     */
    public boolean isExpired(long now) {
        // Strictly greater: an entry stored at 1000 with validTime 500 is still valid at now 1500
        // and expired at 1501.
        return now - enterTime > validTime;
    }
}
