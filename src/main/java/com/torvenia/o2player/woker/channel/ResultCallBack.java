/*
 * Receives either the parsed reply of type T or the exception that prevented one.
 */
package com.torvenia.o2player.woker.channel;

import org.json.JSONException;

/**
 * Music 处理回调接口
 */
public interface ResultCallBack<T> {
    public void onException(Exception e);

    public void onResponse(T rsp) throws JSONException;
}
