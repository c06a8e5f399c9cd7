package com.iainconnor.objectcache;

/**
 * Stand-in for the ObjectCache library's SoftCachedObject: what CacheManager.get hands back for an
 * entry whose expiry has passed but that was stored with allowExpiredGet, instead of the object
 * itself. The app only tells it apart from a fresh entry, so it holds nothing.
 */
public class SoftCachedObject {
}
