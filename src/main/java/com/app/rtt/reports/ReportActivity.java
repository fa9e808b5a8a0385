/*
 * Runs one report generation end to end on its own screen. onCreate sets up the database manager
 * and a default app folder, reads the template and period from the Intent, and keeps the trackers
 * whose hide codes the template lists. The work then moves to a new thread, where run loads
 * tracks, builds the rows for the template's type and writes the file through ReportMethods.
 * Written files are found by noting the highest record id in the report files table before the run
 * and listing the records above it afterwards. The resulting text goes back to the TextView on the
 * UI thread.
 */
package com.app.rtt.reports;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.app.sqlwrapper.SQL_DataBaseHelper;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.lib.logger.Logger;

import org.json.JSONException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The start: runs the report template of its Intent ({@link #EXTRA_REPORT}) for the period
 * {@link #EXTRA_BEGIN} to {@link #EXTRA_END} (ms) on a background thread, then shows the files
 * that the run recorded, or the failure result.
 */
public class ReportActivity extends Activity {

    /**
     * Keys of the Intent extras: the Serializable Report, and the period bounds as epoch
     * milliseconds. A missing bound reads as 0.
     */
    public static final String EXTRA_REPORT = "report";
    public static final String EXTRA_BEGIN = "begin";
    public static final String EXTRA_END = "end";

    private static final String TAG = "ReportActivity";

    /**
     * The screen's only view; it receives the summary text once run finishes.
     */
    private TextView output;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        output = new TextView(this);
        setContentView(output);
        // The database manager is set up before anything below reads or writes the report files
        // table.
        SQL_DataBaseManager.initializeInstance(new SQL_DataBaseHelper(getApplicationContext()));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty app folder preference is filled with the app's internal files directory, so
        // that setting is not empty when the report is written.
        if (prefs.getString("pref_app_folder", "").isEmpty()) {
            prefs.edit().putString("pref_app_folder", getFilesDir().getAbsolutePath()).apply();
        }
        Report report = (Report) getIntent().getSerializableExtra(EXTRA_REPORT);
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(getIntent().getLongExtra(EXTRA_BEGIN, 0));
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(getIntent().getLongExtra(EXTRA_END, 0));
        List<Commons.DeviceInfo> trackers = new ArrayList<>();
        try {
            // The device list is parsed from the JSON in preferences, defaulting to an empty
            // array, and only devices whose hide code is in the template's tracker set are kept.
            // If parsing fails, the error is logged and the report runs with an empty tracker
            // list.
            for (Commons.DeviceInfo device : Commons.ParseDevices(this, prefs.getString("pref_devices_list", "[]"), true)) {
                if (report.getAssignedTrackers().contains(device.GetHideCode())) {
                    trackers.add(device);
                }
            }
        } catch (JSONException e) {
            Logger.e(TAG, "Device list unreadable: " + e.getMessage(), true);
        }
        // Loading and file writing run off the main thread. Only the final setText is posted back,
        // since views may be touched only on the UI thread.
        new Thread(() -> {
            String text = run(report, trackers, begin, end);
            runOnUiThread(() -> output.setText(text));
        }).start();
    }

    /** Runs the template's job and returns what the activity shows. */
    private String run(Report report, List<Commons.DeviceInfo> trackers, Calendar begin, Calendar end) {
        // The day format names the period in files as yyyy-MM-dd_yyyy-MM-dd. The stamp format
        // sends the event period in Commons.DATE_TIME_FORMAT. Locale.US keeps the digits ASCII on
        // any device.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat stamp = new SimpleDateFormat(Commons.DATE_TIME_FORMAT, Locale.US);
        String beginDate = day.format(begin.getTime());
        String endDate = day.format(end.getTime());
        String dates = beginDate + "_" + endDate;
        // This is read before any file is written, so recordedFiles can list just the records that
        // this run adds.
        long lastRecord = lastRecordId();
        StringBuilder text = new StringBuilder();
        ReportViewModel.ReportResult result = null;
        List<ReportViewModel.TrackData> tracks = new ArrayList<>();
        // Event reports query events per tracker and need no track points. Track loading is
        // skipped for them, and tracks stays an empty list.
        if (report.getReportType() != Report.ReportType.EVENTS) {
            tracks = ReportMethods.loadTracks(getApplicationContext(), trackers, begin, end, null, TAG, false);
        }
        switch (report.getReportType()) {
            case MOVEMENT:
            case OIL:
                // A fuel template takes the sensor path only when ReportMethods.getOilType gives
                // 1; any other fuel type builds movement rows, as a movement template does. That
                // movement branch keeps no result, so it is never shown as a failure here.
                if (report.getReportType() == Report.ReportType.OIL && ReportMethods.getOilType(report) == 1) {
                    HashMap<Commons.DeviceInfo, List<ReportViewModel.OilSensorRow>> oilRows = new HashMap<>();
                    result = ReportMethods.createOilSensorReport(this, report, tracks, oilRows, TAG, false);
                    ReportMethods.generateOilSensorReportFile(this, report, oilRows, dates, beginDate, endDate, TAG, null);
                } else {
                    HashMap<Commons.DeviceInfo, List<ReportViewModel.MovementRow>> moveRows = new HashMap<>();
                    ReportMethods.createMoveReport(this, report, tracks, moveRows, TAG, false);
                    ReportMethods.generateMoveReportFile(this, report, moveRows, dates, beginDate, endDate, TAG);
                }
                break;
            case GEOZONE:
                HashMap<Commons.DeviceInfo, List<ReportViewModel.GeoRow>> geoRows = new HashMap<>();
                // Zones are loaded for the same trackers just before the geozone rows are built
                // from the tracks.
                result = ReportMethods.createGeozoneReport(this, report, tracks,
                        ReportMethods.loadGeoZones(getApplicationContext(), trackers, TAG, false), geoRows, TAG, false);
                ReportMethods.generateGeozoneReportFile(this, report, geoRows, dates, beginDate, endDate, TAG);
                break;
            case MOTO_HOURS:
                HashMap<Commons.DeviceInfo, List<ReportViewModel.MotoRow>> motoRows = new HashMap<>();
                result = ReportMethods.createMotoReport(this, report, tracks, motoRows, TAG, false);
                ReportMethods.generateMotoReportFile(this, report, motoRows, dates, beginDate, endDate, TAG);
                break;
            case STATS:
                // The stat objects are loaded once and passed to both the row builder and the file
                // writer, which also gets their list.
                StatObjects statObjects = ReportMethods.getStatObjects(getApplicationContext(), TAG, false);
                HashMap<Commons.DeviceInfo, List<ReportViewModel.StatRow>> statRows = new HashMap<>();
                result = ReportMethods.createStatReport(this, report, tracks, statObjects, statRows, TAG, false);
                ReportMethods.generateStatReportFile(this, report, statRows, statObjects.getList(), dates, beginDate, endDate, TAG);
                break;
            case PARAMS:
                HashMap<Commons.DeviceInfo, List<ReportViewModel.ParamRow>> paramRows = new HashMap<>();
                result = ReportMethods.createParamReport(this, report, tracks, paramRows, TAG, false);
                ReportMethods.generateParamReportFile(this, report, paramRows, dates, beginDate, endDate, TAG);
                break;
            case EVENTS:
                Object events = report.getFields().get("events");
                List<ReportViewModel.EventRow> eventRows = new ArrayList<>();
                // The events field holds a comma separated list of event codes. Null or an empty
                // string passes null instead of an array. The period goes as text in the stamp
                // format, together with the device's language code.
                result = ReportMethods.getTrackerEvents(this, report, trackers, 0,
                        events == null || events.toString().isEmpty() ? null : events.toString().split(","),
                        Locale.getDefault().getLanguage(), stamp.format(begin.getTime()), stamp.format(end.getTime()),
                        eventRows, TAG, false);
                // Only the events branch skips writing when its result is a failure; the other
                // branches call their file writer whatever the result.
                if (!isFailure(result)) {
                    ReportMethods.generateEventsReportFile(this, report, eventRows, dates, beginDate, endDate, TAG);
                }
                break;
        }
        // Each track that did not end as RESULT_OK gets a line with its tracker name and numeric
        // result. These lines come before either the failure or the file list.
        for (ReportViewModel.TrackData track : tracks) {
            if (track.getResult() != ReportViewModel.TrackData.RESULT_OK) {
                text.append("Track of ").append(track.getTracker().GetDeviceName())
                        .append(": result ").append(track.getResult()).append('\n');
            }
        }
        // A failure shows its class's simple name followed by its code, and no file list.
        if (isFailure(result)) {
            return text.append(result.getClass().getSimpleName()).append(' ').append(result.getCode()).toString();
        }
        return text.append(recordedFiles(lastRecord)).toString();
    }

    /**
     * A result counts as failed only when its class's simple name ends in Failure. A null result,
     * as the movement branch leaves it, and every Success class both pass.
     */
    private static boolean isFailure(ReportViewModel.ReportResult result) {
        return result != null && result.getClass().getSimpleName().endsWith("Failure");
    }

    private long lastRecordId() {
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        // IFNULL turns MAX over an empty table into 0, so on the first run every record with a
        // positive id is listed.
        try (Cursor c = db.rawQuery("SELECT IFNULL(MAX(_id), 0) FROM " + SQL_DataBaseHelper.TABLE_REPORT_FILES, null)) {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            // Each openDatabase here is matched by a closeDatabase in finally, so the manager is
            // released even when the query throws.
            SQL_DataBaseManager.getInstance().closeDatabase();
        }
    }

    /** The name and path of each file recorded after the record lastRecord, one a line. */
    private String recordedFiles(long lastRecord) {
        StringBuilder files = new StringBuilder();
        SQLiteDatabase db = SQL_DataBaseManager.getInstance().openDatabase();
        // Only records with an id above lastRecord are read, in _id order, so files appear in the
        // order they were recorded.
        try (Cursor c = db.query(SQL_DataBaseHelper.TABLE_REPORT_FILES, new String[]{"report_name", "file_path"},
                "_id > ?", new String[]{String.valueOf(lastRecord)}, null, null, "_id")) {
            while (c.moveToNext()) {
                files.append(c.getString(0)).append(": ").append(c.getString(1)).append('\n');
            }
        } finally {
            SQL_DataBaseManager.getInstance().closeDatabase();
        }
        // With nothing recorded after lastRecord, the text says so instead of staying empty.
        return files.length() == 0 ? "No files written" : files.toString();
    }
}
