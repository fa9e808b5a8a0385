/*
 * Test helpers built around ReportActivity under Robolectric. startServer launches TrackingServer
 * on a free port and commits its address, the credentials and a fixed device list into the default
 * shared preferences, so it must run before runActivity. report wraps the arguments in a Report,
 * and runActivity starts the activity with that report and period, then polls its on-screen text.
 * shownFiles pulls file paths out of that text, and the csv/xlsx/pdf readers turn those files back
 * into plain text for comparison.
 */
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

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** Starts the tracking-server replacement and runs ReportActivity on a template, as a person would. */
final class ReportTestSupport {

    /**
     * Committed as pref_devices_list; its two codes match the default "trackers" property used by
     * ReportStart.
     */
    static final String DEVICES = "[{\"code\":\"t1code\",\"imei\":\"350000000000001\",\"name\":\"Truck 1\",\"model\":\"GT-1\"},"
            + "{\"code\":\"t2code\",\"imei\":\"350000000000002\",\"name\":\"Van 2\",\"model\":\"GT-2\"}]";

    private ReportTestSupport() {
    }

    /** Starts the server on the data file and points the app's settings at it. */
    static TrackingServer startServer(File dataFile, String login, String password) throws Exception {
        TrackingServer server = new TrackingServer(dataFile);
        // Port 0 lets the OS pick a free port, and the actual port returned is what goes into the
        // address preference.
        int port = server.start(0);
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the activity started afterwards reads these values.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(WebApi.PREF_SERVER_ADDRESS, "http://127.0.0.1:" + port)
                .putString("pref_lgt_login", login)
                .putString("pref_lgt_passwd", password)
                .putString("pref_devices_list", DEVICES)
                .commit();
        return server;
    }

    static Report report(Report.ReportType type, int format, int saveType, Map<String, Object> fields, String... codes) {
        // Codes go into a HashSet, so duplicates collapse and their order is not kept; the other
        // constructor arguments are fixed.
        return new Report(7, "", type, format, saveType, fields, new HashSet<>(Arrays.asList(codes)), false);
    }

    /** Starts ReportActivity for the period and returns what it shows when it is done. */
    static String runActivity(Report report, long begin, long end) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class)
                .putExtra(ReportActivity.EXTRA_REPORT, report)
                .putExtra(ReportActivity.EXTRA_BEGIN, begin)
                .putExtra(ReportActivity.EXTRA_END, end);
        ActivityController<ReportActivity> controller = Robolectric.buildActivity(ReportActivity.class, intent).setup();
        // Polls every 50 ms for up to 120000 ms (two minutes). Each pass idles the main looper so
        // tasks posted to it can update the view. The loop stops at the first non-empty text and
        // returns an empty string if the deadline passes.
        long deadline = System.currentTimeMillis() + 120000;
        String text = "";
        while (text.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            text = shownText(controller.get());
        }
        return text;
    }

    /** The files that the activity lists as recorded ("name: path" lines). */
    static List<File> shownFiles(String shown) {
        List<File> files = new ArrayList<>();
        for (String line : shown.split("\n")) {
            // Only lines with ": /" after at least one character count, and at + 2 keeps the
            // leading slash. For example, "CSV: /tmp/r.csv" has at = 3 and yields /tmp/r.csv.
            int at = line.indexOf(": /");
            if (at > 0) {
                files.add(new File(line.substring(at + 2)));
            }
        }
        return files;
    }

    static String csvText(File file) throws Exception {
        // The whole file is decoded as windows-1251, not UTF-8.
        return new String(Files.readAllBytes(file.toPath()), "windows-1251");
    }

    /** Every cell of the workbook as text, a row a line, cells joined by "|". */
    static String xlsxText(File file) throws Exception {
        StringBuilder text = new StringBuilder();
        DataFormatter formatter = new DataFormatter();
        // Row and cell iteration visits only rows and cells that exist in the sheet, so an absent
        // cell adds no empty field. Each cell ends with "|", so a two-cell row reads "a|b|"
        // followed by a newline.
        try (XSSFWorkbook book = new XSSFWorkbook(file)) {
            for (Sheet sheet : book) {
                for (Row row : sheet) {
                    for (Cell cell : row) {
                        text.append(formatter.formatCellValue(cell)).append('|');
                    }
                    text.append('\n');
                }
            }
        }
        return text.toString();
    }

    /** Where the sheet starts and the workbook's default cell style, "first row 0, GENERAL, font 0" when untouched. */
    static String xlsxLayout(File file) throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook(file)) {
            // Style index 0 is the workbook's default cell style.
            XSSFCellStyle plain = book.getCellStyleAt(0);
            return "first row " + book.getSheetAt(0).getFirstRowNum() + ", " + plain.getAlignmentEnum() + ", font " + plain.getFontIndex();
        }
    }

    static String pdfText(File file) throws Exception {
        PdfReader reader = new PdfReader(file.getAbsolutePath());
        StringBuilder text = new StringBuilder();
        // iText numbers pages from 1, so the loop runs from 1 to the page count inclusive.
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(PdfTextExtractor.getTextFromPage(reader, page)).append('\n');
        }
        reader.close();
        return text.toString();
    }

    private static String shownText(ReportActivity activity) {
        // Expects the content view's first child to be a TextView; any other view throws
        // ClassCastException.
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }
}
