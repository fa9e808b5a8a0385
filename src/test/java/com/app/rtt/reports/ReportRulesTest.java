/*
 * Calls the ReportMethods builders directly on hand-made tracks and checks their rows, so each
 * rule can be traced point by point. setUp gives each test a database manager over a fresh helper
 * and points pref_app_folder at the app's files folder; written reports land in its Reports
 * subfolder. p and lbs build JSON points for one fixed day, track parses them into a TrackData for
 * one tracker, and report turns key and value pairs into a template assigned to both trackers.
 * Only the events test starts servers. The file tests read back what the writers put in the
 * Reports folder.
 */
package com.app.rtt.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;

import androidx.preference.PreferenceManager;

import com.app.rtt.stubserver.TrackingServer;
import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.DeviceModel;
import com.app.rtt.viewer.GeoZone;
import com.app.rtt.viewer.R;
import com.app.sqlwrapper.SQL_DataBaseHelper;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.lib.customtools.WebApi;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The rules that the report jobs rest on, run through ReportMethods as ReportActivity calls it. */
@RunWith(RobolectricTestRunner.class)
public class ReportRulesTest {

    private static final String TAG = "ReportRulesTest";

    private Context context;
    /**
     * The same instances key the builders' result maps in every test.
     */
    private final Commons.DeviceInfo truck = new Commons.DeviceInfo("t1code", "350000000000001", "Truck 1", "GT-1");
    private final Commons.DeviceInfo van = new Commons.DeviceInfo("t2code", "350000000000002", "Van 2", "GT-2");

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Each test gets a new manager whose count starts at zero. The folder preference is
        // committed at once, so the writers read it.
        SQL_DataBaseManager.initializeInstance(new SQL_DataBaseHelper(context));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_app_folder", context.getFilesDir().getAbsolutePath()).commit();
    }

    /** A point of 2026-02-01; ports is the inside of a JSON object, e.g. "\"ign\":1". */
    private static String p(String time, double lat, double lon, double speed, String ports) {
        // %s prints the doubles as Java writes them, such as 55.7 and 40.0, and Locale.US keeps
        // commas out; empty ports give an empty object.
        return String.format(Locale.US, "{\"date\":\"2026-02-01\",\"time\":\"%s\",\"lat\":%s,\"lon\":%s,\"speed\":%s,"
                + "\"gpslbs\":\"A\",\"ports\":{%s}}", time, lat, lon, speed, ports);
    }

    private static String lbs(String point) {
        // Only the gpslbs mark changes, from A to L; reports built with the LBS flag set skip such
        // points.
        return point.replace("\"gpslbs\":\"A\"", "\"gpslbs\":\"L\"");
    }

    private ReportViewModel.TrackData track(Commons.DeviceInfo device, String... points) {
        // Both calendars of the period are the current time; the rows come from the points parsed
        // here.
        ReportViewModel.TrackData data = new ReportViewModel.TrackData(Calendar.getInstance(), Calendar.getInstance());
        data.setTracker(device);
        data.getTrackPoints().addAll(DeviceModel.fromGson(context, "[" + String.join(",", points) + "]"));
        return data;
    }

    private static Report report(Report.ReportType type, int format, int saveType, Object... keyValues) {
        Map<String, Object> fields = new HashMap<>();
        // Values are Objects so that booleans such as param_include_range can go in; a later
        // duplicate key wins, which paramValues relies on.
        for (int i = 0; i < keyValues.length; i += 2) {
            fields.put((String) keyValues[i], keyValues[i + 1]);
        }
        return ReportTestSupport.report(type, format, saveType, fields, "t1code", "t2code");
    }

    private List<String> moveRows(Report report, ReportViewModel.TrackData data) {
        HashMap<Commons.DeviceInfo, List<ReportViewModel.MovementRow>> rows = new HashMap<>();
        ReportMethods.createMoveReport(context, report, Collections.singletonList(data), rows, TAG, false);
        List<String> result = new ArrayList<>();
        for (ReportViewModel.MovementRow row : rows.get(truck)) {
            // Each row is shown as its kind and its begin-end time, event type 0 being a move.
            result.add((row.getEventType() == 0 ? "move " : "stop ") + row.getBeginTime() + "-" + row.getEndTime());
        }
        return result;
    }

    @Test
    public void movesAndStopsSplitByMinimumSpeedDistanceAndFiveMinutes() {
        Report report = report(Report.ReportType.MOVEMENT, 1, 0, "move_min_speed", "3", "oil_report_type", "0");
        // 3 minutes at rest is no stop; 2 km/h is at rest; a move of 33 m keeps the stop.
        assertEquals(Arrays.asList("move 10:00:00-10:10:00", "stop 10:10:00-10:40:00", "move 10:40:00-10:45:00"),
                moveRows(report, track(truck, p("10:00:00", 55.70, 37.5, 40, ""), p("10:05:00", 55.71, 37.5, 0, ""),
                        p("10:08:00", 55.72, 37.5, 40, ""), p("10:10:00", 55.73, 37.5, 2, ""),
                        p("10:20:00", 55.73, 37.5, 0, ""), p("10:30:00", 55.7303, 37.5, 20, ""),
                        p("10:40:00", 55.75, 37.5, 40, ""), p("10:45:00", 55.76, 37.5, 40, ""))));

        // Skipped LBS points do not move the look-ahead back before the stop.
        Report ignoreLbs = new Report(1, "", Report.ReportType.MOVEMENT, 1, 0, report.getFields(), report.getAssignedTrackers(), true);
        // The 60 km/h LBS points at 10:01 and 10:02 drop out, so the move runs from 10:00 to the
        // rest at 10:10. The stop lasts 20 minutes, and the move starting at the last point begins
        // and ends at 10:30.
        assertEquals(Arrays.asList("move 10:00:00-10:10:00", "stop 10:10:00-10:30:00", "move 10:30:00-10:30:00"),
                moveRows(ignoreLbs, track(truck, p("10:00:00", 55.70, 37.5, 40, ""), lbs(p("10:01:00", 55.71, 37.5, 60, "")),
                        lbs(p("10:02:00", 55.71, 37.5, 60, "")), p("10:10:00", 55.72, 37.5, 0, ""),
                        p("10:20:00", 55.72, 37.5, 0, ""), p("10:30:00", 55.75, 37.5, 40, ""))));
    }

    @Test
    public void fuelChangesAtAStopAboveTheThresholdAreEvents() {
        // Sensor mode on the "fuel" port with a threshold of 10.
        Report report = report(Report.ReportType.OIL, 1, 0, "oil_report_type", "1", "oil_input_num", "fuel",
                "oil_input_change_value", "10");
        HashMap<Commons.DeviceInfo, List<ReportViewModel.OilSensorRow>> rows = new HashMap<>();
        // Stops start at 10:10, 10:40 and 11:00. Each stop's level is set against the level at the
        // first moving point after it: 50 to 70, 70 to 60 and 60 to 49. The event takes the time
        // of that leaving point.
        ReportViewModel.ReportResult result = ReportMethods.createOilSensorReport(context, report, Collections.singletonList(
                track(truck, p("10:00:00", 55.7, 37.5, 40, "\"fuel\":50"), p("10:10:00", 55.71, 37.5, 0, "\"fuel\":50"),
                        p("10:20:00", 55.71, 37.5, 2, "\"fuel\":70"), p("10:30:00", 55.72, 37.5, 40, "\"fuel\":70"),
                        p("10:40:00", 55.73, 37.5, 0, "\"fuel\":70"), p("10:50:00", 55.74, 37.5, 40, "\"fuel\":60"),
                        p("11:00:00", 55.75, 37.5, 0, "\"fuel\":60"), p("11:10:00", 55.76, 37.5, 40, "\"fuel\":49"))),
                rows, TAG, false);
        assertTrue(result instanceof ReportViewModel.OilReportSuccess);
        List<String> events = new ArrayList<>();
        for (ReportViewModel.OilSensorRow row : rows.get(truck)) {
            if (row.getEvent() != 0) {
                // Code 2 is a refuel and 1 a drain, as the expected list shows; rows with event 0
                // carry no event.
                events.add(row.getEvent() + " " + row.getEventVol() + " " + row.getTime());
            }
        }
        // A refuel of 20 when leaving the stop (not at 2 km/h), no event for a change equal to the
        // threshold, a drain of 11.
        assertEquals(Arrays.asList("2 20.0 10:30:00", "1 11.0 11:10:00"), events);

        // A track without the "fuel" port gives OilReportFailure instead of rows.
        assertTrue(ReportMethods.createOilSensorReport(context, report, Collections.singletonList(
                track(truck, p("10:00:00", 55.7, 37.5, 40, "\"ign\":1"))), rows, TAG, false) instanceof ReportViewModel.OilReportFailure);
    }

    @Test
    public void zoneEntriesAndExitsAreKeptPerTracker() {
        // Each tracker is checked against its own zones: Truck 1 has the depot, Van 2 the site.
        GeoZone truckZones = new GeoZone(context);
        truckZones.setZone1(new GeoZone.ZoneD(55.76, 37.59, 55.74, 37.61));
        truckZones.setZoneName1("Depot");
        GeoZone vanZones = new GeoZone(context);
        // Van 2's site is set as the second zone, so zone slots beyond the first are read too.
        vanZones.setZone2(new GeoZone.ZoneD(55.81, 37.69, 55.79, 37.71));
        vanZones.setZoneName2("Site A");
        HashMap<Commons.DeviceInfo, List<ReportViewModel.GeoRow>> rows = new HashMap<>();
        ReportMethods.createGeozoneReport(context, report(Report.ReportType.GEOZONE, 1, 0, "geo_form_type", "0",
                        "geo_sort_type", "0", "geo_event_type", "2", "geo_time_calc", "true"),
                Arrays.asList(track(truck, p("10:00:00", 55.70, 37.5, 40, ""), p("10:05:00", 55.75, 37.6, 40, "")),
                        track(van, p("10:20:00", 55.60, 37.4, 40, ""), p("10:25:00", 55.80, 37.7, 40, ""),
                                p("10:30:00", 55.60, 37.4, 40, ""))),
                Arrays.asList(new ReportViewModel.TrackerZones(truck, truckZones, 1), new ReportViewModel.TrackerZones(van, vanZones, 1)),
                rows, TAG, false);
        // Truck 1 enters and never leaves within its track, so its single row is the entry.
        assertEquals(1, rows.get(truck).size());
        assertEquals("Depot", rows.get(truck).get(0).getZoneName());
        List<ReportViewModel.GeoRow> vanRows = rows.get(van);
        assertEquals(2, vanRows.size());
        // Event type 1 is an entry and 2 an exit.
        assertEquals("1 Site A 10:25:00", vanRows.get(0).getEventType() + " " + vanRows.get(0).getZoneName() + " " + vanRows.get(0).getTime());
        assertEquals("2 Site A 10:30:00", vanRows.get(1).getEventType() + " " + vanRows.get(1).getZoneName() + " " + vanRows.get(1).getTime());
        // Inside from the 10:25 entry to the 10:30 exit: 5 minutes, or 300000 ms.
        assertEquals(300000, vanRows.get(1).getTimeInside());
    }

    @Test
    public void engineRunsCloseAtEngineOffAndJoinWithinTenSeconds() {
        HashMap<Commons.DeviceInfo, List<ReportViewModel.MotoRow>> rows = new HashMap<>();
        ReportMethods.createMotoReport(context, report(Report.ReportType.MOTO_HOURS, 1, 0, "moto_param_name", "ign",
                "moto_engine_on", "1", "moto_engine_off", "0", "moto_more_value", "-1", "move_min_speed", "3"),
                Collections.singletonList(track(truck, p("09:59:00", 55.69, 37.5, 0, "\"ign\":0"),
                        p("10:00:00", 55.70, 37.5, 30, "\"ign\":1"), p("10:05:00", 55.71, 37.5, 30, "\"ign\":1"),
                        p("10:05:05", 55.71, 37.5, 0, "\"ign\":0"), p("10:05:10", 55.71, 37.5, 60, "\"ign\":1"),
                        p("10:06:00", 55.72, 37.5, 0, "\"ign\":1"), p("10:06:10", 55.72, 37.5, 0, "\"ign\":0"),
                        p("10:20:00", 55.73, 37.5, 30, "\"ign\":1"), p("10:25:00", 55.74, 37.5, 30, "\"ign\":1"),
                        p("10:25:10", 55.74, 37.5, 0, "\"ign\":0"), p("10:40:00", 55.75, 37.5, 30, "\"ign\":1"),
                        p("10:45:00", 55.76, 37.5, 30, "\"ign\":1"))),
                rows, TAG, false);
        // The runs are 10:00 to 10:06, with the 5-second off at 10:05:05 joined in; 10:20 to
        // 10:25; and 10:40 to the track's end. The off at 10:25:10 lasts until 10:40, far over ten
        // seconds, so those runs stay apart.
        List<ReportViewModel.MotoRow> runs = rows.get(truck);
        assertEquals(3, runs.size());
        // Run time counts only engine-on spans: 10:00 to 10:05 is 300000 ms and 10:05:10 to 10:06
        // is 50000, giving 350000, not the 360000 from first to last point.
        assertEquals("10:00:00-10:06:00 350000", runs.get(0).getBeginTime() + "-" + runs.get(0).getEndTime() + " " + runs.get(0).getMotoTime());
        // The joined run's average speed weighs each part by its points: 30 over two, 60 over one.
        assertEquals(40.0, runs.get(0).getAvgSpeed(), 1e-9);
        assertEquals("10:20:00-10:25:00 300000", runs.get(1).getBeginTime() + "-" + runs.get(1).getEndTime() + " " + runs.get(1).getMotoTime());
        assertEquals(650000, runs.get(1).getStopMotoTime());
        // The engine is still on at the track's last point: that run ends there.
        assertEquals("10:40:00-10:45:00 300000", runs.get(2).getBeginTime() + "-" + runs.get(2).getEndTime() + " " + runs.get(2).getMotoTime());
    }

    @Test
    public void statObjectVisitsCountWithinTheRadius() {
        // Depot and Other stand 0.0005 degrees of latitude apart, about 56 m, so both would fit
        // one 0.2 km radius; only object 1 is chosen below.
        StatObject depot = new StatObject();
        depot.setId(1);
        depot.setName("Depot");
        depot.setLat(55.75);
        depot.setLon(37.6);
        StatObject other = new StatObject();
        other.setId(2);
        other.setName("Other");
        other.setLat(55.7505);
        other.setLon(37.6);
        HashMap<Commons.DeviceInfo, List<ReportViewModel.StatRow>> rows = new HashMap<>();
        // Truck 1 is about 111 m from Depot at 55.751 and 56 m at 55.7505, both inside 0.2 km. At
        // 55.76 it is about 1.1 km away, outside. At 55.7517 it is about 189 m away, inside.
        ReportMethods.createStatReport(context, report(Report.ReportType.STATS, 1, 0, "stat_report_type", "0",
                        "stat_calc_type", "0", "stat_radius", "0.2", "stat_obj_assinged", "[\"1\"]"),
                Arrays.asList(track(truck, p("10:00:00", 55.76, 37.6, 30, ""), p("10:10:00", 55.751, 37.6, 10, ""),
                        p("10:20:00", 55.7505, 37.6, 0, ""), p("10:30:00", 55.76, 37.6, 30, ""), p("10:40:00", 55.7517, 37.6, 10, "")),
                        track(van, p("11:00:00", 55.7505, 37.6, 0, ""), p("11:10:00", 55.76, 37.6, 30, ""))),
                new StatObjects(1000, 2, Arrays.asList(depot, other)), rows, TAG, false);
        List<ReportViewModel.StatRow> objects = rows.get(truck);
        // Other is not chosen, so Truck 1 has a single row even though it also passes within
        // Other's radius.
        assertEquals(1, objects.size());
        assertEquals("Depot", objects.get(0).getName());
        assertEquals(2, objects.get(0).getEventsCount());
        ReportViewModel.StatEvent first = objects.get(0).getEventList().get(0);
        // A visit runs from its first point inside to its first point outside: 10:10 to 10:30 is
        // 20 minutes, or 1200000 ms.
        assertEquals("10:10:00-10:30:00 1200000", first.getStartTime() + "-" + first.getStopTime() + " " + first.getTimeInside());
        // The track ends inside, so the second visit has no stop time.
        assertEquals("10:40:00-", objects.get(0).getLastEvent().getStartTime() + "-" + objects.get(0).getLastEvent().getStopTime());
        // Van 2 starts inside: a visit of its own, whatever Truck 1's last point was.
        ReportViewModel.StatEvent van2 = rows.get(van).get(0).getLastEvent();
        assertEquals("11:00:00-11:10:00 600000", van2.getStartTime() + "-" + van2.getStopTime() + " " + van2.getTimeInside());

        // Without stat_report_type, stat_calc_type and stat_radius their defaults hold: the chosen
        // objects only, within 1 km.
        HashMap<Commons.DeviceInfo, List<ReportViewModel.StatRow>> defaults = new HashMap<>();
        ReportMethods.createStatReport(context, report(Report.ReportType.STATS, 1, 0, "stat_obj_assinged", "[\"2\"]"),
                Collections.singletonList(track(truck, p("10:00:00", 55.76, 37.6, 30, ""), p("10:10:00", 55.751, 37.6, 10, ""))),
                new StatObjects(1000, 2, Arrays.asList(depot, other)), defaults, TAG, false);
        // Within the default 1 km, the 10:10 point, 56 m from Other, is inside, while 55.76 is
        // about 1.06 km away.
        assertEquals(1, defaults.get(truck).size());
        assertEquals("Other 1.0", defaults.get(truck).get(0).getName() + " " + defaults.get(truck).get(0).getRadius());
    }

    /**
     * "name value" of each row: Truck 1's points (temp 10, 20, 30, 40, with a point without a
     * position before the 30), then Van 2's (15, 16).
     */
    private List<String> paramValues(Object... keyValues) {
        // Every mode field starts empty, and the keys appended after these replace them, because
        // report keeps the last value of a key.
        List<Object> fields = new ArrayList<>(Arrays.asList("param_report_type", "0", "param_field_name", "temp",
                "param_min_value", "", "param_max_value", "", "param_deviation", ""));
        fields.addAll(Arrays.asList(keyValues));
        HashMap<Commons.DeviceInfo, List<ReportViewModel.ParamRow>> rows = new HashMap<>();
        // Truck 1's 99 sits at 0,0, so results that leave it out show that points without a
        // position are skipped.
        ReportMethods.createParamReport(context, report(Report.ReportType.PARAMS, 1, 0, fields.toArray()),
                Arrays.asList(track(truck, p("10:00:00", 55.7, 37.5, 30, "\"temp\":10"),
                        p("10:10:00", 55.71, 37.5, 30, "\"temp\":20"), p("10:15:00", 0, 0, 30, "\"temp\":99"),
                        p("10:20:00", 55.72, 37.5, 30, "\"temp\":30"),
                        p("10:30:00", 55.73, 37.5, 30, "\"temp\":40")),
                        track(van, p("07:00:00", 55.6, 37.4, 30, "\"temp\":15"), p("07:10:00", 55.61, 37.4, 30, "\"temp\":16"))),
                rows, TAG, false);
        List<String> values = new ArrayList<>();
        for (Commons.DeviceInfo device : Arrays.asList(truck, van)) {
            for (ReportViewModel.ParamRow row : rows.get(device)) {
                values.add(device.GetDeviceName() + " " + row.getParamValue());
            }
        }
        return values;
    }

    @Test
    public void parameterValuesAgainstMinMaxRangeDeviationAndGroupAverages() {
        // Under a minimum of 20 only strictly lower values are listed: 10, 15 and 16, but not 20.
        assertEquals(Arrays.asList("Truck 1 10.0", "Van 2 15.0", "Van 2 16.0"), paramValues("param_min_value", "20"));
        // Over a maximum of 30 only 40 is listed; the 99 is over it as well but has no position.
        assertEquals(Arrays.asList("Truck 1 40.0"), paramValues("param_max_value", "30"));
        // With param_include_range set, the values from 20 to 30 inclusive are listed instead.
        assertEquals(Arrays.asList("Truck 1 20.0", "Truck 1 30.0"),
                paramValues("param_min_value", "20", "param_max_value", "30", "param_include_range", true));
        // 10 to 20 is +100 %, 20 to 30 +50 %, 30 to 40 +33 %; Van 2's first point has nothing
        // before it, and 15 to 16 is +7 %.
        assertEquals(Arrays.asList("Truck 1 20.0", "Truck 1 30.0"), paramValues("param_deviation", "40"));
        // 30-minute windows: a window's first point as it is, then the mean of the rest of the
        // window with its closing point (20, 30, 40); Van 2's window closes at its second point.
        assertEquals(Arrays.asList("Truck 1 10.0", "Truck 1 30.0", "Van 2 15.0", "Van 2 16.0"), paramValues("param_report_type", "1",
                "param_report_group_type", "3", "param_report_avg_check", true, "param_report_name_list", "[\"temp\"]"));
        // A 60-minute window closes at the track's last point, past the point without a
        // position; a listed name with spaces around it reads that parameter.
        assertEquals(Arrays.asList("Truck 1 10.0", "Truck 1 30.0", "Van 2 15.0", "Van 2 16.0"), paramValues("param_report_type", "1",
                "param_report_group_type", "4", "param_report_avg_check", true, "param_report_name_list", "[\" temp\"]"));

        // In deviation mode a point without the parameter counts as 0, as in the other modes: 10,
        // none, 20 gives one row, for the 20.
        HashMap<Commons.DeviceInfo, List<ReportViewModel.ParamRow>> rows = new HashMap<>();
        ReportMethods.createParamReport(context, report(Report.ReportType.PARAMS, 1, 0, "param_report_type", "0",
                        "param_field_name", "temp", "param_min_value", "", "param_max_value", "", "param_deviation", "40"),
                Collections.singletonList(track(truck, p("10:00:00", 55.7, 37.5, 30, "\"temp\":10"),
                        p("10:10:00", 55.71, 37.5, 30, ""), p("10:20:00", 55.72, 37.5, 30, "\"temp\":20"))),
                rows, TAG, false);
        assertEquals(1, rows.get(truck).size());
        assertEquals(20.0, rows.get(truck).get(0).getParamValue(), 0);
    }

    private ReportViewModel.ReportResult events(String[] filter, List<ReportViewModel.EventRow> rows) {
        // Every call uses the same template, trackers and one-day window; only the filter and the
        // rows list change.
        return ReportMethods.getTrackerEvents(context, report(Report.ReportType.EVENTS, 1, 0), Arrays.asList(truck, van), 0,
                filter, "en", "2026-02-01 00:00:00", "2026-02-01 23:59:59", rows, TAG, false);
    }

    @Test
    public void eventsAreFilteredAndServerFailuresComeBackAsCodes() throws Exception {
        // This TrackingServer serves the report-data.json resource for the success and refusal
        // cases.
        TrackingServer server = ReportTestSupport.startServer(new File(getClass().getResource("/report-data.json").toURI()), "tester", "secret");
        // Port 0 lets the system pick a free loopback port, which is read back below when the
        // server address is switched to it.
        HttpServer garbage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path answers HTTP 200 with an HTML body, so the failure it causes comes from
        // reading the answer, not from the connection.
        garbage.createContext("/", exchange -> {
            byte[] body = "<html>busy</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        garbage.start();
        try {
            List<ReportViewModel.EventRow> rows = new ArrayList<>();
            // Filtering on event codes 3 and 1 keeps Truck 1's zone exit and Van 2's alarm, with
            // Truck 1's row first.
            assertTrue(events(new String[]{"3", "1"}, rows) instanceof ReportViewModel.EventReportSuccess);
            assertEquals(2, rows.size());
            assertEquals("350000000000001 3 Left Site A", rows.get(0).getImei() + " " + rows.get(0).getEvent() + " " + rows.get(0).getDescription());
            assertEquals("350000000000002 1", rows.get(1).getImei() + " " + rows.get(1).getEvent());

            // The changed password makes the stored login wrong, and the server's refusal comes
            // back as code 1001.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_lgt_passwd", "wrong").commit();
            ReportViewModel.ReportResult refused = events(null, new ArrayList<>());
            assertTrue(refused instanceof ReportViewModel.EventReportFailure);
            assertEquals(1001, refused.getCode());
            Calendar day = Calendar.getInstance();
            day.set(2026, Calendar.FEBRUARY, 1, 12, 0);
            // A refused track request is reported as RESULT_NO_INTERNET.
            assertEquals(ReportViewModel.TrackData.RESULT_NO_INTERNET, ReportMethods.loadTracks(context,
                    Collections.singletonList(truck), day, day, null, TAG, false).get(0).getResult());
            // Zones loaded while the login is refused make the geozone report fail with code 0.
            ReportViewModel.ReportResult noZones = ReportMethods.createGeozoneReport(context,
                    report(Report.ReportType.GEOZONE, 1, 0, "geo_form_type", "0", "geo_sort_type", "0", "geo_event_type", "2"),
                    Collections.singletonList(track(truck, p("10:00:00", 55.7, 37.5, 40, ""))),
                    ReportMethods.loadGeoZones(context, Collections.singletonList(truck), TAG, false), new HashMap<>(), TAG, false);
            assertTrue(noZones instanceof ReportViewModel.GeoReportFailure);
            assertEquals(0, noZones.getCode());

            // Pointing the server address at the HTML server makes the event request end with code
            // 2.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(WebApi.PREF_SERVER_ADDRESS, "http://127.0.0.1:" + garbage.getAddress().getPort()).commit();
            assertEquals(2, events(null, new ArrayList<>()).getCode());
        } finally {
            // Both servers stop even when an assertion fails.
            garbage.stop(0);
            server.stop();
        }
    }

    @Test
    public void statObjectsComeFromTheLocalTableBeforeTheServer() {
        ContentValues values = new ContentValues();
        values.put("stat_id", 5);
        values.put("stat_type", 0);
        values.put("stat_code", "local");
        values.put("stat_name", "Local yard");
        values.put("stat_pic", "");
        values.put("stat_lat", "55.1");
        values.put("stat_lon", "37.1");
        // The open is matched by a close, so the count is back at zero before getStatObjects opens
        // the database itself.
        SQL_DataBaseManager.getInstance().openDatabase().insert(SQL_DataBaseHelper.TABLE_STAT_OBJECTS, null, values);
        SQL_DataBaseManager.getInstance().closeDatabase();
        // No server runs in this test, so the single object must come from the table; its TEXT
        // latitude reads back as 55.1.
        StatObjects objects = ReportMethods.getStatObjects(context, TAG, false);
        assertEquals(1, objects.getList().size());
        assertEquals("Local yard 5 55.1", objects.getList().get(0).getName() + " " + objects.getList().get(0).getId()
                + " " + objects.getList().get(0).getLat());
    }

    private File[] reportFiles() {
        // listFiles gives null while the Reports folder does not exist yet, which
        // emptyReportFolder allows for.
        return new File(context.getFilesDir(), "Reports").listFiles();
    }

    private void emptyReportFolder() {
        for (File file : reportFiles() == null ? new File[0] : reportFiles()) {
            // Each file must delete, so a test never reads a file left by the previous format.
            assertTrue(file.delete());
        }
    }

    /** Truck 1 with one reading of 50 at 10:00, and Van 2 with the rows given. */
    private HashMap<Commons.DeviceInfo, List<ReportViewModel.OilSensorRow>> sensorRows(List<ReportViewModel.OilSensorRow> vanRows) {
        ReportViewModel.OilSensorRow row = new ReportViewModel.OilSensorRow();
        row.setDate("2026-02-01");
        row.setTime("10:00:00");
        row.setVol(50);
        HashMap<Commons.DeviceInfo, List<ReportViewModel.OilSensorRow>> rows = new HashMap<>();
        rows.put(truck, Collections.singletonList(row));
        // null leaves Van 2 out of the map; an empty list keeps it in with no rows, which the
        // workbook and PDF test relies on.
        if (vanRows != null) {
            rows.put(van, vanRows);
        }
        return rows;
    }

    @Test
    public void fuelSensorCsvHasTheSensorColumns() throws Exception {
        Report report = report(Report.ReportType.OIL, 1, 1, "oil_report_type", "1", "oil_input_num", "fuel");
        assertTrue(ReportMethods.generateOilSensorReportFile(context, report, sensorRows(null), "d", "2026-02-01", "2026-02-01", TAG, null));
        String csv = ReportTestSupport.csvText(reportFiles()[0]);
        String header = String.join(";", context.getResources().getStringArray(R.array.report_oil_sensor_col_header));
        // The header row is the report_oil_sensor_col_header array joined with ';'. The single
        // reading of 50 follows, with its sensor columns empty.
        assertTrue(csv, csv.contains("\n" + header + "\n2026-02-01;10:00:00;50.00;;;;;0.00;\n"));

        // No file can be made under a plain file: the writer says so.
        File plain = new File(context.getFilesDir(), "plain");
        assertTrue(plain.createNewFile());
        // Committed so the writer reads it. It holds only for the rest of this test, since setUp
        // sets the folder again.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_app_folder", plain.getAbsolutePath()).commit();
        assertFalse(ReportMethods.generateOilSensorReportFile(context, report, sensorRows(null), "d", "2026-02-01", "2026-02-01", TAG, null));
    }

    @Test
    public void fuelSensorWorkbookAndPdfKeepATrackerWithoutRows() throws Exception {
        // Format 2 (XLSX), then 0 (PDF), each written into an emptied folder as one shared file.
        for (int format : new int[]{2, 0}) {
            emptyReportFolder();
            assertTrue(ReportMethods.generateOilSensorReportFile(context, report(Report.ReportType.OIL, format, 0, "oil_report_type", "1",
                    "oil_input_num", "fuel"), sensorRows(new ArrayList<>()), "d", "2026-02-01", "2026-02-01", TAG, null));
            File file = reportFiles()[0];
            String text = format == 2 ? ReportTestSupport.xlsxText(file) : ReportTestSupport.pdfText(file);
            assertTrue(text, text.contains("IMEI 350000000000002"));
            // The start level is Truck 1's only reading, while Van 2's empty list still gets a
            // section with its IMEI.
            assertTrue(text, text.contains("Fuel at start: 50.00"));
        }
    }

    private static ReportViewModel.MovementRow dayRow(String date, int eventType, double metres) {
        ReportViewModel.MovementRow row = new ReportViewModel.MovementRow();
        row.setBeginDate(date);
        row.setEventType(eventType);
        row.setDistance(metres);
        row.setAvgSpeed(45);
        // Moves last 5 minutes, or 300000 ms, and stops last none; every row averages 45 km/h.
        row.setEventTime(eventType == 0 ? 300000 : 0);
        return row;
    }

    @Test
    public void fuelByNormsWritesEveryDayWithItsConsumption() throws Exception {
        // Truck 1's last row starts a new day; Van 2's second day starts with a move and ends
        // with a stop. Each move is 5 minutes above 20 km/h, at 10 l/100 km.
        HashMap<Commons.DeviceInfo, List<ReportViewModel.MovementRow>> rows = new HashMap<>();
        rows.put(truck, Arrays.asList(dayRow("2026-02-01", 0, 10000), dayRow("2026-02-02", 0, 5000)));
        rows.put(van, Arrays.asList(dayRow("2026-02-01", 0, 10000), dayRow("2026-02-02", 0, 5000), dayRow("2026-02-02", 1, 0)));
        for (int format : new int[]{1, 2, 0}) {
            emptyReportFolder();
            // Per tracker, 10000 m on the first day and 5000 m on the second, at 10 l/100 km, give
            // 1.00 and 0.50 litres, 1.50 in all.
            assertTrue(ReportMethods.generateMoveReportFile(context, report(Report.ReportType.OIL, format, 1, "oil_report_type", "0",
                    "oil_min_rate", "10", "oil_max_rate", "20"), rows, "d", "2026-02-01", "2026-02-02", TAG));
            // Save type 1 writes one file per tracker.
            assertEquals(2, reportFiles().length);
            for (File file : reportFiles()) {
                String text = (format == 1 ? ReportTestSupport.csvText(file) : format == 2 ? ReportTestSupport.xlsxText(file)
                        : ReportTestSupport.pdfText(file)).replaceAll("[;|]", " ");
                assertTrue(text, text.contains("2026-02-02 5 min 0 s 5.00 5.00 0.00 0.50"));
                assertTrue(text, text.contains("Fuel consumed: 1.50"));
            }
        }
    }

    @Test
    public void eventsOfEachTrackerGoToTheirOwnFinishedFile() throws Exception {
        List<ReportViewModel.EventRow> rows = new ArrayList<>();
        // Two rows for Truck 1 and one for Van 2, all at the same time on one day.
        for (String[] e : new String[][]{{"350000000000001", "Truck 1", "First"}, {"350000000000001", "Truck 1", "Second"},
                {"350000000000002", "Van 2", "Third"}}) {
            ReportViewModel.EventRow row = new ReportViewModel.EventRow();
            row.setImei(e[0]);
            row.setDeviceName(e[1]);
            row.setDescription(e[2]);
            row.setDate("2026-02-01");
            row.setTime("10:00:00");
            rows.add(row);
        }
        for (int format : new int[]{1, 0}) {
            emptyReportFolder();
            assertTrue(ReportMethods.generateEventsReportFile(context, report(Report.ReportType.EVENTS, format, 1), rows,
                    "d", "2026-02-01", "2026-02-01", TAG));
            File[] files = reportFiles();
            assertEquals(2, files.length);
            for (File file : files) {
                String text = format == 1 ? ReportTestSupport.csvText(file) : ReportTestSupport.pdfText(file);
                // Files are told apart by the IMEI in their names.
                boolean truckFile = file.getName().contains("350000000000001");
                // Truck 1's file holds both of its rows and none of Van 2's.
                assertEquals(text, truckFile, text.contains("First") && text.contains("Second"));
                assertEquals(text, !truckFile, text.contains("Third"));
                assertTrue(text, text.contains("Date: 2026-02-01"));
            }
        }
        // Both formats wrote two files each, and each file was recorded in the report files table,
        // giving four rows.
        assertEquals(4, DatabaseUtils.queryNumEntries(SQL_DataBaseManager.getInstance().openDatabase(), SQL_DataBaseHelper.TABLE_REPORT_FILES));
        // Matches the open above, so the connection count returns to zero.
        SQL_DataBaseManager.getInstance().closeDatabase();
    }
}
