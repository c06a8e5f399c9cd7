/*
 * Parses the common fields of a JSON command reply into protected fields that subclasses read
 * after calling super.onResponse. type and code are required, while sessionId and data are
 * optional.
 */
package com.torvenia.o2player.woker.channel;

import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * o2Play 命令基本回调，解析返回的基本字段
 */
public class O2BaseCallBack implements ResultCallBack<JSONObject> {
    protected int code;
    protected String data;
    protected String responseType;
    protected String sessionId;

    @Override
    public void onResponse(JSONObject rsp) throws JSONException {
        Assertions.assertNotNull(rsp);

        if (rsp == null) {
            onException(new JSONException("rsp has no data"));
        } else {
            Logger.debug("O2BaseCallBack", "RSP: " + rsp.toString());
            // 处理基本信息
            responseType = rsp.getString("type");
            code = rsp.getInt("code");

            // An absent optional key leaves its field unchanged instead of clearing it.
            if (rsp.has("sessionId")) {
                sessionId = rsp.getString("sessionId");
            }
            if (rsp.has("data")) {
                data = rsp.getString("data");
            }
            Assertions.assertNotBlank(responseType);
        }
    }

    @Override
    public void onException(Exception e) {
        Logger.error("O2BaseCallBack", "onExcepiton: " + e.getLocalizedMessage());
    }
}
