package com.torvenia.o2player.providers;

import android.content.Context;

import com.baidu.music.MusicSdk;
import com.baidu.music.TokenListener;
import com.baidu.music.onlinedata.OnlineDataManager;
import com.baidu.music.onlinedata.SceneManager;
import com.baidu.music.threadpool.TokenManager;

/**
 * The app's door to the online music SDK: starts it with the app's credentials
 * and fetches a client token when none is valid, loads the scene (themed radio) list for a
 * speaker box, searches scenes and songs, and shuts the SDK down. Replies come back on the main
 * thread through the SDK's callbacks.
 */
public class BaiduMusicProvider {

    private static final String APP_KEY = "YOUR_MUSIC_SDK_APP_KEY";
    private static final String SECRET_KEY = "YOUR_MUSIC_SDK_SECRET_KEY";
    private static final String SCOPE = "YOUR_MUSIC_SDK_SCOPE";

    /**
     * Created lazily under the class lock in getInstance. init sets appContext before
     * tokenRefresher is handed to the SDK.
     */
    private static BaiduMusicProvider instance;

    private Context appContext;

    /**
     * Used when the context given to init does not listen for token failures itself: it asks for a
     * new client token.
     */
    private final TokenListener tokenRefresher = new TokenListener() {
        @Override
        public void onOrdinaryTokenInvalid() {
            // appContext is already set here, because init assigns it before passing this listener
            // to the SDK.
            TokenManager.getInstance(appContext).requestToken(null);
        }

        @Override
        public void onAccountTokenInvalid() {
            TokenManager.getInstance(appContext).requestToken(null);
        }
    };

    public static synchronized BaiduMusicProvider getInstance() {
        if (instance == null) {
            instance = new BaiduMusicProvider();
        }
        return instance;
    }

    /**
     * Starts the SDK; the context is told of token failures when it is a TokenListener (the
     * application is). A client token is requested in the background when none is stored or it
     * has expired.
     */
    public void init(Context context) {
        // Only the application context is kept, since this singleton outlives any activity; the
        // given context is kept only when it has none.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        TokenListener listener = context instanceof TokenListener ? (TokenListener) context : tokenRefresher;
        MusicSdk.getInstance().init(appContext, APP_KEY, SECRET_KEY, SCOPE, listener);
        TokenManager tokens = TokenManager.getInstance(appContext);
        // Zero or less means no stored token or an expired one; a valid token is left alone.
        if (tokens.getTokenExpiry() <= 0) {
            tokens.requestToken(null);
        }
    }

    /**
     * Clears the SDK's reply cache and stops its thread pools; does nothing before init.
     */
    public void release(Context context) {
        if (appContext != null) {
            MusicSdk.getInstance().clearAll();
        }
    }

    /**
     * Loads the scene list for a speaker box; the callback gets the list, or null when nothing
     * came back.
     */
    public void fetchBoxScenes(Context context, SceneManager.SceneListCallback callback) {
        sceneManager(context).fetchSceneListAsync(callback, SceneManager.DeviceType.box);
    }

    /**
     * Searches scenes and songs for term; the callback gets the result, or null when nothing
     * matched.
     */
    public void fetchScenes(Context context, String term, SceneManager.SearchCallback callback) {
        // Only the search term is given; the other three criteria go as null.
        sceneManager(context).searchScenesAsync(null, null, null, term, callback);
    }

    private SceneManager sceneManager(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return OnlineDataManager.getInstance(app).getSceneManager(app);
    }
}
