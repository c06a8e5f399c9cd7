/*
 * Turns a JSONArray into a list of models, parsing each element into the template entity or into a
 * clone of it.
 */
package com.baidu.music.data;

import com.baidu.music.model.BaseObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListParser<T extends BaseObject> {

    public List<T> parseList(JSONArray jsonArray, T entity) {
        List<T> resultList = null;
        JSONObject jsonObj = null;

        // Returns null, not an empty list, for a null or empty array.
        if (jsonArray == null || jsonArray.length() == 0)
            return resultList;

        resultList = new ArrayList<T>();
        int length = jsonArray.length();
        // 第一项直接使用传入的对象，之后每项都由传入的对象克隆得到
        T item = entity;
        for (int i = 0; i < length; i++) {
            jsonObj = jsonArray.optJSONObject(i);
            if (jsonObj != null) {
                item.parse(jsonObj.toString());
            }

            if (item != null) {
                resultList.add(item);
            }
            // Clones entity, which after the first pass holds the first element's values, so each
            // later item starts as a copy of that parsed state before its own parse.
            item = (T) entity.clone();
        }

        return resultList;
    }


}
