package com.iainconnor.objectcache;

/**
 * Stand-in for the ObjectCache library's PutCallback: told whether an asynchronous put reached the
 * disk.
 */
public interface PutCallback {

    void onSuccess();

    void onFailure(Exception e);
}
