/*
 * Singleton front end for the client-credentials token. requestToken starts an asynchronous fetch
 * with the credentials and scope read from MusicSdk, and getTokenExpiry reports on the stored
 * token.
 */
package com.baidu.music.threadpool;

import android.content.Context;

import com.baidu.music.MusicSdk;
import com.baidu.music.auth.OAuthHelper;
import com.baidu.music.callback.Callbacks.IntCallback;

public class TokenManager {

	private Context mContext;
	private static TokenManager sInstance;
	
	private TokenManager(Context context) {
		mContext = context;
	}

	/**
	 * Only the Context passed on the first call is kept; later arguments are ignored.
	 */
	public static TokenManager getInstance(Context context) {
		if (sInstance != null) {
			return sInstance;
		}

		synchronized (TokenManager.class) {
			if (sInstance == null) {
				sInstance = new TokenManager(context);
			}
		}

		return sInstance;
	}

	public void requestToken(final IntCallback callback) {
		OAuthHelper.fetchClientCredentialsTokenAsync(mContext,
				MusicSdk.getInstance().getAppKey(), MusicSdk.getInstance().getSecretKey(),
				MusicSdk.getInstance().getScope(), callback);
	}
	
	/**
	 * Returns the seconds left before the stored token expires, a negative number once it has
	 * expired, or -1 when none has been saved.
	 */
	public long getTokenExpiry() {
		return OAuthHelper.getRemainingSeconds(mContext, "public_client_credentials_token");
	}
}
