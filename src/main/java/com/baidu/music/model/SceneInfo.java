/*
 * Scene model whose fields are private and read through the getters; BaseObject.parse(String) sets
 * the error code before parse(JSONObject) fills them.
 */
package com.baidu.music.model;

import org.json.JSONObject;

/**
 * One scene (a themed radio) of a scene list: {"scene_id":..., "scene_name":..., "icon":...}.
 */
public class SceneInfo extends BaseObject {

    private static final long serialVersionUID = 1L;

    private String mId;
    private String mName;
    private String mIcon;

    public String getmId() {
        return mId;
    }

    public String getmName() {
        return mName;
    }

    /**
     * URL of the scene's picture.
     */
    public String getmIcon() {
        return mIcon;
    }

    @Override
    protected void parse(JSONObject data) {
        // optString yields "" for a missing key, so the getters return null only before any parse.
        mId = data.optString("scene_id");
        mName = data.optString("scene_name");
        mIcon = data.optString("icon");
    }

    @Override
    public long calculateMemSize() {
        // One expression summing the three lengths; id "3", name "Rock" and no icon give 5.
        return (mId == null ? 0 : mId.length()) + (mName == null ? 0 : mName.length())
                + (mIcon == null ? 0 : mIcon.length());
    }

    @Override
    public String toString() {
        // Unlike BaseObject.toString, this prints the scene fields and leaves out the error code
        // and message.
        return "SceneInfo [mId=" + mId + ", mName=" + mName + ", mIcon=" + mIcon + "]";
    }
}
