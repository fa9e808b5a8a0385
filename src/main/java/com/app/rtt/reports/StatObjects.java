package com.app.rtt.reports;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The user's stat objects with the result code of loading them (1000 = OK). */
public class StatObjects {

    public static final int RESULT_OK = 1000;
    /** No answer from the server. */
    public static final int RESULT_NO_ANSWER = 0;
    /** An answer that is not the expected JSON. */
    public static final int RESULT_BAD_ANSWER = 2;

    private final int result;
    private final int count;
    private final List<StatObject> list;

    public StatObjects(int result, int count, List<StatObject> list) {
        this.result = result;
        this.count = count;
        this.list = list;
    }

    /**
     * Parses the server's answer {"result": 1000, "objects": [{"id", "type", "code", "name",
     * "image", "lat", "lon"}]}. Another result code keeps that code and no objects.
     */
    public StatObjects(String serverAnswer) {
        int code = RESULT_NO_ANSWER;
        List<StatObject> objects = new ArrayList<>();
        if (serverAnswer != null && !serverAnswer.isEmpty()) {
            try {
                JSONObject answer = new JSONObject(serverAnswer);
                code = answer.getInt("result");
                JSONArray items = code == RESULT_OK ? answer.optJSONArray("objects") : null;
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    StatObject object = new StatObject();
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
                code = RESULT_BAD_ANSWER;
                objects.clear();
            }
        }
        this.result = code;
        this.count = objects.size();
        this.list = objects;
    }

    public int getResult() {
        return result;
    }

    public List<StatObject> getList() {
        return list;
    }
}
