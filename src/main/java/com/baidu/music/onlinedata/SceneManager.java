/*
 * Scene-related requests built on PlayinglistManager: fetching the category scene list for a
 * device type and searching scenes from raw text. Each request builds a parameter map and calls
 * DataAcquirer.load with context2. The async variants run the blocking call in a HighPriorityPool
 * job and report through a callback. Search results are sorted into three outcomes: a match, an
 * empty match reported as null, or an error passed to notifyError.
 */
package com.baidu.music.onlinedata;

import android.content.Context;

import com.baidu.util.StringUtils;
import com.baidu.music.data.DataAcquirer;
import com.baidu.music.model.DefaultSceneList;
import com.baidu.music.model.SearchSceneResult;
import com.baidu.music.request.handler.SceneRequester;
import com.baidu.music.threadpool.HighPriorityPool;
import com.baidu.music.threadpool.Job;
import com.baidu.music.util.DeviceInfo;

import java.util.HashMap;

/**
 * 场景管理类，负责和场景有关的功能
 */
public class SceneManager extends PlayinglistManager {
    private static volatile SceneManager instance;
    
    private String tag2 = SceneManager.class.getSimpleName();
    
    private String voiceTag = "SceneManagerVoice";
    
    /** 数据获取的请求用的页码 */
    private int pageNum = 1;
    
    /** 每页大小*/
    private int pageSize = 50;
    
    private ListCallback listener2 = new ListCallback() {
        
    };
    
    private boolean cancelled2 = false;

    /**
     * 直接访问实例操作方法的入口
     */
    protected static SceneManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SceneManager.class) {
                if (instance == null) {
                    instance = new SceneManager(context);
                }
            }
        }
        return instance;
    }
    
    /**
     * 构造函数
     */
    private SceneManager(Context context) {
        super(context);
        // context2 holds the same context as the inherited context field, and every request in
        // this class uses context2.
        this.context2 = context;
    }
        
    SceneRequester sceneRequester = new SceneRequester() {
    };
    
    /**
     * 获取场景下的分类列表
     * @param type 设备类型
     */
    public DefaultSceneList fetchSceneList(DeviceType type) {
        HashMap<String, String> params = new HashMap<String, String>();
        // The device type becomes a code from sceneCodeOf; for example, vehicle becomes "3".
        params.put("devicetype", sceneCodeOf(type));
        params.put("cuid", DeviceInfo.getCuid(context2));
        params.put("from", "android");
        
        DefaultSceneList sceneList = new DefaultSceneList();
        
        DataAcquirer<DefaultSceneList> acquirer = new DataAcquirer<DefaultSceneList>();
        // The new DefaultSceneList is passed into load and replaced by load's return value.
        sceneList = acquirer.load(context2, "http://openapi.musicapi.example/rest/2.0/music/scene/getCategorySceneList?", params, sceneList, 1000L);
        
        return sceneList;
    }
    
    /**
     * 获取场景列表的回调
     */
    public interface SceneListCallback {
        void onSceneList(DefaultSceneList sceneList);
    }
    
    /**
     * 异步获取场景列表
     */
    public void fetchSceneListAsync(final SceneListCallback callback, final DeviceType type) {
        HighPriorityPool.execute(new Job() {
            
            private DefaultSceneList sceneList;

            @Override
            protected void doWork() {
                // Kept in a field of the Job so onFinish can hand it to the callback, which
                // receives it even when it is null.
                sceneList = fetchSceneList(type);
            }

            @Override
            protected void onFinish() {
                if (callback != null) {   
                    callback.onSceneList(sceneList);
                }
            }
        });
    }
    
    private static String boxCode = "1";
    private static String headsetCode = "2";
    private static String vehicleCode = "3";
    private static String furnitureCode = "4";
    private static String otherCode = "5";
    private Context context2;
    public enum DeviceType {
        box,
        headset,
        vehicle,
        furnture,
        other
    }

    /*
     * 根据设备类型，获取相应的代码
     */
    private String sceneCodeOf(DeviceType type) {
        // The five DeviceType constants map to "1" through "5" in declaration order. A null type
        // throws NullPointerException at the switch, and the default branch would leave code null.
        String code = null;
        switch (type) {
        case box:
            code = boxCode;
            break;
        case headset:
            code = headsetCode;
            break;
        case vehicle:
            code = vehicleCode;
            break;
        case furnture:
            code = furnitureCode;
            break;
        case other:
            code = otherCode;
            break;
        default:
            break;
        }
        return code;
    }
    
    public interface SearchCallback {
        void onSearchResult(SearchSceneResult result);
    }
    
    /**
     * 异步搜索场景
     */
    public void searchScenesAsync(final String category, final String style, final String extra, final String rawText,final SearchCallback callback) {
        HighPriorityPool.execute(new Job() {
            
            SearchSceneResult result;
            @Override
            protected void doWork() {
                result = searchScenes(category, style, extra, rawText);
            }
            
            @Override
            protected void onFinish() {
                // Error code 50000 counts as success. In that case the callback gets the result if
                // any of scenes, albums, artists or musics is non-empty, checked in that order;
                // for example, 50000 with only two artists calls back with the result. Any other
                // code goes to notifyError and the callback still gets the result. A null result
                // triggers nothing at all.
                if (result != null && result.getErrorCode() == 50000) {
                        if (result.mSceneInfos != null && result.mSceneInfos.size() > 0) {
                            if (callback != null) {
                                callback.onSearchResult(result);
                            }
                        } else if (result.mAlbums != null && result.mAlbums.size() > 0) {
                            if (callback != null) {
                                callback.onSearchResult(result);
                            }
                        } else if (result.mArtists != null && result.mArtists.size() > 0) {
                            if (callback != null) {
                                callback.onSearchResult(result);
                            }
                        } else if (result.mMusics != null && result.mMusics.size() > 0) {
                            if (callback != null) {
                                callback.onSearchResult(result);
                            }
                        } else {
                            // Reached when the code is 50000 but all four lists are null or empty.
                            if (callback != null) {
                                // 无匹配结果
                                callback.onSearchResult(null);
                            }
                        }
                } else if (result != null) {
                    // 其他错误
                    notifyError(result.getErrorCode());
                    if (callback != null) {
                        callback.onSearchResult(result);
                    }
                }
            }
        });
    }
                    
    /**
     * 搜索场景
     */
    private SearchSceneResult searchScenes(final String category,
            final String style, final String extra, final String rawText) {
        SearchSceneResult result = new SearchSceneResult();

        HashMap<String, String> params = new HashMap<String, String>();

        // raw_text is sent only when rawText is non-empty, along with from=android.
        if (!StringUtils.isEmpty(rawText)) {
            params.put("raw_text", rawText);
        }
        params.put("from", "android");

        DataAcquirer<SearchSceneResult> acquirer = new DataAcquirer<SearchSceneResult>();
        result = acquirer.load(context2, "http://openapi.musicapi.example/rest/2.0/music/search/scene?", params, result, 0L);
        return result;
    }
}
