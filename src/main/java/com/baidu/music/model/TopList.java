/*
 * Chart model filled through parse(JSONObject) once BaseObject has read the reply's error code.
 */
package com.baidu.music.model;

import org.json.JSONObject;

/**
 * One chart of the chart list: {"type", "name", "comment"}.
 */
public class TopList extends BaseObject {

    private static final long serialVersionUID = 1L;

    public String mType;
    public String mName;
    public String mComment;

    @Override
    protected void parse(JSONObject data) {
        // The chart type stays text as sent; any missing key gives "".
        mType = data.optString("type");
        mName = data.optString("name");
        mComment = data.optString("comment");
    }

    @Override
    public long calculateMemSize() {
        // Character total of type, name and comment, without the error description.
        long total = 0;
        total += mType == null ? 0 : mType.length();
        total += mName == null ? 0 : mName.length();
        total += mComment == null ? 0 : mComment.length();
        return total;
    }
}
