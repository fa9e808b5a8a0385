/*
 * Reads its run settings from system properties and starts the local tracking server through
 * ReportTestSupport with the given login and password. It can point the app's output folder at a
 * chosen directory, then builds a Report and runs ReportActivity over the begin–end period. It
 * prints the text the activity ends up showing, and the finally block stops the server even when
 * parsing or the activity throws.
 */
package com.app.rtt.reports;

import com.app.rtt.stubserver.TrackingServer;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The README's start command: runs ReportActivity under Robolectric against the tracking-server
 * replacement and prints what the activity shows. Run only by name (-Dtest=ReportStart); every
 * setting is a -D property, see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportStart {

    @Test
    public void start() throws Exception {
        Map<String, Object> fields = new HashMap<>();
        // Pairs are split on ";" and then on the first "=" only, so a value may contain "=". Pairs
        // with no "=" or an empty key are dropped, and a later duplicate key overwrites an earlier
        // one. For example, "a=true;b=x=y;=z" gives a → Boolean.TRUE and b → "x=y".
        for (String pair : System.getProperty("fields", "").split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                fields.put(pair.substring(0, eq), value.equals("true") || value.equals("false") ? Boolean.valueOf(value) : value);
            }
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        TrackingServer server = ReportTestSupport.startServer(new File(System.getProperty("data", "stubs/sample-data.json")),
                System.getProperty("login", "demo"), System.getProperty("password", "demo123"));
        String folder = System.getProperty("folder", "");
        // An empty "folder" leaves pref_app_folder as it was; otherwise the directory is created
        // and its absolute path is committed synchronously, before the activity starts.
        if (!folder.isEmpty()) {
            new File(folder).mkdirs();
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("pref_app_folder", new File(folder).getAbsolutePath()).commit();
        }
        try {
            // valueOf throws unless "type" exactly matches a ReportType constant name. "format"
            // and "save" must be integer text or parseInt throws.
            Report report = ReportTestSupport.report(Report.ReportType.valueOf(System.getProperty("type", "MOVEMENT")),
                    Integer.parseInt(System.getProperty("format", "1")), Integer.parseInt(System.getProperty("save", "0")),
                    fields, System.getProperty("trackers", "t1code,t2code").split(","));
            // Begin and end are parsed in the JVM's default time zone into epoch milliseconds;
            // text not in the pattern throws ParseException.
            System.out.println(ReportTestSupport.runActivity(report,
                    format.parse(System.getProperty("begin", "2026-01-15 00:00:00")).getTime(),
                    format.parse(System.getProperty("end", "2026-01-15 23:59:59")).getTime()));
        } finally {
            server.stop();
        }
    }
}
