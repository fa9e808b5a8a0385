package com.app.rtt.reports;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.app.rtt.stubserver.TrackingServer;
import com.lib.customtools.WebApi;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

/** Starts the tracking-server replacement and runs ReportActivity on a template, as a person would. */
final class ReportTestSupport {

    static final String DEVICES = "[{\"code\":\"t1code\",\"imei\":\"350000000000001\",\"name\":\"Truck 1\",\"model\":\"GT-1\"},"
            + "{\"code\":\"t2code\",\"imei\":\"350000000000002\",\"name\":\"Van 2\",\"model\":\"GT-2\"}]";

    private ReportTestSupport() {
    }

    /** Starts the server on the data file and points the app's settings at it. */
    static TrackingServer startServer(File dataFile, String login, String password) throws Exception {
        TrackingServer server = new TrackingServer(dataFile);
        int port = server.start(0);
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(WebApi.PREF_SERVER_ADDRESS, "http://127.0.0.1:" + port)
                .putString("pref_lgt_login", login)
                .putString("pref_lgt_passwd", password)
                .putString("pref_devices_list", DEVICES)
                .commit();
        return server;
    }

    static Report report(Report.ReportType type, int format, int saveType, Map<String, Object> fields, String... codes) {
        return new Report(7, "", type, format, saveType, fields, new HashSet<>(Arrays.asList(codes)), false);
    }

    /** Starts ReportActivity for the period and returns what it shows when it is done. */
    static String runActivity(Report report, long begin, long end) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class)
                .putExtra(ReportActivity.EXTRA_REPORT, report)
                .putExtra(ReportActivity.EXTRA_BEGIN, begin)
                .putExtra(ReportActivity.EXTRA_END, end);
        ActivityController<ReportActivity> controller = Robolectric.buildActivity(ReportActivity.class, intent).setup();
        long deadline = System.currentTimeMillis() + 120000;
        String text = "";
        while (text.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            text = shownText(controller.get());
        }
        return text;
    }

    private static String shownText(ReportActivity activity) {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }
}
