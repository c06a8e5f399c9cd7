package com.baidu.cache;

/**
 * Thrown by CacheManager.get when nothing is cached under the key.
 */
public class CacheUncachedException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The message carries the key so a miss can be traced in logs.
     */
    public CacheUncachedException(String key) {
        super("not cached: " + key);
    }
}
