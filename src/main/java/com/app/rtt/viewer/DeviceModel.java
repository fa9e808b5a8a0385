/*
 * Turns the server's track answer into DeviceModel objects in two steps. Gson first fills private
 * Point records by field name, then each Point is copied into a DeviceModel, with null strings
 * replaced by "". Plain ports and bigdata sensors are merged into one diffFields map keyed by port
 * name or sensor id, while the sensors also stay, in order, in bigData. The three-argument
 * fromGson then trims that map to the requested names.
 */
package com.app.rtt.viewer;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One track point as the server sends it. */
public class DeviceModel {

    /** A named sensor value with its unit. */
    public static class BigData {
        /**
         * Gson builds BigData through its no-argument constructor, so a key missing from the JSON
         * leaves "" here; an explicit JSON null still sets null.
         */
        private String id = "";
        private String name = "";
        private String value = "";
        private String prefix = "";

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public String getPrefix() {
            return prefix;
        }
    }

    // The point as Gson reads it from the server's answer.
    private static class Point {
        /**
         * Field names must match the JSON keys, since Gson maps them by name. A missing number
         * stays 0, and a missing string, map or list stays null.
         */
        double lat;
        double lon;
        String date;
        String time;
        double speed;
        String gpslbs;
        Map<String, Double> ports;
        List<BigData> bigdata;
    }

    private double latitude;
    private double longitude;
    private String date = "";
    private String time = "";
    private double speed;
    private String gpslbs = "";
    private final HashMap<String, Object> diffFields = new HashMap<>();
    private final List<BigData> bigData = new ArrayList<>();

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public double getSpeed() {
        return speed;
    }

    /** "A" for a GPS fix, anything else for a position from the cell network. */
    public String getGpslbs() {
        return gpslbs;
    }

    /** Port name to its value: a Double for a plain port, a BigData for a sensor. */
    public HashMap<String, Object> getDiffFields() {
        return diffFields;
    }

    public List<BigData> getBigData() {
        return bigData;
    }

    /** Parses the server's track answer, a JSON array of points; null when it cannot be read. */
    public static ArrayList<DeviceModel> fromGson(Context context, String json) {
        List<Point> points;
        try {
            // Malformed JSON, or JSON whose shape doesn't fit a list of points, gives null instead
            // of an exception.
            points = new Gson().fromJson(json, new TypeToken<List<Point>>() {}.getType());
        } catch (JsonParseException | IllegalStateException e) {
            return null;
        }
        // Gson returns null for a null or empty text, which also ends in null.
        if (points == null) {
            return null;
        }
        ArrayList<DeviceModel> models = new ArrayList<>();
        for (Point p : points) {
            DeviceModel model = new DeviceModel();
            model.latitude = p.lat;
            model.longitude = p.lon;
            model.date = p.date == null ? "" : p.date;
            model.time = p.time == null ? "" : p.time;
            model.speed = p.speed;
            model.gpslbs = p.gpslbs == null ? "" : p.gpslbs;
            if (p.ports != null) {
                // Ports go in first, so a sensor whose id equals a port name replaces that port's
                // Double in diffFields.
                model.diffFields.putAll(p.ports);
            }
            if (p.bigdata != null) {
                for (BigData d : p.bigdata) {
                    model.bigData.add(d);
                    model.diffFields.put(d.getId(), d);
                }
            }
            models.add(model);
        }
        return models;
    }

    /** As fromGson(context, json), keeping only the ports named in the comma-separated params. */
    public static ArrayList<DeviceModel> fromGson(Context context, String json, String params) {
        ArrayList<DeviceModel> models = fromGson(context, json);
        if (models != null) {
            // The pattern splits on commas with any spaces around them, so "speed, temp" keeps
            // "speed" and "temp"; names must match exactly.
            List<String> keep = Arrays.asList(params.split("\\s*,\\s*"));
            for (DeviceModel model : models) {
                // Only diffFields is trimmed, so bigData still holds every sensor of the point.
                model.diffFields.keySet().retainAll(keep);
            }
        }
        return models;
    }
}
