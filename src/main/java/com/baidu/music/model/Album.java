/*
 * Album model: BaseObject.parse(String) reads the error code first, then calls parse(JSONObject)
 * here, even when the reply's code is not OK.
 */
package com.baidu.music.model;

import org.json.JSONObject;

/**
 * An album of a search reply: {"album_id", "title", "author", "pic_small"}.
 */
public class Album extends BaseObject {

    private static final long serialVersionUID = 1L;

    public String mAlbumId;
    public String mTitle;
    public String mArtist;
    public String mPicSmall;

    @Override
    protected void parse(JSONObject data) {
        // optString gives "" for a missing key, so after a parse no field is null; the null checks
        // below cover an object never parsed.
        mAlbumId = data.optString("album_id");
        mTitle = data.optString("title");
        mArtist = data.optString("author");
        mPicSmall = data.optString("pic_small");
    }

    @Override
    public long calculateMemSize() {
        // Sums the four fields' lengths; id "12" and title "Abc" with empty author and picture
        // give 5, and the inherited error text is not counted.
        long total = 0;
        total += mAlbumId == null ? 0 : mAlbumId.length();
        total += mTitle == null ? 0 : mTitle.length();
        total += mArtist == null ? 0 : mArtist.length();
        total += mPicSmall == null ? 0 : mPicSmall.length();
        return total;
    }
}
