package com.baidu.cache;

/**
 * Thrown by CacheManager.get when the key is cached but its entry is older than its valid time.
 */
public class CacheExpiredException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The message carries the key, so a log line names the stale entry.
     */
    public CacheExpiredException(String key) {
        super("cache entry expired: " + key);
    }
}
