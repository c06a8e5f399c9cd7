package com.baidu.music.model;

import org.json.JSONObject;

/**
 * The ad strategy of this client, from cube/tactics: {"error_code":22000, "result":{"tactics_id":...}};
 * a reply without "result" carries the id at the top level.
 */
public class AdTactics extends BaseObject {

    private static final long serialVersionUID = 1L;

    public String mTacticsId;

    @Override
    protected void parse(JSONObject data) {
        JSONObject result = data.optJSONObject("result");
        // optString gives "" when tactics_id is missing, so mTacticsId is never null after parse.
        mTacticsId = (result != null ? result : data).optString("tactics_id");
    }

    @Override
    public long calculateMemSize() {
        long total = 0;
        total += mTacticsId == null ? 0 : mTacticsId.length();
        return total;
    }
}
