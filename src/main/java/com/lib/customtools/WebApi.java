/*
 * Builds the server's endpoint addresses and the login fields from shared preferences.
 * getMonitoringPlatform also records the current server address in a static field, and
 * equalMainDomain compares against that record. A platform check therefore sees the server address
 * as it was at the last getMonitoringPlatform call; before any such call the record is empty and
 * every comparison is false.
 */
package com.lib.customtools;

import android.content.Context;

import androidx.preference.PreferenceManager;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Addresses of the tracking server. The server's address is the preference
 * {@link #PREF_SERVER_ADDRESS} (for example "http://127.0.0.1:8080"); a custom monitoring
 * platform is the preference {@link #PREF_MONITORING_PLATFORM}.
 */
public class WebApi {

    public static final String PREF_SERVER_ADDRESS = "pref_server_address";
    public static final String PREF_MONITORING_PLATFORM = "pref_monitoring_platform";

    // The server address last read by getMonitoringPlatform, against which equalMainDomain
    // compares a platform.
    private static String mainDomain = "";

    /** The server's address without a trailing "/", or "" when none is set. */
    public static String getHttpsDomainPath(Context context) {
        String address = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SERVER_ADDRESS, "");
        // One trailing slash is removed so that the endpoint paths appended below do not produce
        // "//"; with no address set, each endpoint is a bare path such as "/api/tracks.php".
        return address.endsWith("/") ? address.substring(0, address.length() - 1) : address;
    }

    public static String getMonitoringPlatform(Context context, String defaultValue) {
        mainDomain = getHttpsDomainPath(context);
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_MONITORING_PLATFORM, defaultValue);
    }

    /** The monitoring platform as an http address. */
    public static String getHttpMonitoringPlatform(Context context) {
        String platform = getMonitoringPlatform(context, "");
        if (platform.endsWith("/")) {
            platform = platform.substring(0, platform.length() - 1);
        }
        return platform.startsWith("http://") || platform.startsWith("https://") ? platform : "http://" + platform;
    }

    /** True when the platform names the same host as the server's address. */
    public static boolean equalMainDomain(String platform) {
        String host = hostOf(platform);
        // The empty check keeps two unparsable addresses, which both give "", from counting as
        // equal.
        return !host.isEmpty() && host.equalsIgnoreCase(hostOf(mainDomain));
    }

    private static String hostOf(String address) {
        String withScheme = address.contains("://") ? address : "http://" + address;
        try {
            String host = new URI(withScheme.trim()).getHost();
            return host == null ? "" : host;
        } catch (Exception e) {
            return "";
        }
    }

    /** The login fields that every request to the server carries. */
    public static Map<String, String> loginForm(Context context) {
        // Each call returns a new map, so callers such as TrackPath.loadTracks can add their own
        // fields. The password is read with "" when unset and is sent only as its MD5 hex.
        Map<String, String> form = new HashMap<>();
        form.put("username", PreferenceManager.getDefaultSharedPreferences(context).getString("pref_lgt_login", ""));
        form.put("passmd", CustomTools.getMD5String(PreferenceManager.getDefaultSharedPreferences(context).getString("pref_lgt_passwd", "")));
        return form;
    }

    public static String getTracksPhpPath(Context context) {
        return getHttpsDomainPath(context) + "/api/tracks.php";
    }

    public static String getAlarmPhpPath(Context context) {
        return getHttpsDomainPath(context) + "/api/alarm.php";
    }

    public static String getEventsPhpPath(Context context) {
        return getHttpsDomainPath(context) + "/api/events.php";
    }

    public static String getStatObjectsPhpPath(Context context) {
        return getHttpsDomainPath(context) + "/api/statobjects.php";
    }
}
