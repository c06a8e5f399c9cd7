/*
 * Lyric link model filled through parse(JSONObject) once BaseObject has read the reply's error
 * code.
 */
package com.baidu.music.model;

import org.json.JSONObject;

/**
 * A lyric file of a song: {"title", "author", "lrclink"}.
 */
public class LyricLink extends BaseObject {

    private static final long serialVersionUID = 1L;

    public String mTitle;
    public String mArtist;
    public String mLrcLink;

    @Override
    protected void parse(JSONObject data) {
        // optString turns a missing key into "", so the link may be empty and is not checked here.
        mTitle = data.optString("title");
        mArtist = data.optString("author");
        mLrcLink = data.optString("lrclink");
    }

    @Override
    public long calculateMemSize() {
        // Adds the three field lengths; the inherited error text is not part of the total.
        long total = 0;
        total += mTitle == null ? 0 : mTitle.length();
        total += mArtist == null ? 0 : mArtist.length();
        total += mLrcLink == null ? 0 : mLrcLink.length();
        return total;
    }
}
