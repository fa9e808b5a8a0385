/*
 * Static helpers for the viewer that keep no state of their own: parsing the saved device list,
 * turning a track point's date and time into milliseconds, formatting a duration, naming an event
 * code, and posting an event request to the server. The only shared data is the event name table
 * and the date pattern.
 */
package com.app.rtt.viewer;

import android.content.Context;

import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Commons {

    /** Date and time texts of track points and events: "2026-01-31" and "13:05:00". */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Index 0 is the generic name, also used for codes outside the table; codes 1 to 8 have their
     * own entries.
     */
    private static final String[] EVENT_NAMES = {
            "Event", "Alarm button", "Zone entry", "Zone exit", "Power off", "Low battery", "Overspeed", "Engine on", "Engine off"
    };

    /** A tracker of the user's device list. */
    public static class DeviceInfo {
        private final String hideCode;
        private final String imei;
        private final String name;
        private final String model;

        public DeviceInfo(String hideCode, String imei, String name, String model) {
            this.hideCode = hideCode;
            this.imei = imei;
            this.name = name;
            this.model = model;
        }

        public String GetHideCode() {
            return hideCode;
        }

        public String getImei() {
            return imei;
        }

        public String GetDeviceName() {
            return name;
        }

        public String GetModel() {
            return model;
        }
    }

    /**
     * Parses the saved device list, a JSON array of {"code", "imei", "name", "model"}. With
     * onlyWithCode set, devices without a hide code are left out.
     */
    public static List<DeviceInfo> ParseDevices(Context context, String json, boolean onlyWithCode) throws JSONException {
        List<DeviceInfo> devices = new ArrayList<>();
        // Malformed JSON, or an element that is not an object, throws JSONException to the caller
        // instead of giving a partial list.
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // optString gives "" for a missing key, so a device without "code" has an empty hide
            // code and is dropped when onlyWithCode is set.
            DeviceInfo device = new DeviceInfo(item.optString("code"), item.optString("imei"),
                    item.optString("name"), item.optString("model"));
            if (!onlyWithCode || !device.GetHideCode().isEmpty()) {
                devices.add(device);
            }
        }
        return devices;
    }

    /** Milliseconds of a date and time in DATE_TIME_FORMAT, or -1 when they cannot be read. */
    public static long dateTimeToLong(String date, String time) {
        if (date == null || time == null) {
            return -1;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.US);
            // Date and time are joined with one space to match the pattern, and non-lenient
            // parsing turns out-of-range fields such as month 13 or 25:00 into -1 instead of
            // rolling them over.
            format.setLenient(false);
            return format.parse(date + " " + time).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    /** A duration as "1 d 2 h 5 min 7 s", leaving out leading zero parts. */
    public static String getDurationBreakdown(Context context, long millis) {
        // A negative duration counts as zero. For 93,727,000 ms there are 93,727 s, so 1 d, 7,327
        // s left gives 2 h, 127 s gives 2 min, and the result is "1 d 2 h 2 min 7 s".
        long seconds = Math.max(millis, 0) / 1000;
        long days = seconds / 86400;
        long hours = seconds % 86400 / 3600;
        long minutes = seconds % 3600 / 60;
        StringBuilder text = new StringBuilder();
        if (days != 0) text.append(days).append(" d ");
        // Once a larger part is shown, the smaller ones follow even when zero, so 3,600,000 ms
        // gives "1 h 0 min 0 s". Seconds always appear, so 0 ms gives "0 s".
        if (days != 0 || hours != 0) text.append(hours).append(" h ");
        if (days != 0 || hours != 0 || minutes != 0) text.append(minutes).append(" min ");
        return text.append(seconds % 60).append(" s").toString();
    }

    public static String parseTrackerEventCode(Context context, int code) {
        // Codes 1 to 8 give their name. 0, negative codes and codes from 9 up give "Event"
        // followed by the number, so 12 gives "Event 12".
        return code > 0 && code < EVENT_NAMES.length ? EVENT_NAMES[code] : EVENT_NAMES[0] + " " + code;
    }

    /**
     * Asks the server for the events of the trackers given by IMEI (imeiList) or hide code
     * (codeList), both comma-separated, between dateFirst and dateLast. eventId 0 asks for every
     * event. Returns the raw answer, null on failure.
     */
    public static String getTrackerEvents(Context context, String imeiList, int eventId, String codeList,
                                          String lang, String dateFirst, String dateLast) {
        // The request starts from the login form and gets the filter fields added to it. Both
        // lists go out in every request, even when one of them is empty.
        Map<String, String> form = WebApi.loginForm(context);
        form.put("imei", imeiList);
        form.put("code", codeList);
        form.put("event", String.valueOf(eventId));
        form.put("lang", lang);
        form.put("from", dateFirst);
        form.put("to", dateLast);
        return HttpTools.get_https_post_response(context, WebApi.getEventsPhpPath(context), form);
    }
}
