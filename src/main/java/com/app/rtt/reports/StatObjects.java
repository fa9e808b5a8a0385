/*
 * Holds a list of StatObject, either passed in as a list or built from the server's JSON answer.
 * The parsing constructor reads the result code first and only walks the "objects" array when that
 * code equals RESULT_OK. Any JSON error drops everything parsed so far, so callers get every
 * object or none.
 */
package com.app.rtt.reports;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The user's stat objects: the local table's, or those of a server answer with result 1000. */
public class StatObjects {

    public static final int RESULT_OK = 1000;

    private final List<StatObject> list;

    public StatObjects(int result, int count, List<StatObject> list) {
        // The given list itself is kept, so later changes to it show through getList.
        this.list = list;
    }

    /**
     * Parses the server's answer {"result": 1000, "objects": [{"id", "type", "code", "name",
     * "image", "lat", "lon"}]}. Another result code, or an answer that is empty or not that JSON,
     * gives no objects.
     */
    public StatObjects(String serverAnswer) {
        List<StatObject> objects = new ArrayList<>();
        if (serverAnswer != null && !serverAnswer.isEmpty()) {
            try {
                JSONObject answer = new JSONObject(serverAnswer);
                // A missing "result" makes getInt throw into the catch, while a missing or
                // non-array "objects" gives null and the loop adds nothing.
                JSONArray items = answer.getInt("result") == RESULT_OK ? answer.optJSONArray("objects") : null;
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    StatObject object = new StatObject();
                    // Id, lat and lon are required, since getInt and getDouble throw on a missing
                    // or non-numeric value; type, code, name and image fall back to 0 or ""
                    // through the opt calls.
                    object.setId(item.getInt("id"));
                    object.setType(item.optInt("type"));
                    object.setCode(item.optString("code"));
                    object.setName(item.optString("name"));
                    object.setImage(item.optString("image"));
                    object.setLat(item.getDouble("lat"));
                    object.setLon(item.getDouble("lon"));
                    objects.add(object);
                }
            } catch (JSONException e) {
                // Clearing also drops the objects added before the failing item, so one bad item
                // empties the whole result.
                objects.clear();
            }
        }
        this.list = objects;
    }

    public List<StatObject> getList() {
        return list;
    }
}
