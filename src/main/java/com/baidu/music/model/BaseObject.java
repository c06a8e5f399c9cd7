package com.baidu.music.model;

import com.baidu.music.net.HttpHelper;
import com.baidu.util.StringUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every reply model of the music SDK. A reply is JSON such as
 * {"error_code":22000, "error_msg":"...", "result":...}: parse(String) takes the error code (a
 * reply without one counts as OK) and message, maps the server code onto the SDK's codes with
 * HttpHelper.normalizeErrorCode (22000 becomes 50000, which means OK), then lets the subclass read
 * its own fields in parse(JSONObject). Transport failures are set with setErrorCode before parsing.
 */
public class BaseObject implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /** The SDK's code for a successful reply. */
    public static final int OK = 50000;

    public int mErrorCode;

    public String mErrorDescription;

    /** The reply text last parsed, kept so the reply can be cached. */
    private String mJson;

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    /**
     * True when the reply was parsed and carries the OK code.
     */
    public boolean isAvailable() {
        return mErrorCode == OK;
    }

    /**
     * Clears the error state and the kept reply text before the object is loaded again.
     */
    public void resetState() {
        // 0 is not OK, so isAvailable stays false until a reply parses.
        mErrorCode = 0;
        mErrorDescription = null;
        mJson = null;
    }

    public String getJson() {
        return mJson;
    }

    /**
     * Empty text leaves the object as it is (a transport error code set before stays); text that
     * is not a JSON object sets -907.
     */
    public void parse(String json) {
        if (StringUtils.isEmpty(json)) {
            return;
        }
        JSONObject data;
        try {
            data = new JSONObject(json);
        } catch (JSONException e) {
            // The earlier mJson and description are kept here; resetState is what clears them
            // first.
            mErrorCode = -907;
            return;
        }
        // mJson is set only for text that parses as a JSON object, so only such replies can be
        // cached through getJson.
        mJson = json;
        // A reply without error_code counts as OK; a server 22000 becomes OK only after
        // normalizeErrorCode below.
        mErrorCode = data.optInt("error_code", OK);
        // error_msg wins, error_message is the fallback; with neither, the description is null
        // rather than "".
        mErrorDescription = data.optString("error_msg", data.optString("error_message", null));
        HttpHelper.normalizeErrorCode(this);
        // Subclass fields are read even for an error reply, so they then hold defaults such as "".
        parse(data);
    }

    /**
     * Reads the subclass's fields from the reply; a bare reply has none.
     */
    protected void parse(JSONObject data) {
    }

    /**
     * Rough size of the object's text content, in characters.
     */
    public long calculateMemSize() {
        return mErrorDescription == null ? 0 : mErrorDescription.length();
    }

    /**
     * A field-by-field copy, used as a fresh object of the same type for the next list entry.
     */
    @Override
    public BaseObject clone() {
        try {
            // Shallow copy: Strings are shared, which immutability allows; any mutable field a
            // subclass adds would be shared as well.
            return (BaseObject) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [mErrorCode=" + mErrorCode
                + ", mErrorDescription=" + mErrorDescription + "]";
    }
}
