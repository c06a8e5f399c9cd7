/*
 * Product item model filled through parse(JSONObject) after BaseObject has read the reply's error
 * code.
 */
package com.baidu.music.model;

import org.json.JSONObject;

/**
 * One item of a subscription product ("detail" entry): {"id", "name", "price"}.
 */
public class Product extends BaseObject {

    private static final long serialVersionUID = 1L;

    public String mId;
    public String mName;
    public String mPrice;

    @Override
    protected void parse(JSONObject data) {
        // The price stays text as sent; any missing key gives "".
        mId = data.optString("id");
        mName = data.optString("name");
        mPrice = data.optString("price");
    }

    @Override
    public long calculateMemSize() {
        // Character sum of id, name and price, without the inherited error description.
        long total = 0;
        total += mId == null ? 0 : mId.length();
        total += mName == null ? 0 : mName.length();
        total += mPrice == null ? 0 : mPrice.length();
        return total;
    }
}
