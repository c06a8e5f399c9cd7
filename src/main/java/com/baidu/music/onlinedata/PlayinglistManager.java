/*
 * Base class holding state shared by list managers: a context, several flags, a retry count, list
 * handler instances and an optional ErrorListener. The only behaviour here is notifyError, which
 * logs a code and forwards it to the listener when one is set.
 */
package com.baidu.music.onlinedata;

import android.content.Context;

import com.baidu.music.request.handler.AdListHandler;
import com.baidu.music.request.handler.LocalListHandler;
import com.baidu.music.request.handler.OnlineListHandler;
import com.baidu.music.request.handler.SceneHandler;
import com.baidu.music.request.handler.SongListHandler;
import com.baidu.music.util.Logger;

public class PlayinglistManager {
    protected static interface ListCallback {}
    
    protected static enum MusicListType {
        play,load
    }
    
    /**
     * 当网络加载数据出错时，此接口会被调用
     */
    public interface ErrorListener {
        /**
         * 接口被调用时会带错误码
         */
    	void onError(int code);
    }
    
    public static int STATE_IDLE = 1;
    public static int STATE_LOADING = 2;
    public static int STATE_LOADED = 3;
    public static int STATE_ERROR = 4;
    
	private String tag = PlayinglistManager.class.getSimpleName();
	
	protected Context context;
	
	protected boolean enabled = true;
	
	protected boolean loading = false;
	
	protected boolean cancelled = false;
	
	protected MusicListType listType = MusicListType.load;
	
    OnlineListHandler onlineListHandler = new OnlineListHandler() {
    };
    
    LocalListHandler localListHandler = new LocalListHandler() {
    };
    
    AdListHandler adListHandler = new AdListHandler() {
    };
    
    SongListHandler songListHandler = new SongListHandler() {
    };
    
    SceneHandler sceneHandler = new SceneHandler() {
    };
	
	protected int retryCount = 1;
    
    public PlayinglistManager(Context context) {
        this.context = context;
        
    }
    
	/**
     * 当错误发生时调用此方法
     */
    protected void notifyError(int code) {
        // Always logs first; the listener call is skipped when listener is null, so subclasses can
        // call this without checking.
        Logger.log(tag, "notifyError...code = " + code);
        if (listener != null) {
            listener.onError(code);
        }
    }
    
    /**
     * Package-private and never assigned in this class, so it stays null until code in the same
     * package or a subclass sets it.
     */
    ErrorListener listener;
}
