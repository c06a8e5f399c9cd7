/*
 * Artist model whose fields BaseObject.parse(String) fills through parse(JSONObject) after reading
 * the reply's error code.
 */
package com.baidu.music.model;

import org.json.JSONObject;

/**
 * An artist of a search reply: {"artist_id", "name", "avatar_small"}.
 */
public class Artist extends BaseObject {

    private static final long serialVersionUID = 1L;

    public String mArtistId;
    public String mName;
    public String mAvatar;

    @Override
    protected void parse(JSONObject data) {
        // A missing key leaves "" rather than null in that field.
        mArtistId = data.optString("artist_id");
        mName = data.optString("name");
        mAvatar = data.optString("avatar_small");
    }

    @Override
    public long calculateMemSize() {
        // Character total of the three fields, e.g. id "7" and name "Li" with no avatar give 3.
        long total = 0;
        total += mArtistId == null ? 0 : mArtistId.length();
        total += mName == null ? 0 : mName.length();
        total += mAvatar == null ? 0 : mAvatar.length();
        return total;
    }
}
