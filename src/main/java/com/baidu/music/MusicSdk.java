/*
 * Process-wide SDK entry point: a lazily created singleton that holds the app key, secret key,
 * scope and token listener given to init, and hands them out through getters. init checks its
 * arguments, stores them, then starts the flow-service check and the stats setup. It must run
 * before getTokenListener is used, since DataAcquirer calls that listener when a token is
 * rejected. clearAll empties the cache for the stored context and shuts down the shared thread
 * pools.
 */
package com.baidu.music;

import android.app.Activity;
import android.content.Context;

import com.baidu.util.StringUtils;
import com.baidu.cache.CacheManager;
import com.baidu.music.flow.FlowController;
import com.baidu.music.log.StatsConfig;
import com.baidu.music.threadpool.CachedPool;
import com.baidu.music.threadpool.HighPriorityPool;
import com.baidu.music.threadpool.LowPriorityPool;
import com.baidu.music.threadpool.MediumPriorityPool;
import com.baidu.music.threadpool.SerialPool;
import com.baidu.music.threadpool.SingleThreadPool;

public class MusicSdk extends Activity {
	
	private static MusicSdk instance;
	private String appKey;
	private String secretKey;
	private String scope;
	private TokenListener tokenListener;
	private Context context;
	/**
	 * Starts at -1, and no code in this class assigns it.
	 */
	private int status = -1;
	
	private MusicSdk(){}
	
	/**
	 * Double-checked creation: the unlocked check skips the lock once the instance exists, and the
	 * second check inside the lock stops two threads from both creating one.
	 */
	public static MusicSdk getInstance(){
		if(instance != null){
			return instance;	
		}else{
			synchronized (MusicSdk.class) {
				
				if(instance == null){
				
					instance = new MusicSdk();
				}
			}

			return instance;
		}
	}
	
	/**
	 * The checks throw before anything is stored, so a failed call leaves earlier values in place;
	 * context is not checked and is passed on as given.
	 */
	public void init(Context context,String appKey,String secretKey,String scope,TokenListener tokenListener){
		
		if(StringUtils.isEmpty(appKey) || StringUtils.isEmpty(secretKey) || StringUtils.isEmpty(scope)){
			
			throw new IllegalArgumentException("the appkey or secretkey or scope is invalid");
		}
		if(tokenListener == null){
			
			throw new NullPointerException ("sdk interface is null");
			
		}
		
		this.context = context;
		this.appKey = appKey;
		this.secretKey = secretKey;
		this.scope = scope;
		this.tokenListener = tokenListener;
		this.initFlowControl(context);
		this.initStats(context);
	}
	
	public TokenListener getTokenListener(){
		
		return this.tokenListener;
	}
	
	public String getAppKey(){
		
		return this.appKey;
	}
	public String getSecretKey(){
		
		return this.secretKey;
	}
	
	public String getScope(){
		
		return this.scope;
	}
	public int getStatus(){
		
		return this.status;
	}
	
	/**
	 * Uses the context saved by init, so init has to have run first.
	 */
	public void clearAll(){
		CacheManager.getInstance(this.context).clear(); //清除缓存
		//线程池关闭
		HighPriorityPool.destroy();
		LowPriorityPool.destroy();
		CachedPool.destroy();
		SingleThreadPool.destroy();
		SerialPool.destroy();
		MediumPriorityPool.destroy();
	}
	
	
	private void initFlowControl(Context context) {
        FlowController flowCtrl = new FlowController(context);
        flowCtrl.startCheck(true);
    }
	
	private void initStats(Context context) {
        StatsConfig statsCfg = StatsConfig.getInstance(context);
        statsCfg.initialize("YOUR_STATS_APP_KEY");
    }

}
