/*
 * Chart description model filled through parse(JSONObject) after BaseObject has set the error code
 * from the reply.
 */
package com.baidu.music.model;

import org.json.JSONObject;

/**
 * Description of one chart: {"type", "name", "comment", "pic_s192"}.
 */
public class TopListDescription extends BaseObject {

    private static final long serialVersionUID = 1L;

    public String mType;
    public String mName;
    public String mComment;
    public String mPic;

    @Override
    protected void parse(JSONObject data) {
        mType = data.optString("type");
        mName = data.optString("name");
        mComment = data.optString("comment");
        // The picture comes from the "pic_s192" key; a missing key leaves "".
        mPic = data.optString("pic_s192");
    }

    @Override
    public long calculateMemSize() {
        // Sums the four lengths, e.g. type "1", name "Hot" and empty comment and picture give 4.
        long total = 0;
        total += mType == null ? 0 : mType.length();
        total += mName == null ? 0 : mName.length();
        total += mComment == null ? 0 : mComment.length();
        total += mPic == null ? 0 : mPic.length();
        return total;
    }
}
