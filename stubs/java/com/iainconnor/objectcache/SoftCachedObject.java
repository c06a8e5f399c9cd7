package com.iainconnor.objectcache;

/**
 * Stand-in for the ObjectCache library's SoftCachedObject: what CacheManager.get hands back for an
 * entry whose expiry has passed but that was stored with allowExpiredGet, instead of the object
 * itself.
 */
public class SoftCachedObject<T> {

    final T object;

    SoftCachedObject(T object) {
        this.object = object;
    }
}
