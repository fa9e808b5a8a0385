/*
 * Drives each report type end to end. A TrackingServer is started before every test and stopped
 * after it. run hands a report for both test trackers over one whole day to
 * ReportTestSupport.runActivity, and the files it shows are read back as CSV, XLSX or PDF text and
 * checked for known rows. The readers chosen show that format 0 is PDF, 1 is CSV and 2 is XLSX;
 * save type 1 gives one file per tracker and 0 one shared file. Most tests end with a second run
 * writing one workbook per tracker, to check each workbook's layout.
 */
package com.app.rtt.reports;

import static com.app.rtt.reports.ReportTestSupport.csvText;
import static com.app.rtt.reports.ReportTestSupport.pdfText;
import static com.app.rtt.reports.ReportTestSupport.shownFiles;
import static com.app.rtt.reports.ReportTestSupport.xlsxLayout;
import static com.app.rtt.reports.ReportTestSupport.xlsxText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.app.rtt.stubserver.TrackingServer;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfObject;
import com.itextpdf.text.pdf.PdfReader;

import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One run of each job through ReportActivity against the tracking-server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {

    /**
     * Started anew for each test from the report-data.json resource, so no test sees another
     * test's server.
     */
    private TrackingServer server;

    @Before
    public void startServer() throws Exception {
        server = ReportTestSupport.startServer(new File(getClass().getResource("/report-data.json").toURI()), "tester", "secret");
    }

    @After
    public void stopServer() {
        // JUnit runs this after failing tests too, so every started server is stopped.
        server.stop();
    }

    private static Map<String, Object> fields(String... keyValues) {
        Map<String, Object> fields = new HashMap<>();
        // Arguments pair up as key and value. A later duplicate key replaces the earlier one, and
        // an odd count throws.
        for (int i = 0; i < keyValues.length; i += 2) {
            fields.put(keyValues[i], keyValues[i + 1]);
        }
        return fields;
    }

    /** Runs the template on both trackers for 2026-02-01 and returns the recorded files. */
    private static List<File> run(Report.ReportType type, int format, int saveType, Map<String, Object> fields) throws Exception {
        // Parses in the default time zone, so the period is one local day from its first second to
        // its last.
        SimpleDateFormat format0 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String shown = ReportTestSupport.runActivity(ReportTestSupport.report(type, format, saveType, fields, "t1code", "t2code"),
                format0.parse("2026-02-01 00:00:00").getTime(), format0.parse("2026-02-01 23:59:59").getTime());
        List<File> files = shownFiles(shown);
        // The shown text is the failure message, so a wrong file count prints what the activity
        // reported.
        assertEquals(shown, saveType == 1 ? 2 : 1, files.size());
        for (File file : files) {
            assertTrue(file.getName(), file.length() > 0);
        }
        return files;
    }

    /** A workbook whose sheet starts at the top and whose default cell style is untouched. */
    private static final String PLAIN_TOP = "first row 0, GENERAL, font 0";

    /** Runs the template with one XLSX file per tracker; each file is a workbook of its own. */
    private static void assertEachWorkbookStartsAtTheTop(Report.ReportType type, Map<String, Object> fields) throws Exception {
        for (File file : run(type, 2, 1, fields)) {
            assertEquals(file.getName(), PLAIN_TOP, xlsxLayout(file));
        }
    }

    /** The volume ranges that the workbook's charts plot, such as "$C$8:$C$10". */
    private static Set<String> chartRanges(File file) throws Exception {
        Set<String> ranges = new HashSet<>();
        try (XSSFWorkbook book = new XSSFWorkbook(file)) {
            // Only the first sheet's drawing is searched, and each chart's XML is scanned for
            // absolute column C ranges.
            for (XSSFChart chart : book.getSheetAt(0).getDrawingPatriarch().getCharts()) {
                Matcher range = Pattern.compile("\\$C\\$\\d+:\\$C\\$\\d+").matcher(chart.getCTChart().toString());
                while (range.find()) {
                    // Kept in a set, so two charts plotting the same rows count once; two distinct
                    // ranges mean each chart has its own rows.
                    ranges.add(range.group());
                }
            }
        }
        return ranges;
    }

    /** The one file whose text holds the given IMEI. */
    private static String textOf(List<String> texts, String imei) {
        // Files come back in no fixed order, so each one is picked by the tracker's IMEI in its
        // text.
        for (String text : texts) {
            if (text.contains(imei)) {
                return text;
            }
        }
        throw new AssertionError("No file of " + imei);
    }

    @Test
    public void movementReportSplitsMovesAndStops() throws Exception {
        Map<String, Object> fields = fields("move_min_speed", "3", "oil_report_type", "0");
        String csv = csvText(run(Report.ReportType.MOVEMENT, 1, 0, fields).get(0));
        // The first move lasts 20 minutes, at an average of 45.00 km/h over 6.76 km; the stop row
        // carries its position instead of speed and distance.
        assertTrue(csv, csv.contains("08:00:00;08:20:00;20 min 0 s;Movement;;45.00;6.76;"));
        assertTrue(csv, csv.contains("08:20:00;09:10:00;50 min 0 s;Stop;55.8,37.7;"));
        // In one shared CSV both trackers appear, each under its own header line.
        assertTrue(csv, csv.contains("Tracker: Van 2 (GT-2), IMEI 350000000000002"));
        // The same fields run once more as separate workbooks for the layout check.
        assertEachWorkbookStartsAtTheTop(Report.ReportType.MOVEMENT, fields);
    }

    @Test
    public void fuelByNormsReportUsesTheNormOfTheSpeed() throws Exception {
        List<String> texts = new ArrayList<>();
        // Each workbook of this run is checked for the plain layout inside the loop, so no second
        // run is needed.
        for (File file : run(Report.ReportType.OIL, 2, 1, fields("oil_report_type", "0", "oil_min_rate", "10", "oil_max_rate", "20"))) {
            texts.add(xlsxText(file));
            assertEquals(file.getName(), PLAIN_TOP, xlsxLayout(file));
        }
        // 6.76 km at an average of 45 km/h, at the norm above 20 km/h of 10 l/100 km.
        assertTrue(textOf(texts, "350000000000001").contains("Fuel consumed: 0.68"));
        assertTrue(textOf(texts, "350000000000002").contains("Fuel consumed: 0.00"));
    }

    @Test
    public void fuelBySensorReportFindsRefuelsAndDrawsTheChart() throws Exception {
        List<String> texts = new ArrayList<>();
        int images = 0;
        // Sensor mode reads the "fuel" port, and a level change above 10 counts as an event, as
        // ReportRulesTest traces.
        Map<String, Object> fields = fields("oil_report_type", "1", "oil_input_num", "fuel", "oil_input_change_value", "10");
        for (File file : run(Report.ReportType.OIL, 0, 1, fields)) {
            texts.add(pdfText(file));
            PdfReader reader = new PdfReader(file.getAbsolutePath());
            // Every object in the file's cross-reference table is visited, and image streams are
            // counted across both PDFs, so the two charts give two in total.
            for (int i = 0; i < reader.getXrefSize(); i++) {
                PdfObject object = reader.getPdfObject(i);
                if (object instanceof PRStream && PdfName.IMAGE.equals(((PRStream) object).get(PdfName.SUBTYPE))) {
                    images++;
                }
            }
            reader.close();
        }
        // A refuel of 32 takes Truck 1 from 48 to 80.
        assertTrue(textOf(texts, "350000000000001").contains("2026-02-01 09:00:00 80.00 Refuel 32.00 48.00 80.00"));
        // Van 2's drain is measured from its own stop (60), not from Truck 1's last stop (78).
        String van = textOf(texts, "350000000000002");
        assertTrue(van, van.contains("2026-02-01 08:40:00 40.00 Drain 20.00 60.00 40.00 0.00"));
        assertEquals(2, images);
        // In one shared workbook each tracker's chart plots its own rows.
        assertEquals(2, chartRanges(run(Report.ReportType.OIL, 2, 0, fields).get(0)).size());
        assertEachWorkbookStartsAtTheTop(Report.ReportType.OIL, fields);
    }

    @Test
    public void geozoneReportListsEntriesAndExits() throws Exception {
        Map<String, Object> fields = fields("geo_form_type", "0", "geo_sort_type", "0", "geo_event_type", "2", "geo_time_calc", "true");
        String text = xlsxText(run(Report.ReportType.GEOZONE, 2, 0, fields).get(0));
        // xlsxText joins a row's cells with '|', so each check names zone, event and time in
        // column order.
        assertTrue(text, text.contains("Site A|Entry|08:20:00|"));
        assertTrue(text, text.contains("Site A|Exit|09:10:00|~40 min 0 s|"));
        assertTrue(text, text.contains("Depot|Entry|09:00:00|"));
        assertEachWorkbookStartsAtTheTop(Report.ReportType.GEOZONE, fields);
    }

    @Test
    public void motoHoursReportListsEngineRuns() throws Exception {
        List<String> texts = new ArrayList<>();
        // The "ign" port is read with 1 as engine on and 0 as engine off; all values are given as
        // strings, as the template stores them.
        Map<String, Object> fields = fields("moto_param_name", "ign", "moto_engine_on", "1", "moto_engine_off", "0",
                "moto_more_value", "-1", "move_min_speed", "3");
        for (File file : run(Report.ReportType.MOTO_HOURS, 1, 1, fields)) {
            texts.add(csvText(file));
        }
        String truck = textOf(texts, "350000000000001");
        // Each row starts with its run number after a line break, so "\n1;" matches only the first
        // run.
        assertTrue(truck, truck.contains("\n1;2026-02-01;08:00:00;"));
        assertTrue(truck, truck.contains("\n2;2026-02-01;09:00:00;"));
        assertTrue(truck, truck.contains("Engine time: 20 min 0 s"));
        // Van 2's engine counter starts at 0, not at Truck 1's final counter.
        String van = textOf(texts, "350000000000002");
        assertTrue(van, van.contains("\n1;2026-02-01;08:30:00;"));
        assertTrue(van, van.contains(";10 min 0 s;0;10 min 0 s;0;0;10 min 0 s;"));
        assertEachWorkbookStartsAtTheTop(Report.ReportType.MOTO_HOURS, fields);
    }

    @Test
    public void statObjectsReportCountsVisitsOfTheServersObjects() throws Exception {
        Map<String, Object> fields = fields("stat_report_type", "0", "stat_calc_type", "1", "stat_radius", "0.5", "stat_obj_assinged", "");
        String text = pdfText(run(Report.ReportType.STATS, 0, 0, fields).get(0));
        assertTrue(text, text.contains("Time inside: 50 min 0 s"));
        assertTrue(text, text.contains("Visits: 2"));
        assertEachWorkbookStartsAtTheTop(Report.ReportType.STATS, fields);
    }

    @Test
    public void parameterReportListsValuesOverTheMaximum() throws Exception {
        Map<String, Object> fields = fields("param_report_type", "0", "param_field_name", "temp", "param_max_value", "85",
                "param_min_value", "", "param_deviation", "");
        String csv = csvText(run(Report.ReportType.PARAMS, 1, 0, fields).get(0));
        // The header line states the parameter and its condition, with the maximum of 85 printed
        // to two decimals.
        assertTrue(csv, csv.contains("Parameter: temp, condition: Max > 85.00"));
        assertTrue(csv, csv.contains("\n08:40:00;90.00;"));
        // No reading below the maximum, such as 30.00, is listed.
        assertFalse(csv, csv.contains("30.00;"));
        assertEachWorkbookStartsAtTheTop(Report.ReportType.PARAMS, fields);
        // A sensor port holds its value as DeviceModel.BigData; Truck 1's fuel rises to 80 at 09:00.
        fields.put("param_field_name", "fuel");
        fields.put("param_max_value", "70");
        csv = csvText(run(Report.ReportType.PARAMS, 1, 0, fields).get(0));
        assertTrue(csv, csv.contains("\n09:00:00;80.00;"));
        assertFalse(csv, csv.contains(";48.00;"));
    }

    @Test
    public void eventsReportWritesAFileForEachTracker() throws Exception {
        List<String> texts = new ArrayList<>();
        for (File file : run(Report.ReportType.EVENTS, 2, 1, fields())) {
            texts.add(xlsxText(file));
            // The layout is checked inside this loop, so no second run is needed.
            assertEquals(file.getName(), PLAIN_TOP, xlsxLayout(file));
        }
        String truck = textOf(texts, "350000000000001");
        assertTrue(truck, truck.contains("Tracker: Truck 1 (GT-1), IMEI 350000000000001|"));
        assertTrue(truck, truck.contains("Overspeed|Speed over limit|08:05:00|"));
        assertTrue(truck, truck.contains("Zone exit|Left Site A|09:05:00|"));
        assertFalse(truck, truck.contains("Alarm button pressed"));
        String van = textOf(texts, "350000000000002");
        // Van 2's file opens a date group before its only event, an alarm button press that Truck
        // 1's file lacks.
        assertTrue(van, van.contains("\nDate: 2026-02-01|\nAlarm button|Alarm button pressed|08:45:00|"));
    }
}
