/*
 * Holds one lazily created configuration object that sets up the statistics SDK for a given
 * session id. The instance is published through a volatile field with double-checked locking, and
 * the first Context passed in is kept. initialize has to run before the SDK is used under that
 * session. It passes the session id to every SDK setting, along with the stored client-credentials
 * access token as the app channel and a version name built from a fixed prefix.
 */
package com.baidu.music.log;

import android.content.Context;

import com.baidu.mtjstatsdk.StatSDKService;
import com.baidu.music.auth.OAuthHelper;

public class StatsConfig {

	public static volatile StatsConfig instance;
	public Context context;
	public String tag = StatsConfig.class.getSimpleName();

	public long startTime = -1;

	private String sessionId;
	private String versionPrefix = "acme-music_v";
	private String linkLess2Key = "select_link_less_than_2";
	private String linkLess3Key = "select_link_less_than_3";
	private String linkLess4Key = "select_link_less_than_4";
	private String linkLess5Key = "select_link_less_than_5";
	private String linkMore5Key = "select_link_more_than_5";
	private String linkCountKey = "select_link_count";
	private String linkErrorKey = "select_link_error";
	private String connectLess5Key = "connect_less_than_5";
	private String connectLess6Key = "connect_less_than_6";
	private String connectLess7Key = "connect_less_than_7";
	private String connectLess8Key = "connect_less_than_8";
	private String connectMore8Key = "connect_more_than_8";

	private StatsConfig(Context context) {
		this.context = context;
	}

	/**
	 * The lock is taken only while no instance exists; once one is published, the volatile read
	 * returns it without locking.
	 */
	public static StatsConfig getInstance(Context context) {
		if (instance != null) {
			return instance;
		}
		synchronized (StatsConfig.class) {
			if (instance == null) {
				instance = new StatsConfig(context);
			}
		}
		return instance;
	}

	/**
	 * Each SDK call is scoped by sessionId, so settings made for one session id do not carry over
	 * to another. The channel value is read from the stored token on every call, so a call made
	 * before any token is stored depends on what getStoredToken returns.
	 */
	public void initialize(String sessionId) {
		this.sessionId = sessionId;
		StatSDKService.setSendLogStrategy(context, 1, this.sessionId);

		StatSDKService.setOn(context, this.sessionId);
		StatSDKService.setAppChannel(
				context,
				OAuthHelper.getStoredToken(context,
						"public_client_credentials_token").getAccessToken(), true,
				this.sessionId);
		StatSDKService.setDebugOn(true, this.sessionId);
		StatSDKService.setAppVersionName(versionPrefix + "3.2.1", this.sessionId);
		StatSDKService.setSessionTimeOut(0, this.sessionId);
	}

}
