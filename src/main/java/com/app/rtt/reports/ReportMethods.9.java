package com.app.rtt.reports;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.itextpdf.text.Anchor;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ReportMethods {

    /**
     * Writes one report for every device entry in movementRows. File format 0 is PDF, 1 is CSV and
     * 2 is XLSX. Save type 1 gives each device its own file, which is finished and recorded right
     * after that device. Any other save type puts every device into one shared file, which is
     * closed and recorded once after the loop. Returns true only when report is null, and then
     * nothing is written. Otherwise it returns false, even when writing failed, because write
     * errors are caught and logged per device.
     */
    public static boolean generateMoveReportFile(Context context, Report report,
            HashMap<Commons.DeviceInfo, List<ReportViewModel.MovementRow>> movementRows, String reportDates,
            String startDate, String endDate, String Tag) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Checked before any file work, so a null report never creates a file.
        if (report == null) {
            return true;
        }

        BaseFont baseFont = getBaseFont(report);
        // An unset folder preference gives an empty string, which is passed on unchanged to
        // createReportFile.
        String appFolder = preferences.getString("pref_app_folder", "");
        Document pdfDoc = null;

        String SheetName = getSheetName(context, report);
        XSSFWorkbook wb = null;
        XSSFSheet sheet = null;
        // The next free sheet row. It is never reset inside the loop, so in a shared workbook each
        // device's block starts below the one before it.
        int Rownum = 0;

        // The file, writer, workbook, sheet and PDF document live outside the loop. Outside save
        // type 1, the first device creates them and every later device appends to the same
        // objects.
        File reportFile = null;
        OutputStreamWriter outFile = null;

        // HashMap iteration order is unspecified, so the order of device blocks in a shared file
        // does not follow the order in which devices were added.
        for (Map.Entry<Commons.DeviceInfo, List<ReportViewModel.MovementRow>> entry : movementRows.entrySet()) {
            if (entry != null) {
                Commons.DeviceInfo deviceInfo = entry.getKey();
                List<ReportViewModel.MovementRow> mRows = entry.getValue();

                // An entry with a null device or a null row list is skipped and produces no
                // output, not even a header.
                if (deviceInfo != null && mRows != null)
                    if (report != null) {
                        Report.ReportType reportType = report.getReportType();

                        if (reportType == Report.ReportType.MOVEMENT) {
                            // Totals are declared per device, so each device block reports only
                            // its own rows, even inside a shared file.
                            long totalStop = 0;
                            long totalMove = 0;
                            double totalDist = 0;
                            double avgTotalSum = 0;
                            double maxRowSpeed = 0;
                            double dayDistance = 0;
                            double dayMaxSpeed = 0;
                            int avgTotalCount = 0;
                            // Stays empty when no row has a maximum speed above 0, so the totals
                            // line then shows an empty date.
                            String maxSpeedDate = "";

                            if (report.getFileFormat() == 1) {
                                try {
                                    // Save type 1 writes every device to its own file, otherwise one file is shared
                                    if (report.getSaveReportType() == 1) {
                                        reportFile = createReportFile(report, appFolder, ".csv", deviceInfo, reportDates, Tag);
                                        // The writer encodes text as CP1251. Characters outside
                                        // that charset are replaced when written.
                                        outFile = new OutputStreamWriter(new FileOutputStream(reportFile), "CP1251");
                                    } else if (reportFile == null && outFile == null) {
                                        reportFile = createReportFile(report, appFolder, ".csv", deviceInfo, reportDates, Tag);
                                        outFile = new OutputStreamWriter(new FileOutputStream(reportFile), "CP1251");
                                    }

                                    // Newlines in the header template become spaces, which keeps
                                    // the header on one CSV line.
                                    String reportHeader = context.getString(R.string.report_movement_header, startDate + " - " + endDate, deviceInfo.GetDeviceName(), deviceInfo.GetModel(), deviceInfo.getImei()).replace("\n", " ");
                                    outFile.append(reportHeader + "\n");

                                    String[] movement_columns = context.getResources().getStringArray(R.array.report_move_col_header);
                                    // Header cells are joined with ';', with no separator after
                                    // the last one.
                                    for (int i = 0; i < movement_columns.length; ++i) {
                                        outFile.append(movement_columns[i] + (i != movement_columns.length - 1 ? ";" : ""));
                                    }
                                    outFile.append("\n");

                                    // With no rows, the date lines and day lines are skipped, but
                                    // the totals line is still written with zeros.
                                    if (mRows.size() != 0) {
                                        for (int i = 0; i < mRows.size(); ++i) {
                                            // Rows are grouped into days by comparing each begin
                                            // date with the previous row's date, ignoring case.
                                            // This relies on rows being ordered by date: a date
                                            // that reappears later starts a second group.
                                            if (i == 0) {
                                                outFile.append(mRows.get(i).getBeginDate() + "\n");
                                            }
                                            // The previous day's totals are written before the new
                                            // date line. Each date line is therefore followed by
                                            // its rows and then by its own totals.
                                            if (i != 0 && !mRows.get(i).getBeginDate().equalsIgnoreCase(mRows.get(i - 1).getBeginDate())) {
                                                // %.2f uses the default locale, so the decimal
                                                // separator may be a comma. Fields are split by ';',
                                                // so a comma does not break the row. The distance is
                                                // divided by 1000: 12345 prints as 12.35.
                                                outFile.append(context.getString(R.string.day_distance) + ";" + String.format("%.2f", dayDistance / 1000) + "\n");
                                                outFile.append(context.getString(R.string.day_max_speed) + ";" + String.format("%.2f", dayMaxSpeed) + "\n");

                                                outFile.append(mRows.get(i).getBeginDate() + "\n");
                                                // Reset only after the totals are written, so the
                                                // row that opens the new day is counted into it
                                                // below.
                                                dayDistance = dayMaxSpeed = 0;
                                            }

                                            dayDistance += mRows.get(i).getDistance();
                                            totalDist += mRows.get(i).getDistance();

                                            if (mRows.get(i).getMaxSpeed() > dayMaxSpeed) {
                                                dayMaxSpeed = mRows.get(i).getMaxSpeed();
                                            }

                                            // The strict comparison keeps the earliest row when
                                            // several rows share the top speed.
                                            if (mRows.get(i).getMaxSpeed() > maxRowSpeed) {
                                                maxSpeedDate = mRows.get(i).getBeginDate();
                                                maxRowSpeed = mRows.get(i).getMaxSpeed();
                                            }

                                            // Event type 0 counts as movement time; any other type
                                            // counts as stop time.
                                            if (mRows.get(i).getEventType() == 0)
                                                totalMove += mRows.get(i).getEventTime();
                                            else
                                                totalStop += mRows.get(i).getEventTime();

                                            // Rows with an average speed of exactly 0 are left out
                                            // of the overall average. For example, 40, 0 and 60
                                            // average to 50.00, not 33.33.
                                            if (mRows.get(i).getAvgSpeed() != 0) {
                                                avgTotalSum += mRows.get(i).getAvgSpeed();
                                                avgTotalCount++;
                                            }

                                            outFile.append(mRows.get(i).getBeginTime() + ";");
                                            outFile.append(mRows.get(i).getEndTime() + ";");
                                            outFile.append(Commons.getDurationBreakdown(context, mRows.get(i).getEventTime()) + ";");
                                            // Event type 0 gets the device_motion_total_1 label;
                                            // any other type gets device_motion_total_0.
                                            outFile.append((mRows.get(i).getEventType() == 0 ? (context.getString(R.string.device_motion_total_1)) : (context.getString(R.string.device_motion_total_0))) + ";");

                                            // Only event type 1 rows carry coordinates, a map link
                                            // and an address. The coordinates are joined with ','
                                            // here because ';' is the CSV field separator. The
                                            // XLSX and PDF branches join them with ';'.
                                            if (mRows.get(i).getEventType() == 1) {
                                                outFile.append(mRows.get(i).getLatitide() + "," + mRows.get(i).getLongitude() + ";");
                                            } else {
                                                outFile.append(";");
                                            }

                                            outFile.append(String.format("%.2f", mRows.get(i).getAvgSpeed()) + ";");
                                            outFile.append(String.format("%.2f", mRows.get(i).getDistance() / 1000) + ";");

                                            if (mRows.get(i).getEventType() == 1) {
                                                outFile.append(mRows.get(i).getMapLink() + ";");
                                                outFile.append(mRows.get(i).getAddress() + ";");
                                            } else {
                                                outFile.append(";");
                                                outFile.append("");
                                            }

                                            outFile.append("\n");
                                        }
                                        // Closes the last day, which has no later date change to
                                        // trigger its totals.
                                        outFile.append(context.getString(R.string.day_distance) + ";" + String.format("%.2f", dayDistance / 1000) + "\n");
                                        outFile.append(context.getString(R.string.day_max_speed) + ";" + String.format("%.2f", dayMaxSpeed) + "\n");
                                    }

                                    // The argument order must match the placeholders of
                                    // total_time: movement time, stop time, average speed,
                                    // distance, top speed and the date of the top speed. The
                                    // average falls back to 0 when no row had a non-zero average
                                    // speed.
                                    Object[] args = {
                                            Commons.getDurationBreakdown(context, totalMove),
                                            Commons.getDurationBreakdown(context, totalStop),
                                            String.format("%.2f", (avgTotalCount != 0) ? (avgTotalSum / avgTotalCount) : 0),
                                            String.format("%.2f", totalDist / 1000),
                                            String.format("%.2f", maxRowSpeed),
                                            maxSpeedDate
                                    };
                                    // Newlines are replaced for the same one-line reason as in the
                                    // header.
                                    outFile.append(context.getString(R.string.total_time, args).replace("\n", " ") + "\n");

                                    // In per-device mode the file is finished and recorded here.
                                    // outFile is set to null so the shared-mode close after the
                                    // loop never touches it.
                                    if (report.getSaveReportType() == 1) {
                                        outFile.close();
                                        outFile = null;
                                        saveReportToDb(report, reportFile, deviceInfo, startDate, endDate, Tag);
                                    }
                                } catch (IOException e) {
                                    // A failed write for one device is only printed, and the loop
                                    // goes on to the next device.
                                    e.printStackTrace();
                                }
                            }

                            // XLSX follows the same per-device versus shared rule as CSV, with wb
                            // and sheet kept across devices when the file is shared.
                            if (report.getFileFormat() == 2) { //xlsx report
                                if (report.getSaveReportType() == 1) {
                                    reportFile = createReportFile(report, appFolder, ".xlsx", deviceInfo, reportDates, Tag);
                                    wb = new XSSFWorkbook();
                                    sheet = wb.createSheet(SheetName);
                                    // Default width of 30 characters for every column of the new
                                    // sheet.
                                    sheet.setDefaultColumnWidth(30);
                                } else if (reportFile == null && wb == null) {
                                    reportFile = createReportFile(report, appFolder, ".xlsx", deviceInfo, reportDates, Tag);
                                    wb = new XSSFWorkbook();
                                    sheet = wb.createSheet(SheetName);
                                    sheet.setDefaultColumnWidth(30);
                                }

                                // Fonts and styles are created again for each device, so a shared
                                // workbook gains a new set per device.
                                if (wb != null && sheet != null) {
                                    XSSFFont tableTitleFont = wb.createFont();
                                    tableTitleFont.setFontName("Calibri");
                                    tableTitleFont.setFontHeightInPoints((short) 16);
                                    tableTitleFont.setColor(IndexedColors.BLACK.getIndex());

                                    XSSFFont tableHeaderFont = wb.createFont();
                                    tableHeaderFont.setFontName("Calibri");
                                    tableHeaderFont.setFontHeightInPoints((short) 12);
                                    tableHeaderFont.setColor(IndexedColors.BLUE.getIndex());

                                    XSSFFont tableFont = wb.createFont();
                                    tableFont.setFontName("Calibri");
                                    tableFont.setFontHeightInPoints((short) 12);
                                    tableFont.setColor(IndexedColors.BLACK.getIndex());

                                    CellStyle headerStyle = wb.createCellStyle();
                                    headerStyle.setFont(tableHeaderFont);
                                    headerStyle.setAlignment(HorizontalAlignment.CENTER);

                                    CellStyle cellStyle = wb.createCellStyle();
                                    // Hyperlink cells use the blue header font, which sets them
                                    // apart from plain cells.
                                    cellStyle.setFont(tableHeaderFont);
                                    cellStyle.setAlignment(HorizontalAlignment.LEFT);

                                    CellStyle rowStyle = wb.createCellStyle();
                                    rowStyle.setFont(tableTitleFont);
                                    rowStyle.setAlignment(HorizontalAlignment.CENTER);

                                    XSSFRow row;
                                    XSSFCell cell;

                                    // Unlike CSV, each line of the header template gets its own
                                    // row, centred in column 4.
                                    String[] title = context.getString(R.string.report_movement_header, startDate + " - " + endDate, deviceInfo.GetDeviceName(), deviceInfo.GetModel(), deviceInfo.getImei()).split("\n");
                                    for (String s : title) {
                                        row = sheet.createRow(Rownum++);
                                        setXlsCellMessage(row, tableTitleFont, 4, s, HorizontalAlignment.CENTER);
                                        row.getCell(4).setCellStyle(rowStyle);
                                    }

                                    String[] movement_columns = context.getResources().getStringArray(R.array.report_move_col_header);

                                    // Leaves one blank row between the title and the column
                                    // header.
                                    Rownum++;
                                    row = sheet.createRow(Rownum++);
                                    for (int i = 0; i < movement_columns.length; ++i) {
                                        setXlsCellMessage(row, tableHeaderFont, i, movement_columns[i], HorizontalAlignment.CENTER);
                                        row.getCell(i).setCellStyle(headerStyle);
                                    }

                                    // Same day grouping and totals as the CSV branch. Each day's
                                    // totals rows come before the next day's date row.
                                    if (mRows.size() != 0) {
                                        for (int i = 0; i < mRows.size(); ++i) {
                                            if (i == 0) {
                                                row = sheet.createRow(Rownum++);
                                                setXlsCellMessage(row, tableFont, 0, mRows.get(i).getBeginDate(), HorizontalAlignment.LEFT);
                                            }
                                            if (i != 0 && !mRows.get(i).getBeginDate().equalsIgnoreCase(mRows.get(i - 1).getBeginDate())) {
                                                row = sheet.createRow(Rownum++);
                                                setXlsCellMessage(row, tableFont, 0, context.getString(R.string.day_distance), HorizontalAlignment.LEFT);
                                                setXlsCellMessage(row, tableFont, 1, String.format("%.2f", dayDistance / 1000), HorizontalAlignment.LEFT);
                                                row = sheet.createRow(Rownum++);
                                                setXlsCellMessage(row, tableFont, 0, context.getString(R.string.day_max_speed), HorizontalAlignment.LEFT);
                                                setXlsCellMessage(row, tableFont, 1, String.format("%.2f", dayMaxSpeed), HorizontalAlignment.LEFT);
                                                dayDistance = dayMaxSpeed = 0;

                                                row = sheet.createRow(Rownum++);
                                                setXlsCellMessage(row, tableFont, 0, mRows.get(i).getBeginDate(), HorizontalAlignment.LEFT);
                                            }

                                            dayDistance += mRows.get(i).getDistance();
                                            totalDist += mRows.get(i).getDistance();

                                            if (mRows.get(i).getMaxSpeed() > dayMaxSpeed) {
                                                dayMaxSpeed = mRows.get(i).getMaxSpeed();
                                            }

                                            if (mRows.get(i).getMaxSpeed() > maxRowSpeed) {
                                                maxRowSpeed = mRows.get(i).getMaxSpeed();
                                                maxSpeedDate = mRows.get(i).getBeginDate();
                                            }

                                            if (mRows.get(i).getEventType() == 0)
                                                totalMove += mRows.get(i).getEventTime();
                                            else
                                                totalStop += mRows.get(i).getEventTime();

                                            if (mRows.get(i).getAvgSpeed() != 0) {
                                                avgTotalSum += mRows.get(i).getAvgSpeed();
                                                avgTotalCount++;
                                            }

                                            // Each movement row gets its own sheet row, with the
                                            // column order of report_move_col_header.
                                            row = sheet.createRow(Rownum++);
                                            setXlsCellMessage(row, tableFont, 0, mRows.get(i).getBeginTime(), HorizontalAlignment.LEFT);
                                            setXlsCellMessage(row, tableFont, 1, mRows.get(i).getEndTime(), HorizontalAlignment.LEFT);
                                            setXlsCellMessage(row, tableFont, 2, Commons.getDurationBreakdown(context, mRows.get(i).getEventTime()), HorizontalAlignment.LEFT);
                                            setXlsCellMessage(row, tableFont, 3, mRows.get(i).getEventType() == 0 ? (context.getString(R.string.device_motion_total_1)) : (context.getString(R.string.device_motion_total_0)), HorizontalAlignment.LEFT);

                                            if (mRows.get(i).getEventType() == 1) {
                                                // Here the coordinates are joined with ';' inside a
                                                // single cell.
                                                setXlsCellMessage(row, tableFont, 4, mRows.get(i).getLatitide() + ";" + mRows.get(i).getLongitude(), HorizontalAlignment.LEFT);
                                            } else {
                                                setXlsCellMessage(row, tableFont, 4, "", HorizontalAlignment.LEFT);
                                            }

                                            setXlsCellMessage(row, tableFont, 5, String.format("%.2f", mRows.get(i).getAvgSpeed()), HorizontalAlignment.LEFT);
                                            setXlsCellMessage(row, tableFont, 6, String.format("%.2f", mRows.get(i).getDistance() / 1000), HorizontalAlignment.LEFT);

                                            if (mRows.get(i).getEventType() == 1) {
                                                // Only a non-empty map link becomes a URL hyperlink.
                                                // An empty one is written as a plain cell.
                                                if (!mRows.get(i).getMapLink().isEmpty()) {
                                                    cell = row.createCell(7);
                                                    cell.setCellStyle(cellStyle);
                                                    Hyperlink link = wb.getCreationHelper().createHyperlink(HyperlinkType.URL);
                                                    link.setAddress(mRows.get(i).getMapLink());
                                                    link.setLabel(mRows.get(i).getMapLink());
                                                    cell.setHyperlink(link);
                                                    cell.setCellValue(mRows.get(i).getMapLink());
                                                } else {
                                                    setXlsCellMessage(row, tableFont, 7, mRows.get(i).getMapLink(), HorizontalAlignment.LEFT);
                                                }

                                                setXlsCellMessage(row, tableFont, 8, mRows.get(i).getAddress(), HorizontalAlignment.LEFT);
                                            } else {
                                                setXlsCellMessage(row, tableFont, 7, "", HorizontalAlignment.LEFT);
                                                setXlsCellMessage(row, tableFont, 8, "", HorizontalAlignment.LEFT);
                                            }
                                        }

                                        row = sheet.createRow(Rownum++);
                                        setXlsCellMessage(row, tableFont, 0, context.getString(R.string.day_distance), HorizontalAlignment.LEFT);
                                        setXlsCellMessage(row, tableFont, 1, String.format("%.2f", dayDistance / 1000), HorizontalAlignment.LEFT);
                                        row = sheet.createRow(Rownum++);
                                        setXlsCellMessage(row, tableFont, 0, context.getString(R.string.day_max_speed), HorizontalAlignment.LEFT);
                                        setXlsCellMessage(row, tableFont, 1, String.format("%.2f", dayMaxSpeed), HorizontalAlignment.LEFT);
                                        dayDistance = dayMaxSpeed = 0;
                                    }

                                    Object[] args = {Commons.getDurationBreakdown(context, totalMove), Commons.getDurationBreakdown(context, totalStop), String.format("%.2f", (avgTotalCount != 0) ? (avgTotalSum / avgTotalCount) : 0), String.format("%.2f", totalDist / 1000), String.format("%.2f", maxRowSpeed), maxSpeedDate};
                                    // Each line of total_time gets its own row in column 0, after
                                    // one blank row.
                                    String[] total = context.getString(R.string.total_time, args).split("\n");
                                    Rownum++;
                                    for (String t : total) {
                                        row = sheet.createRow(Rownum++);
                                        cell = row.createCell(0);
                                        XSSFCellStyle style = cell.getCellStyle();
                                        style.setAlignment(HorizontalAlignment.CENTER);
                                        style.setFont(tableFont);
                                        cell.setCellStyle(style);
                                        cell.setCellValue(t);
                                    }

                                    // Leaves two blank rows before the next device's block in a
                                    // shared sheet.
                                    Rownum += 2;

                                    // Per-device workbooks are written and recorded here. A shared
                                    // workbook is saved once after the loop.
                                    if (report.getSaveReportType() == 1) {
                                        saveXlsReport(reportFile, wb);
                                        saveReportToDb(report, reportFile, deviceInfo, startDate, endDate, Tag);
                                    }
                                }
                            }

                            // Nothing is written for a device unless createReportFile left an
                            // existing file.
                            if (report.getFileFormat() == 0) { //pdf
                                if (report.getSaveReportType() == 1) {
                                    reportFile = createReportFile(report, appFolder, ".pdf", deviceInfo, reportDates, Tag);
                                } else if (reportFile == null) {
                                    reportFile = createReportFile(report, appFolder, ".pdf", deviceInfo, reportDates, Tag);
                                }

                                if (reportFile != null)
                                    if (reportFile.exists()) {
                                        try {
                                            Font reportHeaderFont = new Font(baseFont, 20, Font.BOLD);
                                            reportHeaderFont.setColor(BaseColor.BLACK);

                                            Font tableHeaderFont = new Font(baseFont, 12, Font.NORMAL);
                                            tableHeaderFont.setColor(BaseColor.BLUE);

                                            Font rowTitleFont = new Font(baseFont, 12, Font.NORMAL);
                                            rowTitleFont.setColor(BaseColor.BLACK);

                                            Font tableTitleFont = new Font(baseFont, 16, Font.NORMAL);
                                            rowTitleFont.setColor(BaseColor.BLACK);

                                            Font tableFont = new Font(baseFont, 12, Font.BOLD);
                                            rowTitleFont.setColor(BaseColor.BLACK);

                                            // A3 landscape pages. In shared mode the document is
                                            // opened only once, and every later device adds its
                                            // title, table and totals to it.
                                            if (report.getSaveReportType() == 1) {
                                                pdfDoc = new Document(PageSize.A3.rotate());
                                                PdfWriter.getInstance(pdfDoc, new FileOutputStream(reportFile.getAbsoluteFile()));
                                                pdfDoc.open();
                                            } else if (pdfDoc == null) {
                                                pdfDoc = new Document(PageSize.A3.rotate());
                                                PdfWriter.getInstance(pdfDoc, new FileOutputStream(reportFile.getAbsoluteFile()));
                                                pdfDoc.open();
                                            }

                                            String prefix = context.getString(R.string.report_movement_header, startDate + " - " + endDate, deviceInfo.GetDeviceName(), deviceInfo.GetModel(), deviceInfo.getImei());
                                            Paragraph reportTitle = new Paragraph(prefix, reportHeaderFont);
                                            reportTitle.setAlignment(Element.ALIGN_CENTER);
                                            pdfDoc.add(reportTitle);

                                            // The nine weights add up to 100, so each is the
                                            // percentage width of its column; the last two columns
                                            // get 20% each. Every row must add exactly nine cells,
                                            // because the table fills cells left to right and
                                            // wraps after the ninth. A short row shifts every cell
                                            // that follows.
                                            PdfPTable table = new PdfPTable(new float[]{8, 8, 8, 6, 12, 10, 8, 20, 20});
                                            table.setWidthPercentage(100);

                                            String[] movement_columns = context.getResources().getStringArray(R.array.report_move_col_header);

                                            // The header array has to supply exactly nine entries
                                            // to fill the first row.
                                            for (int i = 0; i < movement_columns.length; ++i) {
                                                setCellMessage(tableHeaderFont, table, movement_columns[i]);
                                            }

                                            if (mRows.size() != 0) {
                                                for (int i = 0; i < mRows.size(); ++i) {

                                                    // A date row is a full nine-cell row, so it does not
                                                    // shift the movement rows after it.
                                                    if (i == 0) {
                                                        setStartDate(mRows, rowTitleFont, table, i);
                                                    } else if (!mRows.get(i).getBeginDate().equalsIgnoreCase(mRows.get(i - 1).getBeginDate())) {

                                                        // The previous day's totals, two full rows, come
                                                        // before the new date row. The distance is divided
                                                        // by 1000 here because setDayTotal prints it as
                                                        // given.
                                                        setDayTotal(context, (dayDistance / 1000), dayMaxSpeed, tableFont, table);
                                                        setStartDate(mRows, rowTitleFont, table, i);
                                                        dayDistance = dayMaxSpeed = 0;
                                                    }

                                                    dayDistance += mRows.get(i).getDistance();
                                                    totalDist += mRows.get(i).getDistance();

                                                    if (mRows.get(i).getMaxSpeed() > dayMaxSpeed) {
                                                        dayMaxSpeed = mRows.get(i).getMaxSpeed();
                                                    }
                                                    if (mRows.get(i).getMaxSpeed() > maxRowSpeed) {
                                                        maxSpeedDate = mRows.get(i).getBeginDate();
                                                        maxRowSpeed = mRows.get(i).getMaxSpeed();
                                                    }

                                                    if (mRows.get(i).getEventType() == 0)
                                                        totalMove += mRows.get(i).getEventTime();
                                                    else
                                                        totalStop += mRows.get(i).getEventTime();

                                                    if (mRows.get(i).getAvgSpeed() != 0) {
                                                        avgTotalSum += mRows.get(i).getAvgSpeed();
                                                        avgTotalCount++;
                                                    }

                                                    // Nine cells per movement row, in the same order as
                                                    // the widths: begin, end, duration, type,
                                                    // coordinates, average speed, distance, map link,
                                                    // address.
                                                    setCellMessage(rowTitleFont, table, mRows.get(i).getBeginTime());
                                                    setCellMessage(rowTitleFont, table, mRows.get(i).getEndTime());
                                                    setCellMessage(rowTitleFont, table, Commons.getDurationBreakdown(context, mRows.get(i).getEventTime()));
                                                    setCellMessage(rowTitleFont, table, mRows.get(i).getEventType() == 0 ? (context.getString(R.string.device_motion_total_1)) : (context.getString(R.string.device_motion_total_0)));

                                                    if (mRows.get(i).getEventType() == 1) {
                                                        setCellMessage(rowTitleFont, table, mRows.get(i).getLatitide() + ";" + mRows.get(i).getLongitude());
                                                    } else {
                                                        setCellMessage(rowTitleFont, table, "");
                                                    }

                                                    setCellMessage(rowTitleFont, table, String.format("%.2f", mRows.get(i).getAvgSpeed()));
                                                    setCellMessage(rowTitleFont, table, String.format("%.2f", mRows.get(i).getDistance() / 1000));

                                                    if (mRows.get(i).getEventType() == 1) {
                                                        // Map link as a clickable anchor
                                                        if (!mRows.get(i).getMapLink().isEmpty()) {
                                                            String mapLinkString = mRows.get(i).getMapLink();
                                                            // The anchor text and its reference are both the map
                                                            // link, shown in the blue header font.
                                                            Anchor anchor = new Anchor(mapLinkString, tableHeaderFont);
                                                            anchor.setReference(mRows.get(i).getMapLink());
                                                            PdfPCell mapLink = new PdfPCell();
                                                            Paragraph p = new Paragraph();
                                                            p.setAlignment(Element.ALIGN_CENTER);
                                                            p.add(anchor);
                                                            mapLink.setPaddingBottom(10f);
                                                            mapLink.addElement(p);
                                                            mapLink.setPaddingBottom(10f);
                                                            mapLink.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                                            // One hand-built cell takes the place of a
                                                            // setCellMessage call, so the row still totals nine
                                                            // cells.
                                                            table.addCell(mapLink);
                                                        } else {
                                                            setCellMessage(rowTitleFont, table, "");
                                                        }

                                                        setCellMessage(rowTitleFont, table, mRows.get(i).getAddress());
                                                    } else {
                                                        // Two blank cells stand in for the map link and the
                                                        // address, so a non-stop row still has nine cells.
                                                        setCellMessage(rowTitleFont, table, "");
                                                        setCellMessage(rowTitleFont, table, "");
                                                    }
                                                }

                                                setDayTotal(context, (dayDistance / 1000), dayMaxSpeed, tableFont, table);
                                            }

                                            pdfDoc.add(table);

                                            Object[] args = {
                                                    Commons.getDurationBreakdown(context, totalMove),
                                                    Commons.getDurationBreakdown(context, totalStop),
                                                    String.format("%.2f", (avgTotalCount != 0) ? (avgTotalSum / avgTotalCount) : 0),
                                                    String.format("%.2f", totalDist / 1000),
                                                    String.format("%.2f", maxRowSpeed),
                                                    maxSpeedDate
                                            };

                                            Paragraph total = new Paragraph(context.getString(R.string.total_time, args), tableTitleFont);
                                            pdfDoc.add(total);

                                            // In per-device mode the PDF is closed before it is
                                            // recorded. pdfDoc is cleared so the next device opens
                                            // a new document.
                                            if (report.getSaveReportType() == 1) {
                                                pdfDoc.close();
                                                saveReportToDb(report, reportFile, deviceInfo, startDate, endDate, Tag);
                                                pdfDoc = null;
                                            }
                                        } catch (DocumentException | IOException | NullPointerException e) {
                                            e.printStackTrace();
                                            // A PDF failure for one device is logged and the loop
                                            // moves on. A shared document that is still open is
                                            // closed after the loop.
                                            Logger.e(Tag, "Error of create pdf document with exception " + e.getMessage(), true);
                                        }
                                    }
                            }
                        }

                        if (report.getReportType() == Report.ReportType.OIL) {
                            // Fallback minimum rate, used when the field is missing, blank or not
                            // a number. String.valueOf of a missing field gives "null", which
                            // fails to parse and keeps this default.
                            double minOilValue = 7.0;
                            try {
                                String oilMin = String.valueOf(report.getFields().get("oil_min_rate"));
                                if (!oilMin.isEmpty()) {
                                    minOilValue = Double.parseDouble(oilMin);
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }

                            // Fallback maximum rate, under the same rules as the minimum.
                            double maxOilValue = 12.0;
                            try {
                                String oilMax = String.valueOf(report.getFields().get("oil_max_rate"));
                                if (!oilMax.isEmpty()) {
                                    maxOilValue = Double.parseDouble(oilMax);
                                }
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }

                            // Oil totals count only movement rows (event type 0). Stop rows add
                            // neither distance nor time.
                            long totalMove = 0;
                            double totalDist = 0;
                            double totalConsumption = 0;

                            if (report.getFileFormat() == 1) {
                                try {
                                    if (report.getSaveReportType() == 1) {
                                        reportFile = createReportFile(report, appFolder, ".csv", deviceInfo, reportDates, Tag);
                                        outFile = new OutputStreamWriter(new FileOutputStream(reportFile), "CP1251");
                                    } else if (reportFile == null && outFile == null) {
                                        reportFile = createReportFile(report, appFolder, ".csv", deviceInfo, reportDates, Tag);
                                        outFile = new OutputStreamWriter(new FileOutputStream(reportFile), "CP1251");
                                    }

                                    String reportHeader = context.getString(R.string.report_oil_header, startDate + " - " + endDate, deviceInfo.GetDeviceName(), deviceInfo.GetModel(), deviceInfo.getImei()).replace("\n", " ");
                                    outFile.append(reportHeader + "\n\n");

                                    outFile.append(context.getString(R.string.oil_min_title, report.getFields().get("oil_min_rate")) + "\n");
                                    outFile.append(context.getString(R.string.oil_max_title, report.getFields().get("oil_max_rate")) + "\n\n");

                                    String[] oil_columns = context.getResources().getStringArray(R.array.report_oil_col_header);
                                    for (int i = 0; i < oil_columns.length; ++i) {
                                        outFile.append(oil_columns[i] + (i != oil_columns.length - 1 ? ";" : ""));
                                    }
                                    outFile.append("\n");

                                    // Days are tracked through dayBegin. A day row is written only
                                    // when the date changes or at the last row, so the sums always
                                    // belong to the date held in dayBegin.
                                    if (mRows.size() != 0) {
                                        long dayMove = 0;
                                        double dayDistance = 0;
                                        // Distance driven at an average speed of 20 or less
                                        double movementDayDistance = 0;
                                        String dayBegin = "";
                                        for (int i = 0; i < mRows.size(); ++i) {
                                            ReportViewModel.MovementRow row = mRows.get(i);
                                            if (i == 0) {
                                                dayBegin = row.getBeginDate();
                                            }

                                            // A row from the current day only adds to its sums. A
                                            // stop row on that day adds nothing.
                                            if (dayBegin.equalsIgnoreCase(row.getBeginDate())) {
                                                if (row.getEventType() == 0) {
                                                    dayDistance += row.getDistance();
                                                    // Average speeds up to and including 20 count toward
                                                    // movementDayDistance as well as dayDistance. Faster
                                                    // rows count only toward dayDistance.
                                                    if (row.getAvgSpeed() <= 20) {
                                                        movementDayDistance += row.getDistance();
                                                    }
                                                    dayMove += row.getEventTime();
                                                }

                                                // The last row closes the current day, since no
                                                // later date change will trigger its output.
                                                if (i == mRows.size() - 1) {
                                                    double stopDayDistance = (dayDistance - movementDayDistance) / 1000;
                                                    double movementConsumption = movementDayDistance / 1000;
                                                    // Consumption is the faster distance times the
                                                    // minimum rate / 100, plus the slow distance times
                                                    // the maximum rate / 100, with both distances
                                                    // divided by 1000. With the default rates, a day of
                                                    // 50000 of which 10000 is slow gives 40 × 7 / 100 +
                                                    // 10 × 12 / 100 = 2.80 + 1.20 = 4.00.
                                                    double movementFinalConsumption = stopDayDistance * minOilValue / 100 + movementConsumption * maxOilValue / 100;

                                                    String date = row.getBeginDate();
                                                    String duration = Commons.getDurationBreakdown(context, dayMove);
                                                    outFile.append(date + ";" + duration + ";"
                                                            + String.format("%.2f", dayDistance / 1000) + ";"
                                                            + String.format("%.2f", stopDayDistance) + ";"
                                                            + String.format("%.2f", movementConsumption) + ";"
                                                            + String.format("%.2f", movementFinalConsumption) + "\n");
                                                    totalDist += dayDistance;
                                                    totalMove += dayMove;
                                                    totalConsumption += movementFinalConsumption;
                                                }
                                            } else {
                                                // The day that just ended is computed with the same
                                                // formula as the last-day branch, before its sums
                                                // are replaced below.
                                                double dayConsumption = (dayDistance - movementDayDistance) / 1000 * minOilValue / 100 + movementDayDistance / 1000 * maxOilValue / 100;

                                                // Columns are date, movement time, distance, faster
                                                // distance, slow distance and consumption. They must
                                                // stay in the order of report_oil_col_header.
                                                outFile.append(dayBegin + ";"
                                                        + Commons.getDurationBreakdown(context, dayMove) + ";"
                                                        + String.format("%.2f", dayDistance / 1000) + ";"
                                                        + String.format("%.2f", (dayDistance - movementDayDistance) / 1000) + ";"
                                                        + String.format("%.2f", movementDayDistance / 1000) + ";"
                                                        + String.format("%.2f", dayConsumption) + "\n");

                                                totalDist += dayDistance;
                                                totalMove += dayMove;
                                                totalConsumption += dayConsumption;

                                                // The new date is taken before the new day's sums
                                                // are seeded from this row.
                                                dayBegin = row.getBeginDate();

                                                // The row that starts the new day is counted into it
                                                if (row.getEventType() == 0) {
                                                    dayDistance = row.getDistance();
                                                    movementDayDistance = row.getAvgSpeed() <= 20 ? row.getDistance() : 0;
                                                    dayMove = row.getEventTime();
                                                } else {
                                                    dayMove = 0;
                                                    dayDistance = 0;
                                                    movementDayDistance = 0;
                                                }
                                            }
                                        }

                                        String duration = Commons.getDurationBreakdown(context, totalMove);
                                        String distance = String.format("%.2f", (totalDist / 1000));
                                        String consumption = String.format("%.2f", totalConsumption);

                                        // The oil total line is written only when the device has
                                        // rows.
                                        outFile.append("\n" + context.getString(R.string.oil_total_time, duration, distance, consumption).replace("\n", " ") + "\n");
                                    }

                                    if (report.getSaveReportType() == 1) {
                                        outFile.close();
                                        outFile = null;
                                        saveReportToDb(report, reportFile, deviceInfo, startDate, endDate, Tag);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (report.getFileFormat() == 2) { //xlsx report
                                if (report.getSaveReportType() == 1) {
                                    reportFile = createReportFile(report, appFolder, ".xlsx", deviceInfo, reportDates, Tag);
                                    wb = new XSSFWorkbook();
                                    sheet = wb.createSheet(SheetName);
                                    sheet.setDefaultColumnWidth(30);
                                } else if (reportFile == null && wb == null) {
                                    reportFile = createReportFile(report, appFolder, ".xlsx", deviceInfo, reportDates, Tag);
                                    wb = new XSSFWorkbook();
                                    sheet = wb.createSheet(SheetName);
                                    sheet.setDefaultColumnWidth(30);
                                }

                                if (wb != null && sheet != null) {
                                    XSSFFont tableTitleFont = wb.createFont();
                                    tableTitleFont.setFontName("Calibri");
                                    tableTitleFont.setFontHeightInPoints((short) 16);
                                    tableTitleFont.setColor(IndexedColors.BLACK.getIndex());

                                    XSSFFont tableHeaderFont = wb.createFont();
                                    tableHeaderFont.setFontName("Calibri");
                                    tableHeaderFont.setFontHeightInPoints((short) 12);
                                    tableHeaderFont.setColor(IndexedColors.BLUE.getIndex());

                                    XSSFFont tableFont = wb.createFont();
                                    tableFont.setFontName("Calibri");
                                    tableFont.setFontHeightInPoints((short) 12);
                                    tableFont.setColor(IndexedColors.BLACK.getIndex());

                                    CellStyle headerStyle = wb.createCellStyle();
                                    headerStyle.setFont(tableHeaderFont);
                                    headerStyle.setAlignment(HorizontalAlignment.CENTER);

                                    CellStyle rowStyle = wb.createCellStyle();
                                    rowStyle.setFont(tableTitleFont);
                                    rowStyle.setAlignment(HorizontalAlignment.CENTER);

                                    XSSFRow row;
                                    XSSFCell cell;

                                    String[] title = context.getString(R.string.report_oil_header, startDate + " - " + endDate, deviceInfo.GetDeviceName(), deviceInfo.GetModel(), deviceInfo.getImei()).split("\n");
                                    for (String s : title) {
                                        row = sheet.createRow(Rownum++);
                                        // Oil title lines are centred in column 2, one row per
                                        // line of the template.
                                        setXlsCellMessage(row, tableTitleFont, 2, s, HorizontalAlignment.CENTER);
                                        row.getCell(2).setCellStyle(rowStyle);
                                    }

                                    // One blank row, then the minimum and maximum rate lines in
                                    // column 0.
                                    Rownum++;
                                    row = sheet.createRow(Rownum++);
                                    setXlsCellMessage(row, tableTitleFont, 0, context.getString(R.string.oil_min_title, report.getFields().get("oil_min_rate")), HorizontalAlignment.CENTER);
                                    row = sheet.createRow(Rownum++);
                                    setXlsCellMessage(row, tableTitleFont, 0, context.getString(R.string.oil_max_title, report.getFields().get("oil_max_rate")), HorizontalAlignment.CENTER);

                                    String[] oil_columns = context.getResources().getStringArray(R.array.report_oil_col_header);

                                    Rownum++;
                                    row = sheet.createRow(Rownum++);
                                    for (int i = 0; i < oil_columns.length; ++i) {
                                        setXlsCellMessage(row, tableHeaderFont, i, oil_columns[i], HorizontalAlignment.CENTER);
                                        row.getCell(i).setCellStyle(headerStyle);
                                    }

                                    if (mRows.size() != 0) {
                                        long dayMove = 0;
                                        double dayDistance = 0;
                                        // Distance driven at an average speed of 20 or less
                                        double movementDayDistance = 0;
                                        String dayBegin = "";
                                        for (int i = 0; i < mRows.size(); ++i) {
                                            ReportViewModel.MovementRow movementRow = mRows.get(i);
                                            if (i == 0) {
                                                dayBegin = movementRow.getBeginDate();
                                            }

                                            if (dayBegin.equalsIgnoreCase(movementRow.getBeginDate())) {
                                                if (movementRow.getEventType() == 0) {
                                                    dayDistance += movementRow.getDistance();
                                                    if (movementRow.getAvgSpeed() <= 20) {
                                                        movementDayDistance += movementRow.getDistance();
                                                    }
                                                    dayMove += movementRow.getEventTime();
                                                }

                                                if (i == mRows.size() - 1) {
                                                    row = sheet.createRow(Rownum++);

                                                    double stopDayDistance = (dayDistance - movementDayDistance) / 1000;
                                                    double movementConsumption = movementDayDistance / 1000;
                                                    double movementFinalConsumption = stopDayDistance * minOilValue / 100 + movementConsumption * maxOilValue / 100;

                                                    setXlsCellMessage(row, tableFont, 0, movementRow.getBeginDate(), HorizontalAlignment.LEFT);
                                                    setXlsCellMessage(row, tableFont, 1, Commons.getDurationBreakdown(context, dayMove), HorizontalAlignment.LEFT);
                                                    setXlsCellMessage(row, tableFont, 2, String.format("%.2f", dayDistance / 1000), HorizontalAlignment.LEFT);
                                                    setXlsCellMessage(row, tableFont, 3, String.format("%.2f", stopDayDistance), HorizontalAlignment.LEFT);
                                                    setXlsCellMessage(row, tableFont, 4, String.format("%.2f", movementConsumption), HorizontalAlignment.LEFT);
                                                    setXlsCellMessage(row, tableFont, 5, String.format("%.2f", movementFinalConsumption), HorizontalAlignment.LEFT);

                                                    totalDist += dayDistance;
                                                    totalMove += dayMove;
                                                    totalConsumption += movementFinalConsumption;
                                                }
                                            } else {
                                                row = sheet.createRow(Rownum++);

                                                double dayConsumption = (dayDistance - movementDayDistance) / 1000 * minOilValue / 100 + movementDayDistance / 1000 * maxOilValue / 100;

                                                setXlsCellMessage(row, tableFont, 0, dayBegin, HorizontalAlignment.LEFT);
                                                setXlsCellMessage(row, tableFont, 1, Commons.getDurationBreakdown(context, dayMove), HorizontalAlignment.LEFT);
                                                setXlsCellMessage(row, tableFont, 2, String.format("%.2f", dayDistance / 1000), HorizontalAlignment.LEFT);
                                                setXlsCellMessage(row, tableFont, 3, String.format("%.2f", (dayDistance - movementDayDistance) / 1000), HorizontalAlignment.LEFT);
                                                setXlsCellMessage(row, tableFont, 4, String.format("%.2f", movementDayDistance / 1000), HorizontalAlignment.LEFT);
                                                setXlsCellMessage(row, tableFont, 5, String.format("%.2f", dayConsumption), HorizontalAlignment.LEFT);

                                                totalDist += dayDistance;
                                                totalMove += dayMove;
                                                totalConsumption += dayConsumption;

                                                dayBegin = movementRow.getBeginDate();

                                                // The row that starts the new day is counted into it
                                                if (movementRow.getEventType() == 0) {
                                                    dayDistance = movementRow.getDistance();
                                                    movementDayDistance = movementRow.getAvgSpeed() <= 20 ? movementRow.getDistance() : 0;
                                                    dayMove = movementRow.getEventTime();
                                                } else {
                                                    dayMove = 0;
                                                    dayDistance = 0;
                                                    movementDayDistance = 0;
                                                }
                                            }
                                        }
                                    }

                                    // Unlike the CSV branch, the XLSX total is written even when
                                    // the device has no rows, and then shows zeros.
                                    String duration = Commons.getDurationBreakdown(context, totalMove);
                                    String distance = String.format("%.2f", (totalDist / 1000));
                                    String consumption = String.format("%.2f", totalConsumption);

                                    String[] total = context.getString(R.string.oil_total_time, duration, distance, consumption).split("\n");
                                    Rownum++;
                                    for (String t : total) {
                                        row = sheet.createRow(Rownum++);
                                        cell = row.createCell(0);
                                        XSSFCellStyle style = cell.getCellStyle();
                                        style.setAlignment(HorizontalAlignment.CENTER);
                                        style.setFont(tableFont);
                                        cell.setCellStyle(style);
                                        cell.setCellValue(t);
                                    }

                                    Rownum += 2;

                                    if (report.getSaveReportType() == 1) {
                                        saveXlsReport(reportFile, wb);
                                        saveReportToDb(report, reportFile, deviceInfo, startDate, endDate, Tag);
                                    }
                                }
                            }

                            if (report.getFileFormat() == 0) { //pdf
                                if (report.getSaveReportType() == 1) {
                                    reportFile = createReportFile(report, appFolder, ".pdf", deviceInfo, reportDates, Tag);
                                } else if (reportFile == null) {
                                    reportFile = createReportFile(report, appFolder, ".pdf", deviceInfo, reportDates, Tag);
                                }

                                if (reportFile != null)
                                    if (reportFile.exists()) {
                                        try {
                                            Font reportHeaderFont = new Font(baseFont, 20, Font.BOLD);
                                            reportHeaderFont.setColor(BaseColor.BLACK);

                                            Font tableHeaderFont = new Font(baseFont, 12, Font.NORMAL);
                                            tableHeaderFont.setColor(BaseColor.BLUE);

                                            Font rowTitleFont = new Font(baseFont, 12, Font.NORMAL);
                                            rowTitleFont.setColor(BaseColor.BLACK);

                                            Font tableTitleFont = new Font(baseFont, 16, Font.NORMAL);
                                            rowTitleFont.setColor(BaseColor.BLACK);

                                            new Font(baseFont, 12, Font.BOLD);
                                            rowTitleFont.setColor(BaseColor.BLACK);

                                            if (report.getSaveReportType() == 1) {
                                                pdfDoc = new Document(PageSize.A3.rotate());
                                                PdfWriter.getInstance(pdfDoc, new FileOutputStream(reportFile.getAbsoluteFile()));
                                                pdfDoc.open();
                                            } else if (pdfDoc == null) {
                                                pdfDoc = new Document(PageSize.A3.rotate());
                                                PdfWriter.getInstance(pdfDoc, new FileOutputStream(reportFile.getAbsoluteFile()));
                                                pdfDoc.open();
                                            }

                                            String prefix = context.getString(R.string.report_oil_header, startDate + " - " + endDate, deviceInfo.GetDeviceName(), deviceInfo.GetModel(), deviceInfo.getImei());
                                            Paragraph reportTitle = new Paragraph(prefix, reportHeaderFont);
                                            reportTitle.setAlignment(Element.ALIGN_CENTER);
                                            pdfDoc.add(reportTitle);

                                            String minTitle = context.getString(R.string.oil_min_title, report.getFields().get("oil_min_rate"));
                                            String maxTitle = context.getString(R.string.oil_max_title, report.getFields().get("oil_max_rate"));

                                            minTitle += "\n" + maxTitle + "\n\n";
                                            Paragraph minAndMaxTitle = new Paragraph(minTitle, rowTitleFont);
                                            minAndMaxTitle.setAlignment(Element.ALIGN_LEFT);
                                            pdfDoc.add(minAndMaxTitle);

                                            // Six equal-width columns. Each day row adds exactly
                                            // six cells, and the header array has to supply six
                                            // entries.
                                            PdfPTable table = new PdfPTable(6);
                                            table.setWidthPercentage(100);

                                            String[] oil_columns = context.getResources().getStringArray(R.array.report_oil_col_header);

                                            for (int i = 0; i < oil_columns.length; ++i) {
                                                setCellMessage(tableHeaderFont, table, oil_columns[i]);
                                            }

                                            if (mRows.size() != 0) {
                                                long dayMove = 0;
                                                double dayDistance = 0;
                                                // Distance driven at an average speed of 20 or less
                                                double movementDayDistance = 0;
                                                double dayConsumption = 0;
                                                String dayBegin = "";
                                                for (int i = 0; i < mRows.size(); ++i) {
                                                    ReportViewModel.MovementRow row = mRows.get(i);
                                                    if (i == 0) {
                                                        dayBegin = row.getBeginDate();
                                                    }

                                                    if (dayBegin.equalsIgnoreCase(row.getBeginDate())) {
                                                        if (row.getEventType() == 0) {
                                                            dayDistance += row.getDistance();
                                                            if (row.getAvgSpeed() <= 20) {
                                                                movementDayDistance += row.getDistance();
                                                            }
                                                            dayMove += row.getEventTime();

                                                            // Recomputed after every movement row, so it always
                                                            // matches the day's sums so far. The formula is the
                                                            // same as in the CSV and XLSX branches.
                                                            dayConsumption = (dayDistance - movementDayDistance) / 1000 * minOilValue / 100 + movementDayDistance / 1000 * maxOilValue / 100;
                                                        }

                                                        if (i == mRows.size() - 1) {
                                                            setCellMessage(rowTitleFont, table, row.getBeginDate());
                                                            setCellMessage(rowTitleFont, table, Commons.getDurationBreakdown(context, dayMove));
                                                            setCellMessage(rowTitleFont, table, String.format("%.2f", dayDistance / 1000));
                                                            setCellMessage(rowTitleFont, table, String.format("%.2f", (dayDistance - movementDayDistance) / 1000));
                                                            setCellMessage(rowTitleFont, table, String.format("%.2f", movementDayDistance / 1000));
                                                            setCellMessage(rowTitleFont, table, String.format("%.2f", dayConsumption));

                                                            totalDist += dayDistance;
                                                            totalMove += dayMove;
                                                            totalConsumption += dayConsumption;
                                                        }
                                                    } else {
                                                        setCellMessage(rowTitleFont, table, dayBegin);
                                                        setCellMessage(rowTitleFont, table, Commons.getDurationBreakdown(context, dayMove));
                                                        setCellMessage(rowTitleFont, table, String.format("%.2f", dayDistance / 1000));
                                                        setCellMessage(rowTitleFont, table, String.format("%.2f", (dayDistance - movementDayDistance) / 1000));
                                                        setCellMessage(rowTitleFont, table, String.format("%.2f", movementDayDistance / 1000));
                                                        setCellMessage(rowTitleFont, table, String.format("%.2f", dayConsumption));

                                                        totalDist += dayDistance;
                                                        totalMove += dayMove;
                                                        totalConsumption += dayConsumption;

                                                        dayBegin = row.getBeginDate();

                                                        // The row that starts the new day is counted into it
                                                        if (row.getEventType() == 0) {
                                                            dayDistance = row.getDistance();
                                                            movementDayDistance = row.getAvgSpeed() <= 20 ? row.getDistance() : 0;
                                                            dayMove = row.getEventTime();
                                                        } else {
                                                            dayMove = 0;
                                                            dayDistance = 0;
                                                            movementDayDistance = 0;
                                                        }
                                                        // Cleared here, so the new day's value is set by its
                                                        // next movement row.
                                                        dayConsumption = 0;
                                                    }
                                                }
                                            }

                                            pdfDoc.add(table);

                                            String duration = Commons.getDurationBreakdown(context, totalMove);
                                            String distance = String.format("%.2f", (totalDist / 1000));
                                            String consumption = String.format("%.2f", totalConsumption);

                                            Paragraph total = new Paragraph(context.getString(R.string.oil_total_time, duration, distance, consumption), tableTitleFont);
                                            pdfDoc.add(total);

                                            if (report.getSaveReportType() == 1) {
                                                pdfDoc.close();
                                                saveReportToDb(report, reportFile, deviceInfo, startDate, endDate, Tag);
                                                pdfDoc = null;
                                            }
                                        } catch (DocumentException | IOException | NullPointerException e) {
                                            e.printStackTrace();
                                            Logger.e(Tag, "Error of create pdf document with exception " + e.getMessage(), true);
                                        }
                                    }
                            }
                        }
                    }
            }
        }

        // Save and close the shared file
        if (report.getSaveReportType() != 1) {
            // The shared PDF is closed only if it was opened and is still open.
            if (report.getFileFormat() == 0 && pdfDoc != null && pdfDoc.isOpen()) {
                pdfDoc.close();
            }

            // The shared workbook is written once, holding every device's block.
            if (report.getFileFormat() == 2 && wb != null && reportFile != null) {
                saveXlsReport(reportFile, wb);
            }

            if (report.getFileFormat() == 1 && outFile != null) {
                try {
                    outFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // One record for the shared file; per-device files were already recorded inside the
            // loop. If no device produced a file, nothing is recorded.
            if (reportFile != null) {
                ReportFile item = new ReportFile();

                item.setBeginDate(startDate);
                item.setEndDate(endDate);
                // Falls back to the file name when the report has no name.
                if (!report.getReportName().isEmpty()) {
                    item.setReportName(report.getReportName());
                } else {
                    item.setReportName(reportFile.getName());
                }
                item.setFilePath(reportFile.getAbsolutePath());
                item.setAssignedTrackers(getAssignedTrackersImei(context, report.getAssignedTrackers()));
                item.setReportId(report.getId());

                ReportViewModel.saveReportFile(item, Tag);
            }
        }
        return false;
    }

    /**
     * Adds one full nine-cell PDF row: the begin date of the row at position, then eight blank
     * cells. position must be a valid index into rows.
     */
    public static void setStartDate(List<ReportViewModel.MovementRow> rows, Font tableFont, PdfPTable table,
            int position) {
        setCellMessage(tableFont, table, rows.get(position).getBeginDate());
        setCellMessage(tableFont, table, "");
        setCellMessage(tableFont, table, "");
        setCellMessage(tableFont, table, "");
        setCellMessage(tableFont, table, "");
        setCellMessage(tableFont, table, "");
        setCellMessage(tableFont, table, "");
        setCellMessage(tableFont, table, "");
        setCellMessage(tableFont, table, "");
    }

    /**
     * Adds two full nine-cell PDF rows, 18 cells in all, with each setCellMessage call giving one
     * cell. Each row holds a blank cell, a label, a value and six blanks. dayDistance is printed
     * as given, so callers pass it already divided by 1000: 45600 is passed as 45.6 and prints
     * "45.60".
     */
    public static void setDayTotal(Context context, double dayDistance, double dayMaxSpeed, Font tableFont,
            PdfPTable table) {

        setCellMessage(tableFont, table, "");

        setCellMessage(tableFont, table, context.getString(R.string.day_distance));
        setCellMessage(tableFont, table, String.format("%.2f", dayDistance));

        setCellMessage(tableFont, table, "");
        setCellMessage(tableFont, table, "");
        setCellMessage(tableFont, table, "");
        setCellMessage(tableFont, table, "");
        setCellMessage(tableFont, table, "");
        setCellMessage(tableFont, table, "");
        // This blank is the first cell of the second row, so the max speed label lands in column 1
        // like the distance label above it.
        setCellMessage(tableFont, table, "");

        setCellMessage(tableFont, table, context.getString(R.string.day_max_speed));
        setCellMessage(tableFont, table, String.format("%.2f", dayMaxSpeed));
        setCellMessage(tableFont, table, "");
        setCellMessage(tableFont, table, "");
        setCellMessage(tableFont, table, "");
        setCellMessage(tableFont, table, "");
        setCellMessage(tableFont, table, "");
        setCellMessage(tableFont, table, "");
    }
}
