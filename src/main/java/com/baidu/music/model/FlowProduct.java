package com.baidu.music.model;

import org.json.JSONObject;

/**
 * The free-data (flow) product of a phone, from the flow.checkProduct request: user status (1, 2
 * or 3 = enrolled), phone number and sign, start and service time, membership, and the proxies to
 * use. The fields are read from "result" when the reply has it, else from the top level.
 */
public class FlowProduct extends BaseObject {

    private static final long serialVersionUID = 1L;

    public int mUserStatus;
    public String mPhoneNo;
    public String mStartTime;
    public String mServiceTime;
    public String mPhoneSign;
    public int mMemberShip;
    public String mAgentUrl;
    public String mAgentPort;
    public String mAgentWapUrl;
    public String mAgentWapPort;

    @Override
    protected void parse(JSONObject data) {
        // A reply without "result" falls back to the top level, the same rule AdTactics uses.
        JSONObject result = data.optJSONObject("result");
        if (result != null) {
            data = result;
        }
        // -1 marks a missing user_status or membership, apart from the status values 1 to 3.
        mUserStatus = data.optInt("user_status", -1);
        mPhoneNo = data.optString("phone_no");
        mStartTime = data.optString("start_time");
        mServiceTime = data.optString("service_time");
        mPhoneSign = data.optString("phone_sign");
        mMemberShip = data.optInt("membership", -1);
        mAgentUrl = data.optString("agent_url");
        // Ports stay text; a stored port that is not a number makes NetworkUtils.getProxy return
        // null.
        mAgentPort = data.optString("agent_port");
        mAgentWapUrl = data.optString("agent_wap_url");
        mAgentWapPort = data.optString("agent_wap_port");
    }

    @Override
    public String toString() {
        return "FlowProduct [mErrorCode=" + mErrorCode + ", mUserStatus=" + mUserStatus
                + ", mPhoneNo=" + mPhoneNo + ", mMemberShip=" + mMemberShip + "]";
    }
}
