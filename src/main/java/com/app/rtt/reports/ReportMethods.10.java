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
import com.itextpdf.text.Rectangle;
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
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Builds motor-hours report files in CSV, XLSX or PDF from per-device row lists. getFileFormat()
 * picks the format: 1 is CSV, 2 is XLSX and 0 is PDF. getSaveReportType() picks the layout: 1
 * writes and registers one file per device, and any other value appends every device to one shared
 * file that is finished after the loop.
 */
public class ReportMethods {

    /**
     * Returns true only when report is null, before any file is touched. Every other path returns
     * false, whether or not a file was written. Devices with a null key, a null row list or a
     * report type other than MOTO_HOURS are skipped. Write failures are printed or logged, and the
     * loop moves on to the next device.
     */
    public static boolean generateMotoReportFile(
            Context context,
            Report report,
            HashMap<Commons.DeviceInfo, List<ReportViewModel.MotoRow>> motoReportRows,
            String reportDates,
            String beginDate,
            String endDate,
            String TAG
    ) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        if (report == null) return true;
        String sheetName = getSheetName(context, report);
        BaseFont font = getBaseFont(report);
        String mAppDirectory = settings.getString("pref_app_folder", "");
        int reportRowCounter = 0;
        File reportFile = null;
        OutputStreamWriter osw = null;
        XSSFWorkbook wb = null;
        XSSFSheet Sheet = null;
        Document pdfDoc = null;

        // HashMap iteration order is unspecified, so in shared-file mode the order of device
        // sections in the file does not follow insertion order.
        for (Map.Entry<Commons.DeviceInfo, List<ReportViewModel.MotoRow>> reports : motoReportRows.entrySet()) {
            if (reports == null) continue;
            Commons.DeviceInfo device = reports.getKey();
            List<ReportViewModel.MotoRow> reportRows = reports.getValue();
            if (device == null || reportRows == null || report == null || report.getReportType() != Report.ReportType.MOTO_HOURS)
                continue;

            // CSV
            if (report.getFileFormat() == 1) {
                // Totals are declared inside the loop, so each device's footer covers only that
                // device's rows.
                double summeryMaxSpeed = 0;
                double summaryAvgSpeed = 0;
                double summaryFuelLoss = 0;
                double summaryDistance = 0;
                long summeryMotoTime = 0;
                long summeryMoveTime = 0;
                long summeryStopTime = 0;
                int sensorLossCounter = 0;
                try {
                    if (report.getSaveReportType() != 1) {
                        // In shared mode the writer is opened only for the first device that
                        // reaches here. Later devices append their own title, header and rows to
                        // the same file.
                        if (reportFile == null && osw == null) {
                            reportFile = createReportFile(report, mAppDirectory, ".csv", device, reportDates, TAG);
                            FileOutputStream fos = new FileOutputStream(reportFile);
                            // The CSV is written in CP1251, not UTF-8, so text outside that code
                            // page cannot be represented.
                            osw = new OutputStreamWriter(fos, "CP1251");
                        }
                    } else {
                        reportFile = createReportFile(report, mAppDirectory, ".csv", device, reportDates, TAG);
                        FileOutputStream fos = new FileOutputStream(reportFile);
                        osw = new OutputStreamWriter(fos, "CP1251");
                    }
                    String title = context.getString(R.string.report_moto_header, beginDate + " - " + endDate, device.GetDeviceName(), device.GetModel(), device.getImei());
                    osw.append(title.replace("\n", " ")).append("\n\n");

                    String[] row0 = context.getResources().getStringArray(R.array.report_moto_col_header_1);
                    String[] row1 = context.getResources().getStringArray(R.array.report_moto_col_header_2);
                    // Row0 titles are separated by ";". Titles 1 and 3 get one extra empty field
                    // and titles 2 and 4 get two, so those titles sit over groups of two and three
                    // columns filled by the second header row.
                    for (int i = 0; i < row0.length; i++) {
                        osw.append(row0[i])
                                .append((i != (row0.length - 1)) ? ";" : "");
                        if (i == 1 || i == 3) {
                            osw.append(";");
                        }
                        if (i == 2 || i == 4) {
                            osw.append(";;");
                        }
                    }
                    osw.append("\n");
                    // The leading empty field shifts the second header row one column right, under
                    // the groups.
                    osw.append(";");
                    // row1 is written twice, once under each pair of groups, with one separator
                    // joining the two passes.
                    for (int i = 0; i < 2; i++) {
                        for (int j = 0; j < row1.length; j++) {
                            osw.append(row1[j])
                                    .append((j != (row1.length - 1)) ? ";" : "");
                        }
                        if (i == 0) {
                            osw.append(";");
                        }
                    }
                    // Ten empty fields pad out the rest of the second header row.
                    osw.append(";;;;;;;;;;")
                            .append("\n");

                    // An empty device gets neither rows nor a footer
                    if (reportRows.size() != 0) {
                        for (int i = 0; i < reportRows.size(); i++) {
                            ReportViewModel.MotoRow row = reportRows.get(i);
                            // Rows are numbered from 1 in the CSV. Coordinates are joined by a
                            // space because ";" is the field separator. Newlines in the whole
                            // record are replaced so each record stays on one line. Zero values
                            // print as a bare "0". Distance is divided by 1000 before formatting,
                            // so 12345 becomes "12.35", with the decimal separator of the default
                            // locale.
                            osw.append(new StringBuilder().append(i + 1).append(";")
                                    .append(row.getBeginDate()).append(";")
                                    .append(row.getBeginTime()).append(";")
                                    .append(row.getBeginAddress()).append(";")
                                    .append(row.getBeginLatitude()).append(" ").append(row.getBeginLongitude()).append(";")
                                    .append(row.getBeginLink()).append(";")
                                    .append(row.getEndDate()).append(";")
                                    .append(row.getEndTime()).append(";")
                                    .append(row.getEndAddress()).append(";")
                                    .append(row.getEndLatitude()).append(" ").append(row.getEndLongitude()).append(";")
                                    .append(row.getEndLink()).append(";")
                                    .append(Commons.getDurationBreakdown(context, row.getMotoTime())).append(";")
                                    .append((row.getStartMotoTime() == 0) ? "0" : Commons.getDurationBreakdown(context, row.getStartMotoTime())).append(";")
                                    .append((row.getStopMotoTime() == 0) ? "0" : Commons.getDurationBreakdown(context, row.getStopMotoTime())).append(";")
                                    .append((row.getTimeBetween() == 0) ? "0" : Commons.getDurationBreakdown(context, row.getTimeBetween())).append(";")
                                    .append((row.getMoveTime() == 0) ? "0" : Commons.getDurationBreakdown(context, row.getMoveTime())).append(";")
                                    .append((row.getStopTime() == 0) ? "0" : Commons.getDurationBreakdown(context, row.getStopTime())).append(";")
                                    .append((row.getDistance() == 0) ? "0" : String.format("%.2f", row.getDistance() / 1000)).append(";")
                                    .append((row.getAvgSpeed() == 0) ? "0" : String.format("%.2f", row.getAvgSpeed())).append(";")
                                    .append((row.getMaxSpeed() == 0) ? "0" : String.format("%.2f", row.getMaxSpeed())).append(";")
                                    .append((row.getProduce() == 0) ? "0" : String.format("%.2f", row.getProduce())).append(" %")
                                    .toString().replace("\n", " "))
                                    .append("\n");

                            summeryMotoTime += row.getMotoTime();
                            summeryMoveTime += row.getMoveTime();
                            summeryStopTime += row.getStopTime();
                            summaryDistance += row.getDistance() / 1000;
                            summeryMaxSpeed = Math.max(summeryMaxSpeed, row.getMaxSpeed());
                            summaryAvgSpeed += row.getAvgSpeed();
                            summaryFuelLoss += row.getProduce();
                            if (row.getProduce() != 0) {
                                sensorLossCounter++;
                            }
                        }
                        reportRowCounter++;
                        // This is the mean of the per-row average speeds, with zero rows included:
                        // 30, 0 and 60 give 90 / 3 = 30.
                        summaryAvgSpeed /= reportRows.size();
                        // Fuel loss is averaged only over rows with a non-zero value: 10, 0 and 20
                        // give 30 / 2 = 15. With no such row the sum is already 0 and stays
                        // unchanged.
                        if (sensorLossCounter != 0)
                            summaryFuelLoss /= sensorLossCounter;

                        String footerContent = context.getString(R.string.moto_footer, Commons.getDurationBreakdown(context, summeryMotoTime), Commons.getDurationBreakdown(context, summeryMoveTime), Commons.getDurationBreakdown(context, summeryStopTime),
                                String.format("%.2f", summaryDistance), String.format("%.2f", summeryMaxSpeed), String.format("%.2f", summaryAvgSpeed), String.format("%.2f", summaryFuelLoss) + " %");
                        osw.append("\n").append(footerContent.replace("\n", " ")).append("\n");
                    }

                    // In per-device mode the writer is closed and cleared here, so the next device
                    // opens a new file. The file is registered only after it is closed.
                    if (report.getSaveReportType() == 1) {
                        osw.close();
                        osw = null;
                        saveReportToDb(report, reportFile, device, beginDate, endDate, TAG);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // XLSX
            if (report.getFileFormat() == 2) {
                double summeryMaxSpeed = 0;
                double summaryAvgSpeed = 0;
                double summaryFuelLoss = 0;
                double summaryDistance = 0;
                long summeryMotoTime = 0;
                long summeryMoveTime = 0;
                long summeryStopTime = 0;
                int sensorLossCounter = 0;
                // In per-device mode each device gets a new workbook whose sheet is named by the
                // report type. In shared mode the workbook, and the sheet named by getSheetName,
                // are created once and reused.
                if (report.getSaveReportType() == 1) {
                    reportFile = createReportFile(report, mAppDirectory, ".xlsx", device, reportDates, TAG);
                    wb = new XSSFWorkbook();
                    Sheet = wb.createSheet(report.getReportTypeToString(context));
                    Sheet.setDefaultColumnWidth(30);
                } else {
                    if (reportFile == null && wb == null) {
                        reportFile = createReportFile(report, mAppDirectory, ".xlsx", device, reportDates, TAG);
                        wb = new XSSFWorkbook();
                        Sheet = wb.createSheet(sheetName);
                        Sheet.setDefaultColumnWidth(30);
                    }
                }

                if (wb != null && Sheet != null) {
                    XSSFFont baseInterFont = wb.createFont();
                    baseInterFont.setFontName("Calibri");
                    baseInterFont.setFontHeightInPoints((short) 16);
                    baseInterFont.setColor(IndexedColors.BLACK.getIndex());

                    XSSFFont tableTitleFont = wb.createFont();
                    tableTitleFont.setFontName("Calibri");
                    tableTitleFont.setFontHeightInPoints((short) 12);
                    tableTitleFont.setColor(IndexedColors.BLUE.getIndex());

                    XSSFFont tableTextFont = wb.createFont();
                    tableTextFont.setFontName("Calibri");
                    tableTextFont.setFontHeightInPoints((short) 12);
                    tableTextFont.setColor(IndexedColors.BLACK.getIndex());

                    DataFormat fmt = wb.createDataFormat();
                    CellStyle tableNumberStyle = wb.createCellStyle();
                    tableNumberStyle.setDataFormat(fmt.getFormat("0.00"));
                    tableNumberStyle.setFont(tableTextFont);

                    CellStyle tableHeaderStyle = wb.createCellStyle();
                    tableHeaderStyle.setFont(tableTitleFont);
                    tableHeaderStyle.setAlignment(HorizontalAlignment.CENTER);

                    CellStyle title_style = wb.createCellStyle();
                    title_style.setFont(baseInterFont);
                    title_style.setAlignment(HorizontalAlignment.CENTER);

                    CellStyle double_click_style = wb.createCellStyle();
                    double_click_style.setFont(tableTitleFont);
                    double_click_style.setAlignment(HorizontalAlignment.LEFT);

                    String title = context.getString(R.string.report_moto_header, beginDate + " - " + endDate, device.GetDeviceName(), device.GetModel(), device.getImei());
                    // Each line of the title gets its own row, with the text in column 4.
                    String[] titleRows = title.split("\n");
                    for (String rowTitle : titleRows) {
                        XSSFRow row = Sheet.createRow(reportRowCounter);
                        setXlsCellMessage(row, baseInterFont, 4, rowTitle, HorizontalAlignment.CENTER);
                        row.getCell(4).setCellStyle(title_style);
                        reportRowCounter++;
                    }

                    String[] header_0 = context.getResources().getStringArray(R.array.report_moto_col_header_1);
                    String[] header_1 = context.getResources().getStringArray(R.array.report_moto_col_header_2);
                    // This leaves one blank row between the title and the table header.
                    reportRowCounter++;
                    XSSFRow header = Sheet.createRow(reportRowCounter++);
                    int cellpos = 0;
                    // Titles 1 and 3 are merged over two cells and titles 2 and 4 over three, with
                    // cellpos moved past each merge. Starting at 0, titles 0 to 5 land at columns
                    // 0, 1–2, 3–5, 6–7, 8–10 and 11.
                    for (int i = 0; i < header_0.length; i++) {
                        int k = cellpos;
                        Cell cell = header.createCell(k);
                        tableHeaderStyle.setFont(tableTitleFont);
                        tableHeaderStyle.setAlignment(HorizontalAlignment.CENTER);
                        cell.setCellStyle(tableHeaderStyle);
                        cell.setCellValue(header_0[i]);

                        if (i == 1 || i == 3) {
                            // reportRowCounter was post-incremented when the header row was
                            // created, so reportRowCounter - 1 is that row.
                            CellRangeAddress region = new CellRangeAddress(reportRowCounter - 1, reportRowCounter - 1, cellpos, cellpos + 1);
                            Sheet.addMergedRegion(region);
                            cellpos++;
                        }
                        if (i == 2 || i == 4) {
                            CellRangeAddress region = new CellRangeAddress(reportRowCounter - 1, reportRowCounter - 1, cellpos, cellpos + 2);
                            Sheet.addMergedRegion(region);
                            cellpos += 2;
                        }
                        cellpos++;
                    }

                    header = Sheet.createRow(reportRowCounter++);
                    // The second header row starts at column 1, leaving column 0 under the first
                    // header row.
                    cellpos = 1;

                    setXlsCellMessage(header, tableTitleFont, cellpos, "", HorizontalAlignment.CENTER);
                    for (int i = 0; i < 2; i++) {
                        for (int j = 0; j < header_1.length; j++) {
                            int k = cellpos;
                            setXlsCellMessage(header, tableTitleFont, k, header_1[j], HorizontalAlignment.CENTER);
                            Cell cell = header.getCell(cellpos);
                            cell.setCellStyle(tableHeaderStyle);
                            cellpos++;
                        }
                    }
                    // Unlike the CSV, the XLSX footer is written even when the device has no rows,
                    // showing zero totals.
                    if (reportRows.size() != 0) {
                        for (int i = 0; i < reportRows.size(); i++) {
                            ReportViewModel.MotoRow row = reportRows.get(i);
                            XSSFRow reportRow = Sheet.createRow(reportRowCounter++);
                            int j = 0;
                            // XLSX rows are numbered from 0, unlike the CSV. Coordinates are
                            // joined by ";" here.
                            setXlsCellMessage(reportRow, tableTextFont, j++, String.valueOf(i), HorizontalAlignment.LEFT);
                            setXlsCellMessage(reportRow, tableTextFont, j++, row.getBeginDate(), HorizontalAlignment.LEFT);
                            setXlsCellMessage(reportRow, tableTextFont, j++, row.getBeginTime(), HorizontalAlignment.LEFT);
                            setXlsCellMessage(reportRow, tableTextFont, j++, row.getBeginAddress(), HorizontalAlignment.LEFT);
                            setXlsCellMessage(reportRow, tableTextFont, j++, row.getBeginLatitude() + ";" + row.getBeginLongitude(), HorizontalAlignment.LEFT);
                            // Only a non-empty link becomes a clickable URL hyperlink; an empty
                            // one is written as plain text. j is advanced once after either
                            // branch, so the following columns stay aligned.
                            if (!row.getBeginLink().isEmpty()) {
                                Cell cell = reportRow.createCell(j);
                                cell.setCellStyle(double_click_style);
                                Hyperlink link = wb.getCreationHelper().createHyperlink(HyperlinkType.URL);
                                link.setAddress(row.getBeginLink());
                                link.setLabel(row.getBeginLink());
                                cell.setHyperlink(link);
                                cell.setCellValue(row.getBeginLink());
                            } else {
                                setXlsCellMessage(reportRow, tableTextFont, j, row.getBeginLink(), HorizontalAlignment.LEFT);
                            }
                            j++;

                            setXlsCellMessage(reportRow, tableTextFont, j++, row.getEndDate(), HorizontalAlignment.LEFT);
                            setXlsCellMessage(reportRow, tableTextFont, j++, row.getEndTime(), HorizontalAlignment.LEFT);
                            setXlsCellMessage(reportRow, tableTextFont, j++, row.getEndAddress(), HorizontalAlignment.LEFT);
                            setXlsCellMessage(reportRow, tableTextFont, j++, row.getEndLatitude() + ";" + row.getEndLongitude(), HorizontalAlignment.LEFT);
                            if (!row.getEndLink().isEmpty()) {
                                Cell cell = reportRow.createCell(j);
                                cell.setCellStyle(double_click_style);
                                Hyperlink link = wb.getCreationHelper().createHyperlink(HyperlinkType.URL);
                                link.setAddress(row.getEndLink());
                                link.setLabel(row.getEndLink());
                                cell.setHyperlink(link);
                                cell.setCellValue(row.getEndLink());
                            } else {
                                setXlsCellMessage(reportRow, tableTextFont, j, row.getEndLink(), HorizontalAlignment.LEFT);
                            }
                            j++;

                            setXlsCellMessage(reportRow, tableTextFont, j++, Commons.getDurationBreakdown(context, row.getMotoTime()), HorizontalAlignment.LEFT);
                            setXlsCellMessage(reportRow, tableTextFont, j++, (row.getStartMotoTime() == 0) ? "0" : Commons.getDurationBreakdown(context, row.getStartMotoTime()), HorizontalAlignment.LEFT);
                            setXlsCellMessage(reportRow, tableTextFont, j++, (row.getStopMotoTime() == 0) ? "0" : Commons.getDurationBreakdown(context, row.getStopMotoTime()), HorizontalAlignment.LEFT);
                            setXlsCellMessage(reportRow, tableTextFont, j++, (row.getTimeBetween() == 0) ? "0" : Commons.getDurationBreakdown(context, row.getTimeBetween()), HorizontalAlignment.LEFT);
                            setXlsCellMessage(reportRow, tableTextFont, j++, (row.getMoveTime() == 0) ? "0" : Commons.getDurationBreakdown(context, row.getMoveTime()), HorizontalAlignment.LEFT);
                            setXlsCellMessage(reportRow, tableTextFont, j++, (row.getStopTime() == 0) ? "0" : Commons.getDurationBreakdown(context, row.getStopTime()), HorizontalAlignment.LEFT);
                            setXlsCellMessage(reportRow, tableTextFont, j++, (row.getDistance() == 0) ? "0" : String.format("%.2f", row.getDistance() / 1000), HorizontalAlignment.LEFT);
                            setXlsCellMessage(reportRow, tableTextFont, j++, (row.getAvgSpeed() == 0) ? "0" : String.format("%.2f", row.getAvgSpeed()), HorizontalAlignment.LEFT);
                            setXlsCellMessage(reportRow, tableTextFont, j++, (row.getMaxSpeed() == 0) ? "0" : String.format("%.2f", row.getMaxSpeed()), HorizontalAlignment.LEFT);
                            setXlsCellMessage(reportRow, tableTextFont, j++, ((row.getProduce() == 0) ? "0" : String.format("%.2f", row.getProduce())) + " %", HorizontalAlignment.LEFT);

                            summeryMotoTime += row.getMotoTime();
                            summeryMoveTime += row.getMoveTime();
                            summeryStopTime += row.getStopTime();
                            summaryDistance += row.getDistance() / 1000;
                            summeryMaxSpeed = Math.max(summeryMaxSpeed, row.getMaxSpeed());
                            summaryAvgSpeed += row.getAvgSpeed();
                            summaryFuelLoss += row.getProduce();
                            if (row.getProduce() != 0) {
                                sensorLossCounter++;
                            }
                        }
                    } else {
                        summaryAvgSpeed = 0;
                        summaryDistance = 0;
                        summeryMaxSpeed = 0;
                    }

                    // This leaves one blank row between the data and the footer.
                    reportRowCounter++;
                    if (reportRows.size() != 0) {
                        // This uses the same averaging as the CSV. It is skipped for an empty
                        // list, where 0.0 divided by 0 would give NaN.
                        summaryAvgSpeed /= reportRows.size();
                        if (sensorLossCounter != 0)
                            summaryFuelLoss /= sensorLossCounter;
                    }

                    String footerContent = context.getString(R.string.moto_footer, Commons.getDurationBreakdown(context, summeryMotoTime), Commons.getDurationBreakdown(context, summeryMoveTime), Commons.getDurationBreakdown(context, summeryStopTime),
                            String.format("%.2f", summaryDistance), String.format("%.2f", summeryMaxSpeed), String.format("%.2f", summaryAvgSpeed), String.format("%.2f", summaryFuelLoss) + " %");

                    // Each footer line gets its own row, with the text in column 0.
                    String[] footerRows = footerContent.split("\n");
                    for (String footerRow : footerRows) {
                        XSSFRow row = Sheet.createRow(reportRowCounter++);
                        Cell cell = row.createCell(0);
                        CellStyle h1_style = cell.getCellStyle();
                        h1_style.setAlignment(HorizontalAlignment.CENTER);
                        h1_style.setFont(tableTextFont);
                        cell.setCellStyle(h1_style);
                        cell.setCellValue(footerRow);
                    }
                    // Two blank rows separate this device's block from the next one in a shared
                    // sheet.
                    reportRowCounter += 2;
                    if (report.getSaveReportType() == 1) {
                        // In per-device mode the workbook is written and registered right away. In
                        // shared mode it is written once, after the loop.
                        saveXlsReport(reportFile, wb);
                        saveReportToDb(report, reportFile, device, beginDate, endDate, TAG);
                    }
                }
            }

            // PDF
            if (report.getFileFormat() == 0) {
                // In shared mode the PDF file is created only for the first device.
                if (report.getSaveReportType() == 1) {
                    reportFile = createReportFile(report, mAppDirectory, ".pdf", device, reportDates, TAG);
                } else {
                    if (reportFile == null) {
                        reportFile = createReportFile(report, mAppDirectory, ".pdf", device, reportDates, TAG);
                    }
                }
                double summaryFuelLoss = 0;
                double summaryAvgSpeed = 0;
                double summeryMaxSpeed = 0;
                double summeryDistance = 0;
                long summeryMotoTime = 0;
                long summeryMoveTime = 0;
                long summeryStopTime = 0;

                int sensorLossCounter = 0;
                // Nothing is written to the PDF unless createReportFile returned a file that
                // exists on disk.
                if (reportFile != null && reportFile.exists()) {
                    try {
                        Font baseInterFont = new Font(font, 20.0f, Font.BOLD);
                        baseInterFont.setColor(BaseColor.BLACK);

                        Font tableTitleFont = new Font(font, 12.0f, Font.NORMAL);
                        tableTitleFont.setColor(BaseColor.BLUE);

                        Font tableTextFont = new Font(font, 12.0f, Font.NORMAL);
                        tableTextFont.setColor(BaseColor.BLACK);

                        Font headerTitleFont = new Font(font, 16.0f, Font.NORMAL);
                        tableTextFont.setColor(BaseColor.BLACK);

                        new Font(font, 12.0f, Font.BOLD);
                        tableTextFont.setColor(BaseColor.BLACK);

                        if (report.getSaveReportType() == 1) {
                            // Pages are A1 in landscape, and the 21-column table takes the full
                            // page width.
                            Rectangle pageSize = PageSize.A1;
                            pageSize = pageSize.rotate();
                            pdfDoc = new Document(pageSize);
                            PdfWriter.getInstance(pdfDoc, new FileOutputStream(reportFile.getAbsoluteFile()));
                            pdfDoc.open();
                        } else {
                            // In shared mode one Document stays open across devices. Each device
                            // adds its own title, table and footer to it.
                            if (pdfDoc == null) {
                                Rectangle pageSize = PageSize.A1;
                                pageSize = pageSize.rotate();
                                pdfDoc = new Document(pageSize);
                                PdfWriter.getInstance(pdfDoc, new FileOutputStream(reportFile.getAbsoluteFile()));
                                pdfDoc.open();
                            }
                        }
                        Object[] args = {beginDate + " - " + endDate, device.GetDeviceName(), device.GetModel(), device.getImei()};
                        String TitleText = context.getString(R.string.report_moto_header, args);
                        Paragraph HeaderTitle = new Paragraph(TitleText, baseInterFont);
                        HeaderTitle.setAlignment(Paragraph.ALIGN_CENTER);
                        pdfDoc.add(HeaderTitle);

                        String[] row0 = context.getResources().getStringArray(R.array.report_moto_col_header_1);
                        String[] row1 = context.getResources().getStringArray(R.array.report_moto_col_header_2);

                        // 21 matches the number of cells each data row adds: the row number, five
                        // begin fields, five end fields and ten duration or measure fields.
                        int cellCount = 21;
                        PdfPTable table = new PdfPTable(cellCount);
                        table.setWidthPercentage(100);

                        for (int i = 0; i < row0.length; i++) {
                            PdfPCell cell = new PdfPCell();
                            Paragraph tableHeader = new Paragraph(row0[i], tableTitleFont);
                            tableHeader.setAlignment(Paragraph.ALIGN_CENTER);
                            cell.setPaddingBottom(10);
                            cell.addElement(tableHeader);
                            cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                            // Titles 1 and 3 span two columns and titles 2 and 4 span three, on
                            // the first header row only. Every other title spans both header rows.
                            // The row1 cells added next fill the slots left under the spanned
                            // groups. Because PdfPTable fills cells left to right, changing any
                            // span shifts every following cell.
                            if (i == 1 || i == 3) {
                                cell.setColspan(2);
                            } else if (i == 2 || i == 4) {
                                cell.setColspan(3);
                            } else {
                                cell.setRowspan(2);
                            }
                            table.addCell(cell);
                        }

                        for (int i = 0; i < 2; i++) {
                            for (int j = 0; j < row1.length; j++) {
                                setCellMessage(tableTitleFont, table, row1[j]);
                            }
                        }

                        if (reportRows.size() != 0) {
                            for (int i = 0; i < reportRows.size(); i++) {
                                ReportViewModel.MotoRow row = reportRows.get(i);
                                // PDF rows are numbered from 0, as in the XLSX.
                                setCellMessage(tableTextFont, table, String.valueOf(i));
                                setCellMessage(tableTextFont, table, row.getBeginDate());
                                setCellMessage(tableTextFont, table, row.getBeginTime());
                                setCellMessage(tableTextFont, table, row.getBeginAddress());
                                setCellMessage(tableTextFont, table, row.getBeginLatitude() + ";" + row.getBeginLongitude());
                                // An Anchor is built even for an empty link, so a cell is always
                                // added and the 21-column grid stays aligned.
                                String beginLink = row.getBeginLink();
                                Anchor anchor = new Anchor(beginLink, tableTitleFont);
                                anchor.setReference(row.getBeginLink());
                                PdfPCell cell = new PdfPCell();
                                Paragraph link = new Paragraph();
                                link.setAlignment(Paragraph.ALIGN_LEFT);
                                link.add(anchor);
                                cell.setPaddingBottom(10);
                                cell.addElement(link);
                                cell.setPaddingBottom(10);
                                cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                table.addCell(cell);

                                setCellMessage(tableTextFont, table, row.getEndDate());
                                setCellMessage(tableTextFont, table, row.getEndTime());
                                setCellMessage(tableTextFont, table, row.getEndAddress());
                                setCellMessage(tableTextFont, table, row.getEndLatitude() + ";" + row.getEndLongitude());
                                String endLink = row.getEndLink();
                                Anchor anchor1 = new Anchor(endLink, tableTitleFont);
                                anchor1.setReference(row.getEndLink());
                                PdfPCell cell1 = new PdfPCell();
                                Paragraph link1 = new Paragraph();
                                link1.setAlignment(Paragraph.ALIGN_LEFT);
                                link1.add(anchor1);
                                cell1.setPaddingBottom(10);
                                cell1.addElement(link1);
                                cell1.setPaddingBottom(10);
                                cell1.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                table.addCell(cell1);

                                setCellMessage(tableTextFont, table, Commons.getDurationBreakdown(context, row.getMotoTime()));
                                setCellMessage(tableTextFont, table, (row.getStartMotoTime() == 0) ? "0" : Commons.getDurationBreakdown(context, row.getStartMotoTime()));
                                setCellMessage(tableTextFont, table, (row.getStopMotoTime() == 0) ? "0" : Commons.getDurationBreakdown(context, row.getStopMotoTime()));
                                setCellMessage(tableTextFont, table, (row.getTimeBetween() == 0) ? "0" : Commons.getDurationBreakdown(context, row.getTimeBetween()));
                                setCellMessage(tableTextFont, table, (row.getMoveTime() == 0) ? "0" : Commons.getDurationBreakdown(context, row.getMoveTime()));
                                setCellMessage(tableTextFont, table, (row.getStopTime() == 0) ? "0" : Commons.getDurationBreakdown(context, row.getStopTime()));
                                setCellMessage(tableTextFont, table, (row.getDistance() == 0) ? "0" : String.format("%.2f", row.getDistance() / 1000));
                                setCellMessage(tableTextFont, table, (row.getAvgSpeed() == 0) ? "0" : String.format("%.2f", row.getAvgSpeed()));
                                setCellMessage(tableTextFont, table, (row.getMaxSpeed() == 0) ? "0" : String.format("%.2f", row.getMaxSpeed()));
                                setCellMessage(tableTextFont, table, (((row.getProduce() == 0) ? "0" : String.format("%.2f", row.getProduce())) + " %"));

                                summeryMotoTime += row.getMotoTime();
                                summeryMoveTime += row.getMoveTime();
                                summeryStopTime += row.getStopTime();
                                summeryDistance += row.getDistance() / 1000;
                                summeryMaxSpeed = Math.max(summeryMaxSpeed, row.getMaxSpeed());
                                summaryAvgSpeed += row.getAvgSpeed();
                                summaryFuelLoss += row.getProduce();
                                if (row.getProduce() != 0) {
                                    sensorLossCounter++;
                                }
                            }
                        } else {
                            summaryAvgSpeed = 0;
                            summeryDistance = 0;
                            summeryMaxSpeed = 0;
                        }

                        // The table is added only after all rows are in it, so the footer follows
                        // the whole table.
                        pdfDoc.add(table);

                        if (reportRows.size() != 0) {
                            summaryAvgSpeed /= reportRows.size();
                            if (sensorLossCounter != 0)
                                summaryFuelLoss /= sensorLossCounter;
                        }

                        String footerContent = context.getString(R.string.moto_footer, Commons.getDurationBreakdown(context, summeryMotoTime), Commons.getDurationBreakdown(context, summeryMoveTime), Commons.getDurationBreakdown(context, summeryStopTime),
                                String.format("%.2f", summeryDistance), String.format("%.2f", summeryMaxSpeed), String.format("%.2f", summaryAvgSpeed), String.format("%.2f", summaryFuelLoss) + " %");
                        // The footer is one paragraph and keeps its newlines, unlike the CSV,
                        // which flattens them.
                        Paragraph p = new Paragraph(footerContent, headerTitleFont);
                        pdfDoc.add(p);

                        // Per-device mode closes the document here and clears pdfDoc, so the next
                        // device opens its own.
                        if (report.getSaveReportType() == 1) {
                            pdfDoc.close();
                            pdfDoc = null;
                            saveReportToDb(report, reportFile, device, beginDate, endDate, TAG);
                        }
                    } catch (DocumentException | IOException | NullPointerException ex) {
                        ex.printStackTrace();
                        Logger.e(TAG, "Error of create pdf document with exception " + ex.getMessage(), true);
                    }
                }
            }
        }
        // A single shared file is finished and registered once all devices are written
        if (report.getSaveReportType() != 1) {
            if (report.getFileFormat() == 0) {
                if (pdfDoc != null) {
                    // The isOpen check avoids closing a document that is already closed.
                    if (pdfDoc.isOpen()) {
                        pdfDoc.close();
                    }
                }
            }
            if (report.getFileFormat() == 2) {
                if (wb != null && reportFile != null)
                    saveXlsReport(reportFile, wb);
            }
            if (report.getFileFormat() == 1) {
                if (osw != null) {
                    try {
                        osw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // One ReportFile entry is saved for the whole shared file. If no device was written,
            // reportFile stays null and nothing is registered.
            if (reportFile != null) {
                ReportFile reportFileObject = new ReportFile();
                reportFileObject.setBeginDate(beginDate);
                reportFileObject.setEndDate(endDate);

                // An empty report name falls back to the file's name.
                if (!report.getReportName().isEmpty()) {
                    reportFileObject.setReportName(report.getReportName());
                } else
                    reportFileObject.setReportName(reportFile.getName());

                reportFileObject.setFilePath(reportFile.getAbsolutePath());

                reportFileObject.setAssignedTrackers(getAssignedTrackersImei(context, report.getAssignedTrackers()));
                reportFileObject.setReportId(report.getId());
                ReportViewModel.saveReportFile(reportFileObject, TAG);
            }

        }
        return false;
    }

}
