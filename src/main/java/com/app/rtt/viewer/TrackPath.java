/*
 * Fetches one tracker's raw track by posting the stored login fields, merged with the caller's
 * period fields and the tracker's code, to the server's tracks endpoint.
 */
package com.app.rtt.viewer;

import android.content.Context;

import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import java.util.Map;

public class TrackPath {

    /** What is known of one loaded track beside its points. */
    public static class TrackInfo {
    }

    /**
     * Asks the server for the track of the tracker with this hide code. params holds the period
     * ("from", "to") as ReportViewModel.TrackData gives it. Returns the raw answer, null on failure.
     */
    public static String loadTracks(Context context, String code, Map<String, String> params) {
        Map<String, String> form = WebApi.loginForm(context);
        form.putAll(params);
        // Put last, so a "code" key inside params is replaced by the argument.
        form.put("code", code);
        return HttpTools.get_https_post_response(context, WebApi.getTracksPhpPath(context), form);
    }
}
