/*
 * Singleton that runs the two ad-related network calls: fetching the ad tactics and sending a
 * start report. Each has a blocking method that builds request parameters and calls
 * DataAcquirer.load, and an async method that submits a Job to HighPriorityPool. The tactics
 * result is kept in the shared tactics field. When the job finishes, that result goes to the
 * callback, its id goes to LogHelper, and OnlineDataLog sends a tactics log.
 */
package com.baidu.music.onlinedata;

import android.content.Context;

import com.baidu.common.SandboxConfig;
import com.baidu.music.countdown.CountdownController;
import com.baidu.music.data.DataAcquirer;
import com.baidu.music.log.LogHelper;
import com.baidu.music.log.OnlineDataLog;
import com.baidu.music.model.AdMaterial;
import com.baidu.music.model.AdTactics;
import com.baidu.music.model.BaseObject;
import com.baidu.music.threadpool.HighPriorityPool;
import com.baidu.music.threadpool.Job;
import com.baidu.music.util.DeviceInfo;
import com.baidu.music.util.Logger;
import com.baidu.music.util.NetworkUtils;

import java.util.HashMap;

/**
 * 广告管理类，负责广告相关接口请求
 */
public class AdManager {
    private static AdManager instance;
    
    private Context context;
    
    private CountdownController requester;
    
    private AdMaterial adMaterial = null;
    
    /**
     * 异步获取广告策略接口
     */
    public interface TacticsCallback {
        void onTactics(AdTactics result);
    }
    
    public interface ProgressListener {
        void onError(int code);
    }

    private AdTactics tactics = null;

    private AdManager(Context context) {
        this.context = context;
        requester = new CountdownController(context);
    }
    
    /**
     * 取得单例对象
     */
    public static AdManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager(context);
                }
            }
            Logger.log("AdManager", "getInstance");
        }
        return instance;
    }
    
    /**
     * 异步请求策略消息
     */
    public void loadTactics(final Context context, final TacticsCallback callback) {
        // The start time is marked before the job is queued, so the measured span includes the
        // request as well as any wait in the pool.
        LogHelper.getInstance(this.context).markStartTime();
        HighPriorityPool.execute(new Job() {
            @Override
            protected void doWork() {
                // Stored in the field rather than a local so onFinish can read it; because the
                // field lives on the singleton, overlapping loadTactics calls share it.
                tactics = requestTactics(context);
            }

            @Override
            protected void onFinish() {
                // The callback is invoked even with a null result, and sendAdTactics runs either
                // way; only setTacticsId is skipped on null.
                if (callback != null) {
                    callback.onTactics(tactics);
                }
                if (tactics != null) {
                    LogHelper.getInstance(AdManager.this.context).setTacticsId(tactics.mTacticsId);
                }
                OnlineDataLog.getInstance(AdManager.this.context).sendAdTactics();
            }
        });
    }
    
    /**
     * 获取广告播放策略数据，在工作线程中调用
     */
    public AdTactics requestTactics(Context context) {
        AdTactics result = new AdTactics();
        HashMap<String, String> params = new HashMap<String, String>();
        if (SandboxConfig.isEnabled()) {
            params.put("sand_box", "1");
        }
        DataAcquirer<AdTactics> acquirer = new DataAcquirer<AdTactics>();
        // The fresh AdTactics is passed into load and then replaced by whatever load returns, so
        // the caller receives load's result rather than the initial object.
        result = acquirer.load(context, "http://openapi.musicapi.example/rest/2.0/music/cube/tactics?", params, result, 0L);
        return result;
    }
    
    /**
     * 进行启动日志请求
     */
    public void reportStart() {
        HighPriorityPool.execute(new Job() {

            @Override
            protected void doWork() {
                sendStartRequest();
            }

            @Override
            protected void onFinish() {
            }
        });
    }
    
    /**
     * 发送Start请求，在工作线程中调用
     */
    public void sendStartRequest() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("platform", "android");
        params.put("version", "3.2.1");
        params.put("cuid", DeviceInfo.getCuid(context));
        params.put("ua", DeviceInfo.getUserAgent());
        params.put("net", NetworkUtils.getNetworkType(context));
        if (SandboxConfig.isEnabled()) {
            params.put("sand_box", "1");
        }
        DataAcquirer<BaseObject> acquirer = new DataAcquirer<BaseObject>();
        acquirer.load(context, "http://openapi.musicapi.example/rest/2.0/music/cube/start?", params, new BaseObject(), 0L);
    }
}
