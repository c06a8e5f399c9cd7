/*
 * Scene song model filled through parse(JSONObject) after BaseObject has read the reply's error
 * code.
 */
package com.baidu.music.model;

import org.json.JSONObject;

/**
 * A song of a scene radio: {"song_id", "title", "author"}.
 */
public class SceneSong extends BaseObject {

    private static final long serialVersionUID = 1L;

    public String mId;
    public String mTitle;
    public String mArtist;

    @Override
    protected void parse(JSONObject data) {
        // A missing key leaves "" in that field rather than null.
        mId = data.optString("song_id");
        mTitle = data.optString("title");
        mArtist = data.optString("author");
    }

    @Override
    public long calculateMemSize() {
        // Adds the three field lengths; the inherited error text is not counted.
        long total = 0;
        total += mId == null ? 0 : mId.length();
        total += mTitle == null ? 0 : mTitle.length();
        total += mArtist == null ? 0 : mArtist.length();
        return total;
    }
}
