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
import java.util.List;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ReportMethods {

    /**
     * Writes one events report for the given rows in the report's file format: 0 is PDF, 1 is CSV
     * and 2 is XLSX. Rows are expected in tracker and date order, because a group header or a date
     * caption is emitted only when the value differs from the previous row. When
     * getSaveReportType() is 1, each tracker group gets its own file and database record.
     * Otherwise every row goes into one shared file that is recorded once after the loop.
     */
    public static boolean generateEventsReportFile(Context context, Report report, List<ReportViewModel.EventRow> eventRows, String dates, String beginDate, String endDate, String Tag) {

        boolean result = true;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // A null report writes nothing and returns the initial true.
        if (report == null) {
            return result;
        }

        int fi = 0;
        int xlsRow = 0;
        String header = "";
        String tableTitle = "";
        String prevItemDeviceName = "";
        String prevItemImei = "";
        String prevItemDate = "";
        boolean firstInGroup = false;
        boolean saveReport = false;
        String devName = "";
        File reportFile = null;
        XSSFWorkbook xlsReport = null; //create a workbook
        XSSFSheet sheet = null;
        Document pdfReport = null;
        OutputStreamWriter csvReport = null;
        String sheetName = getSheetName(context, report);
        BaseFont baseFont = getBaseFont(report);
        // With no stored folder this passes an empty string to createReportFile.
        String appFolder = sp.getString("pref_app_folder", "");

        //================= Read elements of array
        for (ReportViewModel.EventRow rr : eventRows) {
            if (rr != null && report != null) {

                if (report.getReportType() == Report.ReportType.EVENTS) {
                    if (report.getFileFormat() == 1) {
                        try {

                            // ====================Compare with prev value device name
                            // If current tracker != previous tracker - include field with header
                            if (fi == 0) {
                                firstInGroup = true;
                                prevItemDeviceName = rr.getDeviceName();
                                prevItemImei = rr.getImei();
                            } else {
                                // A new tracker group starts only when both the device name and
                                // the IMEI differ from the previous row. A change in just one of
                                // them keeps the current group.
                                if (!prevItemDeviceName.equals(rr.getDeviceName()) && !prevItemImei.equals(rr.getImei())) {
                                    prevItemDeviceName = rr.getDeviceName();
                                    prevItemImei = rr.getImei();
                                    firstInGroup = true;
                                    // Flags the group change so the per-tracker save further down
                                    // closes and records the current file.
                                    saveReport = true;

                                }
                            }
                            // If grouping by tracker, then create file for report
                            if (firstInGroup) {

                                // Per-tracker mode opens a new file for every group. The shared
                                // mode below opens one only on the first group and reuses it
                                // afterwards.
                                if (report.getSaveReportType() == 1) {
                                    reportFile = createReportFile(report, appFolder, ".csv", prevItemImei, dates, Tag);
                                    FileOutputStream fos = new FileOutputStream(reportFile);
                                    // The CSV text is encoded as the Windows Cyrillic code page,
                                    // so characters outside that code page cannot be represented.
                                    csvReport = new OutputStreamWriter(fos, "CP1251");
                                } else {
                                    if (reportFile == null && csvReport == null) {
                                        reportFile = createReportFile(report, appFolder, ".csv", prevItemImei, dates, Tag);
                                        FileOutputStream fos = new FileOutputStream(reportFile);
                                        csvReport = new OutputStreamWriter(fos, "CP1251");
                                    }
                                }
                            }

                            // Write csv header (fixed strings)
                            if (firstInGroup) {
                                devName = prevItemDeviceName;
                                // A device name of the form "a,b" fills two header placeholders.
                                // Any other shape goes in whole, with an empty second placeholder.
                                String[] names = devName.split(",");
                                if (names != null && names.length == 2) {
                                    header = context.getString(R.string.report_event_header, beginDate + " - " + endDate, names[0], names[1], prevItemImei);
                                    // Newlines in the header resource become spaces so the header
                                    // stays on one CSV line, followed by a blank line.
                                    header = header.replace("\n", " ") + "\n\n";
                                } else {
                                    header = context.getString(R.string.report_event_header, beginDate + " - " + endDate, devName, "", prevItemImei);
                                    header = header.replace("\n", " ") + "\n\n";

                                }

                                csvReport.append(header);

                            }

                            // Get column titles from resources
                            String[] titles = context.getResources().getStringArray(R.array.report_events_col_header);


                            //Write table header
                            if (firstInGroup) {
                                for (int k = 0; k < titles.length; k++) {
                                    if (titles[k] != null) {
                                        // Titles are joined with ";" and the last index gets no
                                        // trailing separator. Example: three titles give "A;B;C".
                                        String st = titles[k] + (k != titles.length - 1 ? ";" : "");
                                        csvReport.append(st);
                                    }
                                }
                                // Cleared only after the file, the header and the title row are
                                // written, because all three steps test this flag.
                                firstInGroup = false;
                                csvReport.append("\n");
                            }

                            // A date caption line goes before each run of rows with the same date.
                            // The fi == 0 test forces one for the very first row, since
                            // prevItemDate starts empty.
                            if (fi == 0 || !prevItemDate.equals(rr.getDate())) {
                                prevItemDate = rr.getDate();
                                tableTitle = context.getString(R.string.geo_zone_date_title, prevItemDate);
                                csvReport.append(tableTitle + "\n");
                            }

                            // A row is event;description;time;address;coordinates;link, matching
                            // the column titles.
                            String strEnterRow = Commons.parseTrackerEventCode(context, rr.getEvent());
                            strEnterRow += ";" + rr.getDescription();

                            strEnterRow += ";" + rr.getTime() + ";";

                            if (rr.getAddress().isEmpty()) {
                                strEnterRow += ";";
                            } else {
                                // Newlines are stripped so an address cannot break the row across
                                // CSV lines.
                                strEnterRow += rr.getAddress().replace("\n", "") + ";";
                            }

                            // A zero latitude or longitude is treated as missing, which leaves an
                            // empty field.
                            if (rr.getLatitude() == 0 || rr.getLongitude() == 0) {
                                strEnterRow += ";";
                            } else {
                                // Latitude and longitude are separated by a space because ";" is
                                // the CSV field separator.
                                strEnterRow += rr.getLatitude() + " " + rr.getLongitude() + ";";
                            }

                            if (!rr.getLink().isEmpty()) {
                                strEnterRow += rr.getLink();
                            }

                            csvReport.append(strEnterRow + "\n");


                            // Per-tracker mode only. It closes the writer and records the file
                            // once a group change set saveReport, then clears the flag so this
                            // happens once per change.
                            if (report.getSaveReportType() == 1 && saveReport) {
                                csvReport.close();
                                csvReport = null;
                                saveReportToDb(report, reportFile, prevItemImei, beginDate, endDate, Tag);
                                saveReport = false;
                            }


                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }


                    // The XLSX branch uses the same grouping rules as the CSV branch, with rows
                    // tracked by the xlsRow counter.
                    if (report.getFileFormat() == 2) {// xlsx file

                        if (fi == 0) {
                            prevItemDeviceName = rr.getDeviceName();
                            prevItemImei = rr.getImei();
                            firstInGroup = true;
                        } else {
                            if (!prevItemDeviceName.equals(rr.getDeviceName()) && !prevItemImei.equals(rr.getImei())) {
                                prevItemDeviceName = rr.getDeviceName();
                                prevItemImei = rr.getImei();
                                firstInGroup = true;
                                saveReport = true;
                            }
                        }


                        // If grouping by tracker, then create file for report
                        if (firstInGroup) {
                            if (report.getSaveReportType() == 1) {
                                reportFile = createReportFile(report, appFolder, ".xlsx", prevItemImei, dates, Tag);
                                xlsReport = new XSSFWorkbook();
                                // In per-tracker mode the sheet is named after the report type
                                // string. The shared file below uses getSheetName instead.
                                sheet = xlsReport.createSheet(report.getReportTypeToString(context));
                                // Sets the default width of 30 characters for every column in the
                                // sheet.
                                sheet.setDefaultColumnWidth(30);

                            } else {
                                if (reportFile == null && xlsReport == null) {
                                    reportFile = createReportFile(report, appFolder, ".xlsx", prevItemImei, dates, Tag);
                                    xlsReport = new XSSFWorkbook();
                                    sheet = xlsReport.createSheet(sheetName);
                                    sheet.setDefaultColumnWidth(30);
                                }
                            }

                        }

                        // Both stay null only if no file was ever started, and then nothing is
                        // written for this row.
                        if (xlsReport != null && sheet != null) {

                            XSSFFont headerFont = xlsReport.createFont();
                            headerFont.setFontName("Calibri");
                            headerFont.setFontHeightInPoints((short) 16);
                            headerFont.setColor(IndexedColors.BLACK.getIndex());

                            XSSFFont dataTitleFont = xlsReport.createFont();
                            dataTitleFont.setFontName("Calibri");
                            dataTitleFont.setFontHeightInPoints((short) 12);
                            dataTitleFont.setColor(IndexedColors.BLUE.getIndex());

                            XSSFFont tableTitleFont = xlsReport.createFont();
                            tableTitleFont.setFontName("Calibri");
                            tableTitleFont.setFontHeightInPoints((short) 12);
                            tableTitleFont.setColor(IndexedColors.BLACK.getIndex());

                            DataFormat format = xlsReport.createDataFormat();
                            CellStyle doubleCellStyle = xlsReport.createCellStyle();
                            // Two-decimal format, e.g. 3.14159 displays as 3.14.
                            doubleCellStyle.setDataFormat(format.getFormat("0.00"));
                            doubleCellStyle.setFont(tableTitleFont);

                            CellStyle linkCellStyle = xlsReport.createCellStyle();
                            linkCellStyle.setFont(dataTitleFont);
                            linkCellStyle.setAlignment(HorizontalAlignment.CENTER);

                            CellStyle devWithImeiCellStyle = xlsReport.createCellStyle();
                            devWithImeiCellStyle.setFont(headerFont);
                            devWithImeiCellStyle.setAlignment(HorizontalAlignment.CENTER);

                            CellStyle linkCellStyle2 = xlsReport.createCellStyle();
                            linkCellStyle2.setFont(dataTitleFont);
                            linkCellStyle2.setAlignment(HorizontalAlignment.LEFT);


                            // Write xls header (fixed strings)
                            if (firstInGroup) {
                                devName = prevItemDeviceName;
                                String[] names = devName.split(",");
                                if (names != null && names.length == 2) {
                                    header = context.getString(R.string.report_event_header, beginDate + " - " + endDate, names[0], names[1], prevItemImei);
                                    // Each line of the header resource gets its own row in column
                                    // 4, centred.
                                    String[] lines = header.split("\n");
                                    for (String rowTitle : lines) {
                                        XSSFRow row = sheet.createRow(xlsRow);
                                        setXlsCellMessage(row, headerFont, 4, rowTitle, HorizontalAlignment.CENTER);
                                        XSSFCell objCell = row.getCell(4);
                                        objCell.setCellStyle(devWithImeiCellStyle);
                                        xlsRow++;
                                    }
                                } else {
                                    header = context.getString(R.string.report_event_header, beginDate + " - " + endDate, devName, "", prevItemImei);
                                    String[] lines = header.split("\n");
                                    for (String rowTitle : lines) {
                                        XSSFRow row = sheet.createRow(xlsRow);
                                        setXlsCellMessage(row, headerFont, 4, rowTitle, HorizontalAlignment.CENTER);
                                        XSSFCell objCell = row.getCell(4);
                                        objCell.setCellStyle(devWithImeiCellStyle);
                                        xlsRow++;
                                    }

                                }

                            }

                            String[] titles = context.getResources().getStringArray(R.array.report_events_col_header);

                            //Write table title
                            if (firstInGroup) {
                                // The title row is written one row below xlsRow, which leaves a
                                // blank spacer row. The counter then moves past both.
                                XSSFRow row = sheet.createRow(xlsRow + 1);
                                xlsRow += 2;
                                int num = 0;
                                for (int k = 0; k < titles.length; k++) {
                                    if (titles[k] != null) {
                                        setXlsCellMessage(row, dataTitleFont, num, titles[k], HorizontalAlignment.CENTER);
                                        XSSFCell objCell = row.getCell(num);
                                        objCell.setCellStyle(linkCellStyle);
                                        num++;
                                    }
                                }
                                firstInGroup = false;
                            }

                            if (fi == 0 || !prevItemDate.equals(rr.getDate())) {
                                prevItemDate = rr.getDate();
                                XSSFRow row = sheet.createRow(xlsRow);
                                XSSFCell objCell = row.createCell(0);
                                XSSFCellStyle dataStyle = objCell.getCellStyle();
                                dataStyle.setFont(tableTitleFont);
                                dataStyle.setAlignment(HorizontalAlignment.CENTER);
                                objCell.setCellStyle(dataStyle);
                                tableTitle = context.getString(R.string.geo_zone_date_title, prevItemDate);
                                objCell.setCellValue(tableTitle);
                                // The caption merge runs from column 0 to column titles.length.
                                // Example: six titles give columns 0 to 6.
                                int end = titles.length;
                                sheet.addMergedRegion(new CellRangeAddress(
                                        xlsRow, //first row
                                        xlsRow, //last row
                                        0, //first column
                                        end //last column
                                ));
                                xlsRow++;
                            }

                            // Each event takes exactly one row, and xlsRow advances right after
                            // the row is created so later rows never overwrite it.
                            XSSFRow row = sheet.createRow(xlsRow); // create one Row
                            xlsRow++;

                            String data = Commons.parseTrackerEventCode(context, rr.getEvent());
                            setXlsCellMessage(row, tableTitleFont, 0, data, HorizontalAlignment.LEFT);


                            setXlsCellMessage(row, tableTitleFont, 1, rr.getDescription(), HorizontalAlignment.LEFT);

                            setXlsCellMessage(row, tableTitleFont, 2, rr.getTime(), HorizontalAlignment.LEFT);

                            if (!rr.getAddress().isEmpty()) {
                                setXlsCellMessage(row, tableTitleFont, 3, rr.getAddress(), HorizontalAlignment.LEFT);
                            } else {
                                setXlsCellMessage(row, tableTitleFont, 3, "", HorizontalAlignment.LEFT);
                            }

                            if (rr.getLatitude() != 0 && rr.getLongitude() != 0) {
                                // The XLSX and PDF branches join the coordinates with ";" inside a
                                // single cell. Zero in either value leaves the cell empty.
                                setXlsCellMessage(row, tableTitleFont, 4, rr.getLatitude() + ";" + rr.getLongitude(), HorizontalAlignment.LEFT);
                            } else {
                                setXlsCellMessage(row, tableTitleFont, 4, "", HorizontalAlignment.LEFT);
                            }


                            if (!rr.getLink().isEmpty()) {
                                // A non-empty link becomes a clickable URL hyperlink whose label
                                // and cell text are the link itself.
                                XSSFCell objCell = row.createCell(5);
                                objCell.setCellStyle(linkCellStyle2);
                                Hyperlink link = xlsReport.getCreationHelper().createHyperlink(HyperlinkType.URL);
                                link.setAddress(rr.getLink());
                                link.setLabel(rr.getLink());
                                objCell.setHyperlink(link);
                                objCell.setCellValue(rr.getLink());
                            } else {
                                setXlsCellMessage(row, tableTitleFont, 5, "", HorizontalAlignment.LEFT);
                            }


                            // Per-tracker mode writes the finished workbook to its file before
                            // recording it in the database.
                            if (report.getSaveReportType() == 1 && saveReport) {
                                saveReport = false;
                                saveXlsReport(reportFile, xlsReport);
                                saveReportToDb(report, reportFile, prevItemImei, beginDate, endDate, Tag);
                            }
                        }

                    }

                    if (report.getFileFormat() == 0) {//pdf

                        if (fi == 0) {
                            prevItemDeviceName = rr.getDeviceName();
                            prevItemImei = rr.getImei();
                            firstInGroup = true;
                        } else {
                            if (!prevItemDeviceName.equals(rr.getDeviceName()) && !prevItemImei.equals(rr.getImei())) {
                                prevItemDeviceName = rr.getDeviceName();
                                prevItemImei = rr.getImei();
                                firstInGroup = true;
                                saveReport = true;
                            }
                        }


                        // If grouping by tracker, then create file for report
                        if (firstInGroup) {

                            if (report.getSaveReportType() == 1) {
                                // The PDF branch takes the IMEI from the current row, while CSV
                                // and XLSX pass prevItemImei. At a group start the two are equal.
                                reportFile = createReportFile(report, appFolder, ".pdf", rr.getImei(), dates, Tag);
                            } else {
                                if (reportFile == null) {
                                    reportFile = createReportFile(report, appFolder, ".pdf", rr.getImei(), dates, Tag);
                                }
                            }
                        }

                        // PDF output is written only when the report file exists on disk.
                        if (reportFile != null && reportFile.exists()) {

                            try {

                                // Prepare fonts for document
                                Font titleFont = new Font(baseFont, 20, Font.BOLD);
                                titleFont.setColor(BaseColor.BLACK);

                                Font reportTitle = new Font(baseFont, 12, Font.NORMAL);
                                reportTitle.setColor(BaseColor.BLUE);

                                Font tableTitleFont = new Font(baseFont, 12, Font.BOLDITALIC);
                                tableTitleFont.setColor(BaseColor.DARK_GRAY);

                                Font tableFont = new Font(baseFont, 12, Font.NORMAL);
                                tableFont.setColor(BaseColor.BLACK);


                                // The PdfWriter has to be bound to the document before open() so
                                // that added content reaches the file. Pages are A3 landscape.
                                if (report.getSaveReportType() == 1) {
                                    Rectangle pageRect = PageSize.A3.rotate();

                                    pdfReport = new Document(pageRect);
                                    PdfWriter.getInstance(pdfReport, new FileOutputStream(reportFile.getAbsoluteFile()));
                                    pdfReport.open();
                                } else {
                                    if (pdfReport == null) {
                                        Rectangle pageRect = PageSize.A3.rotate();

                                        pdfReport = new Document(pageRect);
                                        PdfWriter.getInstance(pdfReport, new FileOutputStream(reportFile.getAbsoluteFile()));
                                        pdfReport.open();
                                    }
                                }


                                String[] titles = context.getResources().getStringArray(R.array.report_events_col_header);

                                // Write pdf header
                                if (firstInGroup) {
                                    devName = prevItemDeviceName;
                                    String[] names = devName.split(",");
                                    if (names != null && names.length == 2) {
                                        header = context.getString(R.string.report_event_header, beginDate + " - " + endDate, names[0], names[1], prevItemImei);
                                        Paragraph docTitle = new Paragraph(header, titleFont);
                                        docTitle.setAlignment(Paragraph.ALIGN_CENTER);
                                        pdfReport.add(docTitle);
                                    } else {
                                        header = context.getString(R.string.report_event_header, beginDate + " - " + endDate, devName, "", prevItemImei);
                                        Paragraph docTitle = new Paragraph(header, titleFont);
                                        docTitle.setAlignment(Paragraph.ALIGN_CENTER);
                                        pdfReport.add(docTitle);

                                    }

                                }

                                // A new table is built and added for every row. Its column count
                                // equals the number of title entries.
                                PdfPTable table = new PdfPTable(titles.length);
                                table.setWidthPercentage(100f);

                                //Write table title
                                if (firstInGroup) {
                                    for (int k = 0; k < titles.length; k++) {
                                        if (titles[k] != null) {
                                            setCellMessage(reportTitle, table, titles[k]);
                                        }
                                    }
                                    firstInGroup = false;
                                }

                                if (fi == 0 || !prevItemDate.equals(rr.getDate())) {
                                    prevItemDate = rr.getDate();
                                    PdfPCell caption = new PdfPCell();
                                    tableTitle = context.getString(R.string.geo_zone_date_title, prevItemDate);
                                    Paragraph captionTitle = new Paragraph(tableTitle, tableTitleFont);
                                    captionTitle.setAlignment(Paragraph.ALIGN_LEFT);
                                    caption.setPaddingBottom(10);
                                    caption.addElement(captionTitle);
                                    caption.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                    // The date caption spans the full width of the table.
                                    caption.setColspan(titles.length);
                                    table.addCell(caption);
                                }

                                String data = Commons.parseTrackerEventCode(context, rr.getEvent());
                                setCellMessage(tableFont, table, data);

                                setCellMessage(tableFont, table, rr.getDescription());
                                setCellMessage(tableFont, table, rr.getTime());

                                if (rr.getAddress().isEmpty()) {
                                    setCellMessage(tableFont, table, "");
                                } else {
                                    setCellMessage(tableFont, table, rr.getAddress().replace("\n", ""));
                                }

                                if (rr.getLatitude() != 0 && rr.getLongitude() != 0) {
                                    setCellMessage(tableFont, table, rr.getLatitude() + ";" + rr.getLongitude());
                                } else {
                                    setCellMessage(tableFont, table, "");
                                }

                                if (!rr.getLink().isEmpty()) {
                                    String url = rr.getLink();
                                    Anchor anchor = new Anchor(url, reportTitle);
                                    anchor.setReference(rr.getLink());
                                    PdfPCell cell = new PdfPCell();
                                    Paragraph parag = new Paragraph();
                                    parag.setAlignment(Paragraph.ALIGN_LEFT);
                                    parag.add(anchor);
                                    // Bottom padding is 10 points, and the link cell is vertically
                                    // centred like the other cells.
                                    cell.setPaddingBottom(10);
                                    cell.addElement(parag);
                                    cell.setPaddingBottom(10);
                                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                    table.addCell(cell);

                                } else {
                                    setCellMessage(tableFont, table, "");
                                }


                                pdfReport.add(table);

                                // Per-tracker mode closes the PDF, which finishes the file, then
                                // records it and drops the reference so the next group opens a new
                                // document.
                                if (report.getSaveReportType() == 1 && saveReport) {
                                    pdfReport.close();
                                    pdfReport = null;
                                    saveReportToDb(report, reportFile, prevItemImei, beginDate, endDate, Tag);
                                    saveReport = false;
                                }

                            } catch (DocumentException | IOException | NullPointerException e) {
                                e.printStackTrace();
                                Logger.e(Tag, "Error of create pdf document with exception " + e.getMessage(), true);
                            }


                        }
                    }

                }
            }
            // Counts every element, including null ones, so fi == 0 is true only for the first
            // element of the list.
            fi++;

        }
        //================= Read elements of array

        if (report.getSaveReportType() != 1) {
            // isOpen() prevents a second close of the document.
            if (report.getFileFormat() == 0 && pdfReport != null && pdfReport.isOpen()) {
                pdfReport.close();
            }
            // In shared mode the workbook is held in memory until this point, and only here is it
            // written to the file.
            if (report.getFileFormat() == 2 && xlsReport != null && reportFile != null) {

                saveXlsReport(reportFile, xlsReport);
            }
            if (report.getFileFormat() == 1 && csvReport != null) {
                try {
                    csvReport.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (reportFile != null) {
                ReportFile rf = new ReportFile();

                rf.setBeginDate(beginDate);
                rf.setEndDate(endDate);
                // An empty report name falls back to the file name.
                if (!report.getReportName().isEmpty()) {
                    rf.setReportName(report.getReportName());
                } else {
                    rf.setReportName(reportFile.getName());
                }
                rf.setFilePath(reportFile.getAbsolutePath());
                // The shared file is recorded with the IMEIs of all trackers assigned to the
                // report, not just those that appeared in the rows.
                rf.setAssignedTrackers(getAssignedTrackersImei(context, report.getAssignedTrackers()));
                rf.setReportId(report.getId());
                ReportViewModel.saveReportFile(rf, Tag);
            }
        }

        return false;
    }

    /**
     * Records one generated file for a single tracker, identified by its IMEI. A null file records
     * nothing.
     */
    public static void saveReportToDb(Report report, File reportFile, String imei, String beginDate, String endDate, String Tag) {

        if (reportFile != null) {
            ReportFile rf = new ReportFile();
            rf.setBeginDate(beginDate);
            rf.setEndDate(endDate);
            // An empty report name falls back to the file name, the same rule the shared-file
            // record uses.
            if (!report.getReportName().isEmpty()) {
                rf.setReportName(report.getReportName());
            } else {
                rf.setReportName(reportFile.getName());
            }
            rf.setFilePath(reportFile.getAbsolutePath());
            rf.getAssignedTrackers().add(imei);
            rf.setReportId(report.getId());
            ReportViewModel.saveReportFile(rf, Tag);
        }
    }

}
