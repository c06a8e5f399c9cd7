/*
 * Process-wide mutable static values shared by any reader: a last-error message, an auth token, a
 * fixed list of five category labels, and the current sort mode, page index and maximum count.
 */
package com.torvenia.o2player.model;

public class Constants {
    public static String lastError;
    public static String userInfoUrl = "https://api.soundcloud.com//me?oauth_token="; // Soundcloud web API for getting user
    public static String oauthToken;
    
    public static String[] categoryNames = {
    	"favorites",
    	"playlists",
    	"tracks",
    	"recommend tracks",
    	"recommend playlists",
    };
    
    public static int sortMode;
    public static int pageIndex;
    public static int maxCount;
}
