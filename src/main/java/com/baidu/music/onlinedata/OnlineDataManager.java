/*
 * Singleton entry point to the online module. Building it runs init, which sends install and start
 * logs, sends the ad start report and starts an async tactics load with an empty callback. After
 * that it hands out the AdManager and SceneManager singletons.
 */
package com.baidu.music.onlinedata;

import android.content.Context;

import com.baidu.music.log.OnlineDataLog;
import com.baidu.music.model.AdTactics;

/**
 * 在线模块的总管理者。此类下包含了所有的和                                                                                        在线模块相关的接口
 * 目前主要功能是对场景下的管理 {@link SceneManager}
 * 也提供对广告相关有关的接口{@link AdManager}
 */

public class OnlineDataManager {
    private static OnlineDataManager instance;
    
    private OnlineDataManager(Context context) {
        init(context);
    }
    
    /**
     * 此函数为空，无实质上的作用
     */
    public void prepare() {
        
    }
    
    /*
     * 初始化，加载必要的资源，如日志相关的模块，在这里创建
     */
    private void init(Context context) {
        // This work runs once, on the first getInstance call, because init is reached only from
        // the private constructor.
        OnlineDataLog.getInstance(context).sendInstall();
        OnlineDataLog.getInstance(context).sendStart();
        getAdManager(context).reportStart();
        getAdManager(context).loadTactics(context, new AdManager.TacticsCallback() {
            @Override
            public void onTactics(AdTactics result) {
            }
        });

    }
    
    public static OnlineDataManager getInstance(Context context) {
        if (instance == null) {
            synchronized (OnlineDataManager.class) {
                if (instance == null) {
                    instance = new OnlineDataManager(context);
                }
            }
        }
        return instance;
    }
    
    public AdManager getAdManager(Context context) {
        // The context passed here matters only on the very first AdManager.getInstance call.
        return AdManager.getInstance(context);
    }
    
    public SceneManager getSceneManager(Context context) {
        return SceneManager.getInstance(context);
    }
}
