/*
 * Loads a BaseObject model either from CacheManager or from the network. load skips the cache when
 * duration is not positive; otherwise it keys the cache by the MD5 of the URL plus query string
 * and falls back to the network when the entry is expired or missing. loadFromNet fills the object
 * from the HTTP response, caches it only when it is available, and reports error code -905 to the
 * token listener registered in MusicSdk.
 */
package com.baidu.music.data;

import android.content.Context;

import com.baidu.util.Md5Util;
import com.baidu.util.StringUtils;
import com.baidu.cache.CacheExpiredException;
import com.baidu.cache.CacheManager;
import com.baidu.cache.CacheUncachedException;
import com.baidu.music.MusicSdk;
import com.baidu.music.util.Logger;
import com.baidu.music.util.NetworkUtils;
import com.baidu.music.model.BaseObject;
import com.baidu.music.net.HttpHelper;

import java.util.HashMap;

public class DataAcquirer<T extends BaseObject> {

    public T load(Context ctx, String url, HashMap<String, String> params,
                  T result, long duration) {
        // Type 1 is the default, the value loadFromNet treats as an ordinary-token request.
        return load(ctx, url, params, result, duration, 1);
    }

    public T load(Context ctx, String url, HashMap<String, String> params,
                  T result, long duration, int type) {
        // A null result or an empty URL returns the input unchanged, without touching the cache or
        // the network.
        if (result == null || StringUtils.isEmpty(url))
            return result;

        if (duration <= 0) {
            // A duration of 0 or less skips the cache read, and no cache key is built, so null is
            // passed on.
            return loadFromNet(ctx, url, type, params, result, duration, null);
        }

        String key = buildCacheKey(url, params);
        try {
            // A hit fills and returns the cached object with no network call.
            result = (T) CacheManager.getInstance(ctx).get(key, result);
        } catch (CacheExpiredException e) {
            return loadFromNet(ctx, url, type, params, result, duration,
                    key);
        } catch (CacheUncachedException e) {
            return loadFromNet(ctx, url, type, params, result, duration,
                    key);
        }

        return result;
    }

    private T loadFromNet(Context ctx, String url, int type,
                          HashMap<String, String> params, T object, long duration,
                          String key) {

        if (object == null)
            return object;

        // 无网络的情况，不必访问网络，直接返回
        if (!NetworkUtils.isNetworkAvailable(ctx)) {
            // -900 marks the no-network case: no request is made and nothing is cached.
            object.setErrorCode(-900);
            return object;
        }

        // Clears the object's earlier state before the new response is parsed into it.
        object.resetState();
        Logger.log("load from net key : " + url + HttpHelper.buildQueryString(params));
        object.parse(HttpHelper.requestAndParse(ctx, url, type, params, object));
        // Only an OK reply is cached, so an error such as an invalid token is asked for again on
        // the next load.
        if (object.isAvailable())
            CacheManager.getInstance(ctx).put(key, object, duration);

        // token失效时通知调用方
        if(object.getErrorCode() == -905){
        	
        	// Type 1 maps to the ordinary-token callback and type 2 to the account-token one; any
        	// other type just returns the object. The listener comes from MusicSdk, so init must
        	// have run.
        	if(type == 1){
        		Logger.logWithTag("DataAcquirer", "the ordinary  token is invalid");
        		MusicSdk.getInstance().getTokenListener().onOrdinaryTokenInvalid();
        	}else if(type == 2){
        		Logger.logWithTag("DataAcquirer", "the account  token is invalid");
        		MusicSdk.getInstance().getTokenListener().onAccountTokenInvalid();
        	}
        	
        }
        return object;
    }

    private String buildCacheKey(String url, HashMap<String, String> params) {
        // Equal URL and query-string text give an equal key.
        return Md5Util.md5(url + HttpHelper.buildQueryString(params));
    }
}
