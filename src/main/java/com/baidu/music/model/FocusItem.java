package com.baidu.music.model;

import com.baidu.util.StringUtils;

import org.json.JSONObject;

/**
 * One banner of the focus (promotion) list: {"randpic", "code", "type"}.
 */
public class FocusItem extends BaseObject {

    private static final long serialVersionUID = 1L;

    public String mPicUrl;
    public String mCode;
    public String mType;

    @Override
    protected void parse(JSONObject data) {
        mPicUrl = data.optString("randpic");
        mCode = data.optString("code");
        mType = data.optString("type");
    }

    /**
     * An item is shown only when it has a picture and a target code.
     */
    public boolean validate() {
        // mType is not checked; an item with a picture and a code but no type still validates.
        return !StringUtils.isEmpty(mPicUrl) && !StringUtils.isEmpty(mCode);
    }

    @Override
    public long calculateMemSize() {
        long total = 0;
        total += mPicUrl == null ? 0 : mPicUrl.length();
        total += mCode == null ? 0 : mCode.length();
        total += mType == null ? 0 : mType.length();
        return total;
    }
}
