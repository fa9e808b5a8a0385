package com.app.rtt.reports;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.google.gson.Gson;
import com.itextpdf.text.Anchor;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONException;

/**
 * Static helpers that write statistics reports as CSV, XLSX or PDF files.
 */
public class ReportMethods {
    /**
     * Writes a statistics report for every device in motoRows, in the format chosen by
     * report.getFileFormat(): 1 is CSV, 2 is XLSX and 0 is PDF. When getSaveReportType() is 1,
     * each device gets its own file, which is closed and passed to saveReportToDb inside the loop.
     * For any other value, all devices share one file that is created for the first device
     * written. That file is finished and recorded as a ReportFile after the loop. Returns true
     * only when report is null. Every other path returns false, even when no file was written.
     */
    public static boolean generateStatReportFile(Context context,
                                                 Report report,
                                                 HashMap<Commons.DeviceInfo, List<ReportViewModel.StatRow>> motoRows,
                                                 List<StatObject> statObjects,
                                                 String reportDates,
                                                 String beginDate,
                                                 String endDate,
                                                 String Tag) {
        BaseFont baseFont = null;
        XSSFWorkbook xlsBook = null;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String sheetName = "";
        // A null report writes nothing and makes the method return true.
        if(report == null)
            return true;

        sheetName = getSheetName(context, report);

        File reportFile = null;
        double totalInputLat = 0;
        double totalInputLon = 0;
        double totalOutputLat = 0;
        double totalOutputLon = 0;
        String totalInputAddress = "";
        String totalOutputAddress = "";
        long timeOfEvent = 0;

        XSSFSheet xlsSheet = null;

        // statType keeps its value across devices. It is taken from the "stat_report_type" field.
        // A value of 0 selects the per-device layout, where a device header is followed by one
        // block per stat object. Any other value selects the per-object layout, where an object
        // header is followed by one block per tracker.
        int statType = 0;

        OutputStreamWriter streamWriter = null;
        Document document = null;
        // row is the next XLSX row index. Nothing inside the loop resets it, so in shared-file
        // mode each device's block continues below the previous device's block on the same sheet.
        int row = 0;

        baseFont = getBaseFont(report);

        String appFolder = preferences.getString("pref_app_folder", "");
        // Set once the object header has been written to a shared PDF, so later devices do not
        // repeat it.
        boolean headerWrite = false;

        // HashMap iteration order is not defined, so the order of devices inside a shared file can
        // differ between runs with the same input.
        for (Map.Entry<Commons.DeviceInfo, List<ReportViewModel.StatRow>> statMap : motoRows.entrySet()) {
            if (statMap != null) {
                Commons.DeviceInfo deviceInfo = statMap.getKey();
                List<ReportViewModel.StatRow> statRowList = statMap.getValue();

                // Only STATS reports produce output. For other types the loop writes nothing, and
                // the block after the loop records nothing because reportFile stays null.
                if (deviceInfo != null && statRowList != null && report != null && report.getReportType() == Report.ReportType.STATS) {
                    if (report.getFields().get("stat_report_type") != null) {
                        String toString = String.valueOf(report.getFields().get("stat_report_type"));
                        if (toString != null && !toString.isEmpty()) {
                            try {
                                // If parsing fails, statType keeps its previous value, which is
                                // initially 0 and so selects the per-device layout.
                                statType = Integer.parseInt(toString);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    if (report.getFields().get("stat_calc_type") != null) {
                        String toString = String.valueOf(report.getFields().get("stat_calc_type"));
                        if (toString != null && !toString.isEmpty()) {
                            try {
                                Integer.parseInt(toString);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    // In shared mode the CSV file and its writer are created once, for the first
                    // device that reaches this point, and later devices append to them.
                    if (report.getFileFormat() == 1) {
                        try {
                            if (report.getSaveReportType() == 1) {
                                reportFile = ReportMethods.createReportFile(report, appFolder, ".csv", deviceInfo, reportDates, Tag);
                                // The CSV is encoded as windows-1251. OutputStreamWriter
                                // substitutes characters that this charset cannot encode rather
                                // than failing.
                                streamWriter = new OutputStreamWriter(new FileOutputStream(reportFile), "CP1251");
                            } else {
                                if (reportFile == null && streamWriter == null) {
                                    reportFile = ReportMethods.createReportFile(report, appFolder, ".csv", deviceInfo, reportDates, Tag);
                                    streamWriter = new OutputStreamWriter(new FileOutputStream(reportFile), "CP1251");
                                }
                            }

                            if (statType == 0) {
                                // Newlines in resource strings become spaces, so each header or
                                // footer stays on one CSV line.
                                streamWriter.append(context.getString(R.string.report_stat_header
                                        , beginDate + " - " + endDate
                                        , deviceInfo.GetDeviceName()
                                        , deviceInfo.GetModel()
                                        , deviceInfo.getImei()).replace("\n", " ") + "\n\n");

                                for (int i = 0; i < statRowList.size(); i++) {
                                    ReportViewModel.StatRow statRow = statRowList.get(i);

                                    streamWriter.append(context.getString(R.string.stat_object_title_report
                                            , statRow.getName()
                                            , statRow.getLatitude() + ";" + statRow.getLongitude()
                                            , statRow.getLink()).replace("\n", " ") + "\n\n");
                                    // Non-null header entries are joined with ";". For example,
                                    // {"A", null, "B"} gives "A;B", so the CSV header can have
                                    // fewer fields than the data rows when an entry is null.
                                    String[] headerArray = context.getResources().getStringArray(R.array.report_stat_tracker_col_header);

                                    String header = "";

                                    for (int ii = 0; ii < headerArray.length; ii++) {
                                        if (headerArray[ii] != null) {
                                            if (!header.isEmpty()) {
                                                header += ";";
                                            }
                                            header += headerArray[ii];
                                        }
                                    }

                                    streamWriter.append(header + "\n\n");

                                    // The branch is chosen by getEventsCount(), but the rows come
                                    // from getEventList(). The footer also prints
                                    // getEventsCount(), not the number of rows written.
                                    if (statRow.getEventsCount() != 0) {
                                        Iterator<ReportViewModel.StatEvent> statEventIterator = statRow.getEventList().iterator();

                                        String colum = "";
                                        long resTime = 0;

                                        // These per-event values are reset for every stat row.
                                        // They hold only the last event's coordinates and address
                                        // and are not sums.
                                        totalInputLat = 0;
                                        totalInputLon = 0;
                                        totalOutputLat = 0;
                                        totalOutputLon = 0;
                                        totalInputAddress = "";
                                        totalOutputAddress = "";
                                        timeOfEvent = 0;

                                        while (statEventIterator.hasNext()) {
                                            ReportViewModel.StatEvent statEvent = statEventIterator.next();

                                            // A coordinate of exactly 0 counts as missing, and
                                            // both lat and lon must be non-zero. A point with
                                            // either coordinate equal to 0 is therefore written as
                                            // the turn_on_inside placeholder. The XLSX and PDF
                                            // branches use the same test.
                                            if (statEvent.getInputLat() != 0 && statEvent.getInputLon() != 0) {
                                                totalInputLat = statEvent.getInputLat();
                                                totalInputLon = statEvent.getInputLon();
                                                // The CSV flattens newlines in addresses. The XLSX
                                                // and PDF branches keep them as they are.
                                                totalInputAddress = statEvent.getInputAddress().replace("\n", " ");
                                                colum = statEvent.getStartDate() + " " + statEvent.getStartTime() +
                                                        ";" + totalInputLat + " " + totalInputLon +
                                                        ";" + totalInputAddress;
                                            } else {
                                                // The placeholder is followed by ";;" so this branch
                                                // yields three fields, the same as the date,
                                                // coordinates and address branch. Without them,
                                                // every later column on this CSV line would shift
                                                // left.
                                                colum = context.getString(R.string.turn_on_inside) + ";;";
                                            }
                                            // The input link is written even when the coordinates
                                            // were treated as missing.
                                            colum += ";" + statEvent.getInputLink();

                                            if (statEvent.getOutputLat() != 0 && statEvent.getOutputLon() != 0) {
                                                totalOutputLat = statEvent.getOutputLat();
                                                totalOutputLon = statEvent.getOutputLon();
                                                totalOutputAddress = statEvent.getOutputAddress().replace("\n", " ");
                                                colum += ";" + statEvent.getStopDate() + " " + statEvent.getStopTime() +
                                                        ";" + totalOutputLat + " " + totalOutputLon +
                                                        ";" + totalOutputAddress;
                                            } else {
                                                colum += ";" + context.getString(R.string.turn_off_inside) + ";;";
                                            }
                                            colum += ";" + statEvent.getOutputLink() +
                                                    ";" + Commons.getDurationBreakdown(context, statEvent.getTimeInside());

                                            // The per-event time inside is summed over this stat
                                            // row. The footer shows that total next to the event
                                            // count.
                                            resTime += statEvent.getTimeInside();

                                            streamWriter.append(colum + "\n");
                                        }

                                        streamWriter.append(context.getString(R.string.stat_object_event_footer
                                                , String.valueOf(statRow.getEventsCount())
                                                , Commons.getDurationBreakdown(context, resTime)).replace("\n", " ") + "\n\n");
                                    } else {
                                        streamWriter.append(context.getString(R.string.stat_object_no_events) + "\n\n");
                                    }
                                }
                            } else {
                                // Per-object CSV layout. It uses the same event rows as the
                                // per-device branch above, but under a tracker title instead of an
                                // object title.
                                Set<String> assignedList = null;
                                String assignedTrackers = (String) report.getFields().get("stat_obj_assinged");

                                if (assignedTrackers != null) {
                                    Gson gson = new Gson();
                                    if (!assignedTrackers.isEmpty()) {
                                        // Gson reads a raw Set.class into a set of generic JSON
                                        // values. The lookup below compares entries with
                                        // String.valueOf(object.getId()), so only entries stored
                                        // as JSON strings can match. A JSON number is read as a
                                        // Double and never equals a String.
                                        assignedList = gson.fromJson(assignedTrackers, Set.class);
                                    }
                                }

                                String title = "";
                                String address = "";
                                String ownerLink = "";
                                if (statObjects != null) {
                                    if (statObjects.size() != 0 && assignedList != null && assignedList.size() != 0) {
                                        // The first stat object whose id is in the assigned set
                                        // supplies the header, and the break ignores any other
                                        // matches.
                                        for (StatObject object : statObjects) {
                                            if (assignedList.contains(String.valueOf(object.getId()))) {
                                                title = object.getName();
                                                // Unlike the XLSX and PDF branches, the pair is
                                                // joined with "-". In this CSV, ";" would be read as
                                                // a field separator.
                                                address = object.getLat() + "-" + object.getLon();
                                                // The link uses the HTTPS domain path when no
                                                // monitoring platform is set, or when the platform
                                                // equals the main domain, and the saved login does
                                                // not contain "*". Every other case uses the
                                                // monitoring platform's HTTP address.
                                                if ((WebApi.getMonitoringPlatform(context, "").equals("") ||
                                                        WebApi.equalMainDomain(WebApi.getMonitoringPlatform(context, ""))) &&
                                                        !preferences.getString("pref_lgt_login", "").contains("*")) {
                                                    ownerLink = WebApi.getHttpsDomainPath(context) + "/default.php?ch=maps&coo=" + object.getLat() + "," + object.getLon() + "&z=13&t=osm";
                                                } else {
                                                    ownerLink = WebApi.getHttpMonitoringPlatform(context) + "/default.php?ch=maps&coo=" + object.getLat() + "," + object.getLon() + "&z=13&t=osm";
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }

                                streamWriter.append(context.getString(R.string.report_stat_object_header
                                        , beginDate + " - " + endDate
                                        , title
                                        , address
                                        , ownerLink).replace("\n", " ") + "\n\n");

                                // With no tracker rows, only this line follows the object header,
                                // and the loop below writes nothing.
                                if (statRowList.size() == 0) {
                                    streamWriter.append(context.getString(R.string.stat_object_no_trackers) + "\n\n");
                                }

                                for (int i = 0; i < statRowList.size(); i++) {
                                    ReportViewModel.StatRow statRow = statRowList.get(i);

                                    streamWriter.append(context.getString(R.string.stat_tracker_title_report, statRow.getName(), statRow.getImei()).replace("\n", " ") + "\n\n");

                                    String[] headerArray = context.getResources().getStringArray(R.array.report_stat_tracker_col_header);

                                    String header = "";

                                    for (int ii = 0; ii < headerArray.length; ii++) {
                                        if (headerArray[ii] != null) {
                                            if (!header.isEmpty()) {
                                                header += ";";
                                            }
                                            header += headerArray[ii];
                                        }
                                    }

                                    streamWriter.append(header + "\n\n");

                                    if (statRow.getEventsCount() != 0) {
                                        Iterator<ReportViewModel.StatEvent> statEventIterator = statRow.getEventList().iterator();

                                        String colum = "";
                                        long resTime = 0;

                                        totalInputLat = 0;
                                        totalInputLon = 0;
                                        totalOutputLat = 0;
                                        totalOutputLon = 0;
                                        totalInputAddress = "";
                                        totalOutputAddress = "";
                                        timeOfEvent = 0;

                                        while (statEventIterator.hasNext()) {
                                            ReportViewModel.StatEvent statEvent = statEventIterator.next();

                                            if (statEvent.getInputLat() != 0 && statEvent.getInputLon() != 0) {
                                                totalInputLat = statEvent.getInputLat();
                                                totalInputLon = statEvent.getInputLon();
                                                totalInputAddress = statEvent.getInputAddress().replace("\n", " ");
                                                colum = statEvent.getStartDate() + " " + statEvent.getStartTime() +
                                                        ";" + totalInputLat + " " + totalInputLon +
                                                        ";" + totalInputAddress;
                                            } else {
                                                colum = context.getString(R.string.turn_on_inside) + ";;";
                                            }
                                            colum += ";" + statEvent.getInputLink();

                                            if (statEvent.getOutputLat() != 0 && statEvent.getOutputLon() != 0) {
                                                totalOutputLat = statEvent.getOutputLat();
                                                totalOutputLon = statEvent.getOutputLon();
                                                totalOutputAddress = statEvent.getOutputAddress().replace("\n", " ");
                                                colum += ";" + statEvent.getStopDate() + " " + statEvent.getStopTime() +
                                                        ";" + totalOutputLat + " " + totalOutputLon +
                                                        ";" + totalOutputAddress;
                                            } else {
                                                colum += ";" + context.getString(R.string.turn_off_inside) + ";;";
                                            }
                                            colum += ";" + statEvent.getOutputLink() +
                                                    ";" + Commons.getDurationBreakdown(context, statEvent.getTimeInside());

                                            resTime += statEvent.getTimeInside();

                                            streamWriter.append(colum + "\n");
                                        }

                                        streamWriter.append(context.getString(R.string.stat_object_event_footer
                                                , String.valueOf(statRow.getEventsCount())
                                                , Commons.getDurationBreakdown(context, resTime)).replace("\n", " ") + "\n\n");

                                    } else {
                                        streamWriter.append(context.getString(R.string.stat_object_no_events) + "\n\n");
                                    }
                                }
                            }

                            // In per-device mode the writer is closed before saveReportToDb, so
                            // the recorded file is complete. It is then nulled so that no later
                            // code reuses a closed writer.
                            if (report.getSaveReportType() == 1) {
                                streamWriter.close();
                                streamWriter = null;
                                saveReportToDb(report, reportFile, deviceInfo, beginDate, endDate, Tag);
                            }
                        } catch (IOException exception) {
                            exception.printStackTrace();
                        }
                    }

                    // A per-device workbook names its sheet after the report type. The shared
                    // workbook uses getSheetName, which is computed once before the loop.
                    if (report.getFileFormat() == 2) {
                        if (report.getSaveReportType() == 1) {
                            reportFile = ReportMethods.createReportFile(report, appFolder, ".xlsx", deviceInfo, reportDates, Tag);
                            xlsBook = new XSSFWorkbook();
                            xlsSheet = xlsBook.createSheet(report.getReportTypeToString(context));
                            xlsSheet.setDefaultColumnWidth(30);
                        } else {
                            if (reportFile == null && xlsBook == null) {
                                reportFile = ReportMethods.createReportFile(report, appFolder, ".xlsx", deviceInfo, reportDates, Tag);
                                xlsBook = new XSSFWorkbook();
                                xlsSheet = xlsBook.createSheet(sheetName);
                                xlsSheet.setDefaultColumnWidth(30);
                            }
                        }

                        // The guard skips XLSX output when the workbook or sheet was never
                        // created.
                        if (xlsBook != null && xlsSheet != null) {
                            XSSFFont reportFontHeader = xlsBook.createFont();
                            reportFontHeader.setFontName("Calibri");
                            reportFontHeader.setFontHeightInPoints((short) 16);
                            reportFontHeader.setColor(IndexedColors.BLACK.getIndex());

                            XSSFFont reportFontTitle = xlsBook.createFont();
                            reportFontTitle.setFontName("Calibri");
                            reportFontTitle.setFontHeightInPoints((short) 12);
                            reportFontTitle.setColor(IndexedColors.BLUE.getIndex());

                            XSSFFont reportFontTable = xlsBook.createFont();
                            reportFontTable.setFontName("Calibri");
                            reportFontTable.setFontHeightInPoints((short) 12);
                            reportFontTable.setColor(IndexedColors.BLACK.getIndex());

                            // These fonts and styles are created again for every device. In shared
                            // mode they pile up in the same workbook.
                            DataFormat format = xlsBook.createDataFormat();
                            CellStyle cellStyle1 = xlsBook.createCellStyle();
                            cellStyle1.setDataFormat(format.getFormat("0.00"));
                            cellStyle1.setFont(reportFontTable);

                            CellStyle cellStyle2 = xlsBook.createCellStyle();
                            cellStyle2.setFont(reportFontTitle);
                            cellStyle2.setAlignment(HorizontalAlignment.CENTER);

                            CellStyle cellStyle3 = xlsBook.createCellStyle();
                            cellStyle3.setFont(reportFontHeader);
                            cellStyle3.setAlignment(HorizontalAlignment.CENTER);

                            CellStyle cellStyle4 = xlsBook.createCellStyle();
                            cellStyle4.setFont(reportFontTitle);
                            cellStyle4.setAlignment(HorizontalAlignment.LEFT);

                            if (statType == 0) {
                                String title = context.getString(R.string.report_stat_header
                                        , beginDate + " - " + endDate
                                        , deviceInfo.GetDeviceName()
                                        , deviceInfo.GetModel()
                                        , deviceInfo.getImei());


                                // Each line of the multi-line header gets its own row, with the
                                // text in column 4 and the header style.
                                String[] mass = title.split("\n");
                                for (String value : mass) {
                                    XSSFRow xlsRow = xlsSheet.createRow(row);

                                    setXlsCellMessage(xlsRow, reportFontHeader, 4, value, HorizontalAlignment.CENTER);

                                    // getCell(4) relies on setXlsCellMessage having created the
                                    // cell at that index. POI returns null for a cell that was
                                    // never created.
                                    xlsRow.getCell(4).setCellStyle(cellStyle3);
                                    row++;
                                }

                                String[] headerArray = context.getResources().getStringArray(R.array.report_stat_tracker_col_header);

                                if (statRowList.size() != 0) {
                                    for (int i = 0; i < statRowList.size(); i++) {
                                        ReportViewModel.StatRow statRow = statRowList.get(i);

                                        title = context.getString(R.string.stat_object_title_report
                                                , statRow.getName()
                                                , statRow.getLatitude() + ";" + statRow.getLongitude()
                                                , statRow.getLink());

                                        // Leaves an empty row between the previous block and this
                                        // stat object's title.
                                        row++;
                                        mass = title.split("\n");
                                        if (mass != null) {
                                            for (String value : mass) {
                                                XSSFRow xlsRow = xlsSheet.createRow(row);

                                                setXlsCellMessage(xlsRow, reportFontTitle, 0, value, HorizontalAlignment.CENTER);
                                                // The merge runs from column 0 to column
                                                // headerArray.length, which is one column past the
                                                // last header cell. For example, nine headers occupy
                                                // columns 0 to 8, and this region covers 0 to 9.
                                                xlsSheet.addMergedRegion(new CellRangeAddress(row, row, 0, headerArray.length));

                                                row++;
                                            }
                                        }

                                        row++;

                                        // Header cells are packed to the left and skip null
                                        // entries, so a null entry shifts the headers relative to
                                        // the nine data columns.
                                        XSSFRow xlsRowHead = xlsSheet.createRow(row);
                                        int cellCount = 0;
                                        for (int ii = 0; ii < headerArray.length; ii++) {
                                            if (headerArray[ii] != null) {
                                                setXlsCellMessage(xlsRowHead, reportFontTitle, cellCount, headerArray[ii], HorizontalAlignment.CENTER);

                                                xlsRowHead.getCell(cellCount).setCellStyle(cellStyle2);
                                                cellCount++;
                                            }
                                        }

                                        if (statRow.getEventsCount() != 0) {
                                            Iterator<ReportViewModel.StatEvent> statEventIterator = statRow.getEventList().iterator();

                                            totalInputLat = 0;
                                            totalInputLon = 0;
                                            totalOutputLat = 0;
                                            totalOutputLon = 0;
                                            totalInputAddress = "";
                                            totalOutputAddress = "";
                                            timeOfEvent = 0;

                                            while (statEventIterator.hasNext()) {
                                                ReportViewModel.StatEvent statEvent = statEventIterator.next();
                                                // valueCol walks a fixed nine-column layout. Columns
                                                // 0 to 2 hold start time, coordinates and address,
                                                // column 3 the input link, columns 4 to 6 stop time,
                                                // coordinates and address, column 7 the output link
                                                // and column 8 the duration. Both the placeholder
                                                // branches and the data branches advance valueCol by
                                                // three, which keeps the link and duration columns
                                                // in the same place.
                                                int valueCol = 0;
                                                row++;
                                                XSSFRow xlsRowValue = xlsSheet.createRow(row);

                                                if (statEvent.getInputLat() != 0 && statEvent.getInputLon() != 0) {
                                                    setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, statEvent.getStartDate() + " " + statEvent.getStartTime(), HorizontalAlignment.CENTER);
                                                    valueCol++;
                                                    totalInputLat = statEvent.getInputLat();
                                                    totalInputLon = statEvent.getInputLon();
                                                    setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, (totalInputLat + ";" + totalInputLon), HorizontalAlignment.CENTER);
                                                    valueCol++;
                                                    // The address is written as-is, newlines included.
                                                    totalInputAddress = statEvent.getInputAddress();
                                                    setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, totalInputAddress, HorizontalAlignment.CENTER);
                                                    valueCol++;
                                                } else {
                                                    setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, context.getString(R.string.turn_on_inside), HorizontalAlignment.CENTER);
                                                    valueCol++;
                                                    setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, "", HorizontalAlignment.CENTER);
                                                    valueCol++;
                                                    setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, "", HorizontalAlignment.CENTER);
                                                    valueCol++;
                                                }

                                                // The link cell holds the raw input link both as its
                                                // text and as a URL hyperlink, styled left-aligned
                                                // in blue.
                                                XSSFCell cellLink = xlsRowValue.createCell(valueCol);
                                                cellLink.setCellStyle(cellStyle4);
                                                CreationHelper creationHelper = xlsBook.getCreationHelper();
                                                Hyperlink hyperlink = creationHelper.createHyperlink(HyperlinkType.URL);
                                                hyperlink.setAddress(statEvent.getInputLink());
                                                hyperlink.setLabel(statEvent.getInputLink());
                                                cellLink.setHyperlink(hyperlink);
                                                cellLink.setCellValue(statEvent.getInputLink());
                                                valueCol++;

                                                if (statEvent.getOutputLat() != 0 && statEvent.getOutputLon() != 0) {
                                                    setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, statEvent.getStopDate() + " " + statEvent.getStopTime(), HorizontalAlignment.CENTER);
                                                    valueCol++;
                                                    totalOutputLat = statEvent.getOutputLat();
                                                    totalOutputLon = statEvent.getOutputLon();
                                                    setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, (totalOutputLat + ";" + totalOutputLon), HorizontalAlignment.CENTER);
                                                    valueCol++;
                                                    totalOutputAddress = statEvent.getOutputAddress();
                                                    setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, totalOutputAddress, HorizontalAlignment.CENTER);
                                                    valueCol++;
                                                } else {
                                                    setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, context.getString(R.string.turn_off_inside), HorizontalAlignment.CENTER);
                                                    valueCol++;
                                                    setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, "", HorizontalAlignment.CENTER);
                                                    valueCol++;
                                                    setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, "", HorizontalAlignment.CENTER);
                                                    valueCol++;
                                                }

                                                XSSFCell cellLinkOut = xlsRowValue.createCell(valueCol);
                                                cellLinkOut.setCellStyle(cellStyle4);
                                                CreationHelper creationHelper1 = xlsBook.getCreationHelper();
                                                Hyperlink hyperlinkOut = creationHelper1.createHyperlink(HyperlinkType.URL);
                                                hyperlinkOut.setAddress(statEvent.getOutputLink());
                                                hyperlinkOut.setLabel(statEvent.getOutputLink());
                                                cellLinkOut.setHyperlink(hyperlinkOut);
                                                cellLinkOut.setCellValue(statEvent.getOutputLink());
                                                valueCol++;
                                                setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, Commons.getDurationBreakdown(context, statEvent.getTimeInside()), HorizontalAlignment.CENTER);
                                                timeOfEvent += statEvent.getTimeInside();
                                            }

                                            String footer = context.getString(R.string.stat_object_event_footer
                                                    , String.valueOf(statRow.getEventsCount())
                                                    , Commons.getDurationBreakdown(context, timeOfEvent));

                                            // Each footer line gets its own row, merged across the
                                            // table width.
                                            mass = footer.split("\n");
                                            if (mass != null) {
                                                for (String value : mass) {
                                                    row++;
                                                    XSSFRow xlsRow = xlsSheet.createRow(row);

                                                    setXlsCellMessage(xlsRow, reportFontTitle, 0, value, HorizontalAlignment.CENTER);
                                                    xlsSheet.addMergedRegion(new CellRangeAddress(row, row, 0, headerArray.length));
                                                }
                                            }

                                        } else {
                                            String title_text = context.getString(R.string.stat_object_no_events);
                                            // Skips one blank row after the header before the
                                            // no-events message.
                                            row += 2;
                                            XSSFRow xlsRowValue = xlsSheet.createRow(row);
                                            setXlsCellMessage(xlsRowValue, reportFontTitle, 0, title_text, HorizontalAlignment.CENTER);
                                            xlsSheet.addMergedRegion(new CellRangeAddress(row, row, 0, headerArray.length));
                                        }
                                        // Leaves a blank row after each stat object's block.
                                        row++;
                                    }
                                }
                            } else {
                                // Per-object XLSX layout. It finds the object the same way as the
                                // per-object CSV branch, but joins lat and lon with ";" because
                                // this text goes into a cell.
                                String name = "";
                                String address = "";
                                String ownerLink = "";

                                Set<String> assignedList = null;
                                String assignedTrackers = (String) report.getFields().get("stat_obj_assinged");

                                if (assignedTrackers != null) {
                                    Gson gson = new Gson();
                                    if (!assignedTrackers.isEmpty()) {
                                        assignedList = gson.fromJson(assignedTrackers, Set.class);
                                    }
                                }

                                if (statObjects != null) {
                                    if (statObjects.size() != 0 && assignedList != null && assignedList.size() != 0) {
                                        for (StatObject object : statObjects) {
                                            if (assignedList.contains(String.valueOf(object.getId()))) {
                                                name = object.getName();
                                                address = object.getLat() + ";" + object.getLon();
                                                if ((WebApi.getMonitoringPlatform(context, "").equals("") ||
                                                        WebApi.equalMainDomain(WebApi.getMonitoringPlatform(context, ""))) &&
                                                        !preferences.getString("pref_lgt_login", "").contains("*")) {
                                                    ownerLink = WebApi.getHttpsDomainPath(context) + "/default.php?ch=maps&coo=" + object.getLat() + "," + object.getLon() + "&z=13&t=osm";
                                                } else {
                                                    ownerLink = WebApi.getHttpMonitoringPlatform(context) + "/default.php?ch=maps&coo=" + object.getLat() + "," + object.getLon() + "&z=13&t=osm";
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }

                                String title = context.getString(R.string.report_stat_object_header
                                        , beginDate + " - " + endDate
                                        , name
                                        , address
                                        , ownerLink);


                                String[] mass = title.split("\n");
                                for (String value : mass) {
                                    XSSFRow xlsRow = xlsSheet.createRow(row);

                                    setXlsCellMessage(xlsRow, reportFontHeader, 4, value, HorizontalAlignment.CENTER);

                                    xlsRow.getCell(4).setCellStyle(cellStyle3);
                                    row++;
                                }

                                String[] headerArray = context.getResources().getStringArray(R.array.report_stat_tracker_col_header);

                                if (statRowList.size() != 0) {
                                    for (int i = 0; i < statRowList.size(); i++) {
                                        ReportViewModel.StatRow statRow = statRowList.get(i);

                                        title = context.getString(R.string.stat_tracker_title_report, statRow.getName(), statRow.getImei());

                                        row++;
                                        mass = title.split("\n");
                                        if (mass != null) {
                                            for (String value : mass) {
                                                XSSFRow xlsRow = xlsSheet.createRow(row);

                                                setXlsCellMessage(xlsRow, reportFontTitle, 0, value, HorizontalAlignment.CENTER);
                                                xlsSheet.addMergedRegion(new CellRangeAddress(row, row, 0, headerArray.length));

                                                row++;
                                            }
                                        }

                                        row++;

                                        XSSFRow xlsRowHead = xlsSheet.createRow(row);
                                        int cellCount = 0;
                                        for (int ii = 0; ii < headerArray.length; ii++) {
                                            if (headerArray[ii] != null) {
                                                setXlsCellMessage(xlsRowHead, reportFontTitle, cellCount, headerArray[ii], HorizontalAlignment.CENTER);

                                                xlsRowHead.getCell(cellCount).setCellStyle(cellStyle2);
                                                cellCount++;
                                            }
                                        }

                                        if (statRow.getEventsCount() != 0) {
                                            Iterator<ReportViewModel.StatEvent> statEventIterator = statRow.getEventList().iterator();

                                            totalInputLat = 0;
                                            totalInputLon = 0;
                                            totalOutputLat = 0;
                                            totalOutputLon = 0;
                                            totalInputAddress = "";
                                            totalOutputAddress = "";
                                            timeOfEvent = 0;

                                            while (statEventIterator.hasNext()) {
                                                ReportViewModel.StatEvent statEvent = statEventIterator.next();
                                                int valueCol = 0;
                                                row++;
                                                XSSFRow xlsRowValue = xlsSheet.createRow(row);

                                                if (statEvent.getInputLat() != 0 && statEvent.getInputLon() != 0) {
                                                    setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, statEvent.getStartDate() + " " + statEvent.getStartTime(), HorizontalAlignment.CENTER);
                                                    valueCol++;
                                                    totalInputLat = statEvent.getInputLat();
                                                    totalInputLon = statEvent.getInputLon();
                                                    setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, (totalInputLat + ";" + totalInputLon), HorizontalAlignment.CENTER);
                                                    valueCol++;
                                                    totalInputAddress = statEvent.getInputAddress();
                                                    setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, totalInputAddress, HorizontalAlignment.CENTER);
                                                    valueCol++;
                                                } else {
                                                    setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, context.getString(R.string.turn_on_inside), HorizontalAlignment.CENTER);
                                                    valueCol++;
                                                    setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, "", HorizontalAlignment.CENTER);
                                                    valueCol++;
                                                    setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, "", HorizontalAlignment.CENTER);
                                                    valueCol++;
                                                }

                                                XSSFCell cellLink = xlsRowValue.createCell(valueCol);
                                                cellLink.setCellStyle(cellStyle4);
                                                CreationHelper creationHelper = xlsBook.getCreationHelper();
                                                Hyperlink hyperlink = creationHelper.createHyperlink(HyperlinkType.URL);
                                                hyperlink.setAddress(statEvent.getInputLink());
                                                hyperlink.setLabel(statEvent.getInputLink());
                                                cellLink.setHyperlink(hyperlink);
                                                cellLink.setCellValue(statEvent.getInputLink());
                                                valueCol++;

                                                if (statEvent.getOutputLat() != 0 && statEvent.getOutputLon() != 0) {
                                                    setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, statEvent.getStopDate() + " " + statEvent.getStopTime(), HorizontalAlignment.CENTER);
                                                    valueCol++;
                                                    totalOutputLat = statEvent.getOutputLat();
                                                    totalOutputLon = statEvent.getOutputLon();
                                                    setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, (totalOutputLat + ";" + totalOutputLon), HorizontalAlignment.CENTER);
                                                    valueCol++;
                                                    totalOutputAddress = statEvent.getOutputAddress();
                                                    setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, totalOutputAddress, HorizontalAlignment.CENTER);
                                                    valueCol++;
                                                } else {
                                                    setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, context.getString(R.string.turn_off_inside), HorizontalAlignment.CENTER);
                                                    valueCol++;
                                                    setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, "", HorizontalAlignment.CENTER);
                                                    valueCol++;
                                                    setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, "", HorizontalAlignment.CENTER);
                                                    valueCol++;
                                                }

                                                XSSFCell cellLinkOut = xlsRowValue.createCell(valueCol);
                                                cellLinkOut.setCellStyle(cellStyle4);
                                                CreationHelper creationHelper1 = xlsBook.getCreationHelper();
                                                Hyperlink hyperlinkOut = creationHelper1.createHyperlink(HyperlinkType.URL);
                                                hyperlinkOut.setAddress(statEvent.getOutputLink());
                                                hyperlinkOut.setLabel(statEvent.getOutputLink());
                                                cellLinkOut.setHyperlink(hyperlinkOut);
                                                cellLinkOut.setCellValue(statEvent.getOutputLink());
                                                valueCol++;
                                                setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, Commons.getDurationBreakdown(context, statEvent.getTimeInside()), HorizontalAlignment.CENTER);
                                                timeOfEvent += statEvent.getTimeInside();
                                            }

                                            String footer = context.getString(R.string.stat_object_event_footer
                                                    , String.valueOf(statRow.getEventsCount())
                                                    , Commons.getDurationBreakdown(context, timeOfEvent));

                                            mass = footer.split("\n");
                                            if (mass != null) {
                                                for (String value : mass) {
                                                    row++;
                                                    XSSFRow xlsRow = xlsSheet.createRow(row);

                                                    setXlsCellMessage(xlsRow, reportFontTitle, 0, value, HorizontalAlignment.CENTER);
                                                    xlsSheet.addMergedRegion(new CellRangeAddress(row, row, 0, headerArray.length));
                                                }
                                            }

                                        } else {
                                            String title_text = context.getString(R.string.stat_object_no_events);
                                            row += 2;
                                            XSSFRow xlsRowValue = xlsSheet.createRow(row);
                                            setXlsCellMessage(xlsRowValue, reportFontTitle, 0, title_text, HorizontalAlignment.CENTER);
                                            xlsSheet.addMergedRegion(new CellRangeAddress(row, row, 0, headerArray.length));
                                        }
                                        row++;
                                    }
                                } else {
                                    // With no tracker rows, a single no-trackers row is written
                                    // below the header.
                                    String title_text = context.getString(R.string.stat_object_no_trackers);
                                    row++;
                                    XSSFRow xlsRowValue = xlsSheet.createRow(row);
                                    setXlsCellMessage(xlsRowValue, reportFontTitle, 0, title_text, HorizontalAlignment.CENTER);
                                    xlsSheet.addMergedRegion(new CellRangeAddress(row, row, 0, headerArray.length));
                                    row++;
                                }
                            }


                            // In per-device mode the workbook is written and recorded at once.
                            // Shared workbooks are written after the loop.
                            if (report.getSaveReportType() == 1) {
                                saveXlsReport(reportFile, xlsBook);
                                saveReportToDb(report, reportFile, deviceInfo, beginDate, endDate, Tag);
                            }
                        }
                    }

                    // In shared mode reportFile comes from the first device and is not recreated.
                    if (report.getFileFormat() == 0) {
                        if (report.getSaveReportType() == 1) {
                            reportFile = ReportMethods.createReportFile(report, appFolder, ".pdf", deviceInfo, reportDates, Tag);
                        } else {
                            if (reportFile == null) {
                                reportFile = ReportMethods.createReportFile(report, appFolder, ".pdf", deviceInfo, reportDates, Tag);
                            }
                        }

                        // The PDF is written only if createReportFile returned a file that already
                        // exists on disk. Otherwise this device adds nothing to the PDF.
                        if (reportFile != null && reportFile.exists()) {

                            Set<String> assignedList = null;
                            String title = "";
                            String address = "";
                            String ownerLink = "";

                            try {
                                Font fontHeader = new Font(baseFont, 20, Font.BOLD);
                                fontHeader.setColor(BaseColor.BLACK);

                                Font fontTitle = new Font(baseFont, 12, Font.NORMAL);
                                fontTitle.setColor(BaseColor.BLUE);

                                Font fontTableTitle = new Font(baseFont, 12, Font.BOLDITALIC);
                                fontTableTitle.setColor(BaseColor.DARK_GRAY);

                                Font fontTable = new Font(baseFont, 12, Font.NORMAL);
                                fontTable.setColor(BaseColor.BLACK);

                                if (report.getSaveReportType() == 1) {
                                    // Pages are A3 in landscape orientation, which leaves room for
                                    // the nine-column table.
                                    document = new Document(PageSize.A3.rotate());
                                    PdfWriter.getInstance(document, new FileOutputStream(reportFile.getAbsoluteFile()));
                                    document.open();
                                } else {
                                    // In shared mode the document is opened once and stays open
                                    // until after the loop.
                                    if (document == null) {
                                        document = new Document(PageSize.A3.rotate());
                                        PdfWriter.getInstance(document, new FileOutputStream(reportFile.getAbsoluteFile()));
                                        document.open();
                                    }
                                }

                                if (statType == 0) {
                                    String titleText = context.getString(R.string.report_stat_header
                                            , beginDate + " - " + endDate
                                            , deviceInfo.GetDeviceName()
                                            , deviceInfo.GetModel()
                                            , deviceInfo.getImei());

                                    // Unlike the CSV branch, the header keeps its embedded
                                    // newlines, and the paragraph renders them as line breaks.
                                    Paragraph headerTitle = new Paragraph(titleText, fontHeader);
                                    headerTitle.setAlignment(Paragraph.ALIGN_CENTER);
                                    document.add(headerTitle);

                                    String[] headerArray = context.getResources().getStringArray(R.array.report_stat_tracker_col_header);

                                    if (statRowList.size() != 0) {
                                        for (int i = 0; i < statRowList.size(); i++) {
                                            ReportViewModel.StatRow statRow = statRowList.get(i);

                                            // "\n\n" is appended to the link argument, which adds
                                            // blank lines between the title and the table.
                                            title = context.getString(R.string.stat_object_title_report
                                                    , statRow.getName()
                                                    , statRow.getLatitude() + ";" + statRow.getLongitude()
                                                    , statRow.getLink() + "\n\n");

                                            Paragraph trackerRowHeader = new Paragraph(title, fontTableTitle);
                                            trackerRowHeader.setAlignment(Paragraph.ALIGN_LEFT);
                                            trackerRowHeader.setPaddingTop(10);
                                            document.add(trackerRowHeader);

                                            // The table has one column per headerArray entry, null
                                            // entries included, but header cells are added only
                                            // for non-null entries. Each event adds exactly nine
                                            // cells: three input cells, the input link, three
                                            // output cells, the output link and the duration. So
                                            // one event fills exactly one table row only when the
                                            // array has nine non-null entries.
                                            PdfPTable table = new PdfPTable(headerArray.length);
                                            table.setWidthPercentage(100f);

                                            for (int ii = 0; ii < headerArray.length; ii++) {
                                                if (headerArray[ii] != null) {
                                                    setCellMessage(fontTitle, table, headerArray[ii]);
                                                }
                                            }

                                            if (statRow.getEventsCount() != 0) {
                                                Iterator<ReportViewModel.StatEvent> statEventIterator = statRow.getEventList().iterator();
                                                totalInputLat = 0;
                                                totalInputLon = 0;
                                                totalOutputLat = 0;
                                                totalOutputLon = 0;
                                                totalInputAddress = "";
                                                totalOutputAddress = "";
                                                timeOfEvent = 0;

                                                while (statEventIterator.hasNext()) {
                                                    ReportViewModel.StatEvent statEvent = statEventIterator.next();

                                                    if (statEvent.getInputLat() != 0 && statEvent.getInputLon() != 0) {
                                                        totalInputLat = statEvent.getInputLat();
                                                        totalInputLon = statEvent.getInputLon();
                                                        totalInputAddress = statEvent.getInputAddress();
                                                        setCellMessage(fontTable, table, (statEvent.getStartDate() + " " + statEvent.getStartTime()));
                                                        setCellMessage(fontTable, table, (totalInputLat + ";" + totalInputLon));
                                                        setCellMessage(fontTable, table, totalInputAddress);
                                                    } else {
                                                        setCellMessage(fontTable, table, context.getString(R.string.turn_on_inside));
                                                        setCellMessage(fontTable, table, "");
                                                        setCellMessage(fontTable, table, "");
                                                    }

                                                    Anchor anchor = new Anchor(statEvent.getInputLink(), fontTitle);
                                                    anchor.setReference(statEvent.getInputLink());

                                                    PdfPCell linkCell = new PdfPCell();
                                                    Paragraph linkParagraph = new Paragraph();
                                                    linkParagraph.setAlignment(Paragraph.ALIGN_LEFT);
                                                    linkParagraph.add(anchor);

                                                    linkCell.setPaddingBottom(10f);
                                                    linkCell.addElement(linkParagraph);
                                                    linkCell.setPaddingBottom(10f);
                                                    linkCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);

                                                    table.addCell(linkCell);

                                                    if (statEvent.getOutputLat() != 0 && statEvent.getOutputLon() != 0) {
                                                        totalOutputLat = statEvent.getOutputLat();
                                                        totalOutputLon = statEvent.getOutputLon();
                                                        totalOutputAddress = statEvent.getOutputAddress();
                                                        setCellMessage(fontTable, table, (statEvent.getStopDate() + " " + statEvent.getStopTime()));
                                                        setCellMessage(fontTable, table, (totalOutputLat + ";" + totalOutputLon));
                                                        setCellMessage(fontTable, table, totalOutputAddress);
                                                    } else {
                                                        setCellMessage(fontTable, table, context.getString(R.string.turn_off_inside));
                                                        setCellMessage(fontTable, table, "");
                                                        setCellMessage(fontTable, table, "");
                                                    }

                                                    Anchor anchorOut = new Anchor(statEvent.getOutputLink(), fontTitle);
                                                    anchorOut.setReference(statEvent.getOutputLink());

                                                    PdfPCell linkCellOut = new PdfPCell();
                                                    Paragraph linkParagraphOut = new Paragraph();
                                                    linkParagraphOut.setAlignment(Paragraph.ALIGN_LEFT);
                                                    linkParagraphOut.add(anchorOut);

                                                    linkCellOut.setPaddingBottom(10f);
                                                    linkCellOut.addElement(linkParagraphOut);
                                                    linkCellOut.setPaddingBottom(10f);
                                                    linkCellOut.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);

                                                    table.addCell(linkCellOut);

                                                    setCellMessage(fontTable, table, Commons.getDurationBreakdown(context, statEvent.getTimeInside()));
                                                    timeOfEvent += statEvent.getTimeInside();
                                                }

                                                String footer = context.getString(R.string.stat_object_event_footer
                                                        , String.valueOf(statRow.getEventsCount())
                                                        , Commons.getDurationBreakdown(context, timeOfEvent));

                                                Paragraph paragraphFooter = new Paragraph(footer, fontTable);
                                                paragraphFooter.setAlignment(Paragraph.ALIGN_LEFT);

                                                PdfPCell pdfPCellFooter = new PdfPCell();
                                                pdfPCellFooter.setPaddingBottom(10f);
                                                pdfPCellFooter.addElement(paragraphFooter);
                                                pdfPCellFooter.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
                                                // The footer cell spans every column, including
                                                // those counted for null header entries.
                                                pdfPCellFooter.setColspan(headerArray.length);
                                                table.addCell(pdfPCellFooter);

                                            } else {
                                                String titleMassage = context.getString(R.string.stat_object_no_events);
                                                Paragraph paragraphTitle = new Paragraph(titleMassage, fontTable);
                                                paragraphTitle.setAlignment(Paragraph.ALIGN_LEFT);

                                                PdfPCell pdfPCellTitle = new PdfPCell();
                                                pdfPCellTitle.setPaddingBottom(10f);
                                                pdfPCellTitle.addElement(paragraphTitle);
                                                pdfPCellTitle.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
                                                pdfPCellTitle.setColspan(headerArray.length);
                                                table.addCell(pdfPCellTitle);
                                            }
                                            document.add(table);
                                        }
                                    }
                                } else {
                                    // Per-object PDF layout. Object lookup and the link rule match
                                    // the CSV and XLSX branches.
                                    String assignedTrackers = (String) report.getFields().get("stat_obj_assinged");
                                    if (assignedTrackers != null) {
                                        Gson gson = new Gson();
                                        if (!assignedTrackers.isEmpty()) {
                                            assignedList = gson.fromJson(assignedTrackers, Set.class);
                                        }
                                    }

                                    if (statObjects != null) {
                                        if (statObjects.size() != 0 && assignedList != null && assignedList.size() != 0) {
                                            for (StatObject object : statObjects) {
                                                if (assignedList.contains(String.valueOf(object.getId()))) {
                                                    title = object.getName();
                                                    address = object.getLat() + ";" + object.getLon();
                                                    if ((WebApi.getMonitoringPlatform(context, "").equals("") ||
                                                            WebApi.equalMainDomain(WebApi.getMonitoringPlatform(context, ""))) &&
                                                            !preferences.getString("pref_lgt_login", "").contains("*")) {
                                                        ownerLink = WebApi.getHttpsDomainPath(context) + "/default.php?ch=maps&coo=" + object.getLat() + "," + object.getLon() + "&z=13&t=osm";
                                                    } else {
                                                        ownerLink = WebApi.getHttpMonitoringPlatform(context) + "/default.php?ch=maps&coo=" + object.getLat() + "," + object.getLon() + "&z=13&t=osm";
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    String titleText = context.getString(R.string.report_stat_object_header
                                            , beginDate + " - " + endDate
                                            , title
                                            , address
                                            , ownerLink);

                                    Paragraph headerTitle = new Paragraph(titleText, fontHeader);
                                    headerTitle.setAlignment(Paragraph.ALIGN_CENTER);
                                    // In shared mode the object header goes into the PDF only
                                    // once, for the first device. In per-device mode every file
                                    // gets it. The statType 0 branch above has no such guard and
                                    // adds its header for every device.
                                    if (report.getSaveReportType() == 0 && !headerWrite) {
                                        document.add(headerTitle);
                                        headerWrite = true;
                                    } else if (report.getSaveReportType() == 1) {
                                        document.add(headerTitle);
                                    }

                                    String[] headerArray = context.getResources().getStringArray(R.array.report_stat_tracker_col_header);

                                    if (statRowList.size() != 0) {
                                        for (int i = 0; i < statRowList.size(); i++) {
                                            ReportViewModel.StatRow statRow = statRowList.get(i);

                                            title = context.getString(R.string.stat_tracker_title_report, statRow.getName(), statRow.getImei() + "\n\n");

                                            Paragraph trackerRowHeader = new Paragraph(title, fontTableTitle);
                                            trackerRowHeader.setAlignment(Paragraph.ALIGN_LEFT);
                                            trackerRowHeader.setPaddingTop(10);
                                            document.add(trackerRowHeader);

                                            PdfPTable table = new PdfPTable(headerArray.length);
                                            table.setWidthPercentage(100f);

                                            for (int ii = 0; ii < headerArray.length; ii++) {
                                                if (headerArray[ii] != null) {
                                                    setCellMessage(fontTitle, table, headerArray[ii]);
                                                }
                                            }

                                            if (statRow.getEventsCount() != 0) {
                                                Iterator<ReportViewModel.StatEvent> statEventIterator = statRow.getEventList().iterator();
                                                totalInputLat = 0;
                                                totalInputLon = 0;
                                                totalOutputLat = 0;
                                                totalOutputLon = 0;
                                                totalInputAddress = "";
                                                totalOutputAddress = "";
                                                timeOfEvent = 0;

                                                while (statEventIterator.hasNext()) {
                                                    ReportViewModel.StatEvent statEvent = statEventIterator.next();

                                                    if (statEvent.getInputLat() != 0 && statEvent.getInputLon() != 0) {
                                                        totalInputLat = statEvent.getInputLat();
                                                        totalInputLon = statEvent.getInputLon();
                                                        totalInputAddress = statEvent.getInputAddress();
                                                        setCellMessage(fontTable, table, (statEvent.getStartDate() + " " + statEvent.getStartTime()));
                                                        setCellMessage(fontTable, table, (totalInputLat + ";" + totalInputLon));
                                                        setCellMessage(fontTable, table, totalInputAddress);
                                                    } else {
                                                        setCellMessage(fontTable, table, context.getString(R.string.turn_on_inside));
                                                        setCellMessage(fontTable, table, "");
                                                        setCellMessage(fontTable, table, "");
                                                    }

                                                    Anchor anchor = new Anchor(statEvent.getInputLink(), fontTitle);
                                                    anchor.setReference(statEvent.getInputLink());

                                                    PdfPCell linkCell = new PdfPCell();
                                                    Paragraph linkParagraph = new Paragraph();
                                                    linkParagraph.setAlignment(Paragraph.ALIGN_LEFT);
                                                    linkParagraph.add(anchor);

                                                    linkCell.setPaddingBottom(10f);
                                                    linkCell.addElement(linkParagraph);
                                                    linkCell.setPaddingBottom(10f);
                                                    linkCell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);

                                                    table.addCell(linkCell);

                                                    if (statEvent.getOutputLat() != 0 && statEvent.getOutputLon() != 0) {
                                                        totalOutputLat = statEvent.getOutputLat();
                                                        totalOutputLon = statEvent.getOutputLon();
                                                        totalOutputAddress = statEvent.getOutputAddress();
                                                        setCellMessage(fontTable, table, (statEvent.getStopDate() + " " + statEvent.getStopTime()));
                                                        setCellMessage(fontTable, table, (totalOutputLat + ";" + totalOutputLon));
                                                        setCellMessage(fontTable, table, totalOutputAddress);
                                                    } else {
                                                        setCellMessage(fontTable, table, context.getString(R.string.turn_off_inside));
                                                        setCellMessage(fontTable, table, "");
                                                        setCellMessage(fontTable, table, "");
                                                    }

                                                    Anchor anchorOut = new Anchor(statEvent.getOutputLink(), fontTitle);
                                                    anchorOut.setReference(statEvent.getOutputLink());

                                                    PdfPCell linkCellOut = new PdfPCell();
                                                    Paragraph linkParagraphOut = new Paragraph();
                                                    linkParagraphOut.setAlignment(Paragraph.ALIGN_LEFT);
                                                    linkParagraphOut.add(anchorOut);

                                                    linkCellOut.setPaddingBottom(10f);
                                                    linkCellOut.addElement(linkParagraphOut);
                                                    linkCellOut.setPaddingBottom(10f);
                                                    linkCellOut.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);

                                                    table.addCell(linkCellOut);

                                                    setCellMessage(fontTable, table, Commons.getDurationBreakdown(context, statEvent.getTimeInside()));
                                                    timeOfEvent += statEvent.getTimeInside();
                                                }

                                                String footer = context.getString(R.string.stat_object_event_footer
                                                        , String.valueOf(statRow.getEventsCount())
                                                        , Commons.getDurationBreakdown(context, timeOfEvent));

                                                Paragraph paragraphFooter = new Paragraph(footer, fontTable);
                                                paragraphFooter.setAlignment(Paragraph.ALIGN_LEFT);

                                                PdfPCell pdfPCellFooter = new PdfPCell();
                                                pdfPCellFooter.setPaddingBottom(10f);
                                                pdfPCellFooter.addElement(paragraphFooter);
                                                pdfPCellFooter.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
                                                pdfPCellFooter.setColspan(headerArray.length);
                                                table.addCell(pdfPCellFooter);

                                            } else {
                                                String titleMassage = context.getString(R.string.stat_object_no_events);
                                                Paragraph paragraphTitle = new Paragraph(titleMassage, fontTable);
                                                paragraphTitle.setAlignment(Paragraph.ALIGN_LEFT);

                                                PdfPCell pdfPCellTitle = new PdfPCell();
                                                pdfPCellTitle.setPaddingBottom(10f);
                                                pdfPCellTitle.addElement(paragraphTitle);
                                                pdfPCellTitle.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
                                                pdfPCellTitle.setColspan(headerArray.length);
                                                table.addCell(pdfPCellTitle);
                                            }
                                            document.add(table);
                                        }
                                    } else {
                                        // With no tracker rows, a no-trackers paragraph replaces
                                        // the tables.
                                        String titleMassage = context.getString(R.string.stat_object_no_trackers);
                                        Paragraph paragraphTitle = new Paragraph(titleMassage, fontTable);
                                        paragraphTitle.setAlignment(Paragraph.ALIGN_LEFT);
                                        paragraphTitle.setPaddingTop(10);
                                        document.add(paragraphTitle);
                                    }
                                }

                                // In per-device mode the document is closed before recording. It
                                // is nulled so that the block after the loop does not close it
                                // again.
                                if (report.getSaveReportType() == 1) {
                                    document.close();
                                    document = null;
                                    saveReportToDb(report, reportFile, deviceInfo, beginDate, endDate, Tag);
                                }
                            } catch (DocumentException | IOException | NullPointerException de) {
                                de.printStackTrace();
                                Logger.e(Tag, "Error of create pdf document with exception " + de.getMessage(), true);
                            }
                        }
                    }
                }
            }
        }

        // Shared-file finalization. This closes or writes whichever output was left open for the
        // last device, then records one ReportFile that covers all devices. Per-device files were
        // already saved inside the loop and are skipped here.
        if (report.getSaveReportType() != 1) {
            if (report.getFileFormat() == 0 && document != null && document.isOpen()) {
                document.close();
            }

            if (report.getFileFormat() == 2 && xlsBook != null && reportFile != null) {
                saveXlsReport(reportFile, xlsBook);
            }

            if (report.getFileFormat() == 1 && streamWriter != null) {
                try {
                    streamWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (reportFile != null) {
                ReportFile file = new ReportFile();
                file.setBeginDate(beginDate);
                file.setEndDate(endDate);
                // An empty report name falls back to the file name.
                if (!report.getReportName().isEmpty()) {
                    file.setReportName(report.getReportName());
                } else {
                    file.setReportName(reportFile.getName());
                }

                file.setFilePath(reportFile.getAbsolutePath());
                // Assigned trackers are stored as IMEIs where a mapping exists.
                file.setAssignedTrackers(getAssignedTrackersImei(context, report.getAssignedTrackers()));
                file.setReportId(report.getId());

                ReportViewModel.saveReportFile(file, Tag);
            }
        }

        // Every non-null report ends here, whether or not anything was written.
        return false;
    }

    /**
     * Maps hide codes in assignedTrackers to device IMEIs, using the device list saved in
     * preferences. If the list cannot be parsed, or no code matches, the input set itself is
     * returned. When the list parses, assignedTrackers must not be null, because contains is
     * called on it for every device.
     */
    public static Set<String> getAssignedTrackersImei(Context context, Set<String> assignedTrackers) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        List<Commons.DeviceInfo> originalList = null;

        try {
            originalList = Commons.ParseDevices(context, preferences.getString("pref_devices_list", ""), true);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        Set<String> assignedImeiList = new HashSet<>();

        if (originalList != null) {
            for (Commons.DeviceInfo device : originalList) {
                if (assignedTrackers.contains(device.GetHideCode())) {
                    assignedImeiList.add(device.getImei());
                }
            }
        }

        // If even one code matches, only the matched IMEIs are returned and unmatched codes are
        // dropped. For example, input {"a","b"} where only "a" belongs to a device with IMEI "123"
        // gives {"123"}.
        if (assignedImeiList.size() != 0) {
            return assignedImeiList;
        }

        return assignedTrackers;
    }

    /**
     * Writes the workbook to f. A null f does nothing, and any exception is ignored, so the caller
     * gets no signal on failure.
     */
    public static void saveXlsReport(File f, Workbook wb) {
        if (f != null) {
            FileOutputStream fileOut;
            try {
                fileOut = new FileOutputStream(f);
                wb.write(fileOut);
                fileOut.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Appends one centered text cell to table and returns it.
     */
    public static PdfPCell setCellMessage(Font font, PdfPTable table, String message) {
        PdfPCell cell = new PdfPCell();
        Paragraph paragraph = new Paragraph(message, font);
        paragraph.setAlignment(Paragraph.ALIGN_CENTER);
        // Adding an element switches the cell to composite mode. In that mode the paragraph's
        // alignment, not the cell's, sets the horizontal position.
        cell.setPaddingBottom(10f);
        cell.addElement(paragraph);
        cell.setVerticalAlignment(PdfPCell.ALIGN_MIDDLE);
        table.addCell(cell);
        return cell;
    }

}
