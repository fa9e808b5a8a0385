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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ReportMethods {

    /**
     * Writes one parameter report in the format chosen by report.getFileFormat(): 0 is PDF, 1 is
     * CSV and 2 is XLSX. Any other value writes nothing. When getSaveReportType() is 1, every
     * device gets its own file, which is closed and recorded per device. Otherwise all devices
     * share one file, which is finished and recorded once after the loop. A null report returns
     * true at once, and a report whose type is not PARAMS writes no device.
     */
    public static boolean generateParamReportFile(Context context, Report report,
                                             HashMap<Commons.DeviceInfo, List<ReportViewModel.ParamRow>> paramRows, String reportDates,
                                             String startDate, String endDate, String Tag){
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        boolean result = false;

        if (report == null){
            result = true;
            return true;
        }

        XSSFWorkbook wb = null;
        XSSFSheet sheet = null;
        XSSFRow xlsRow = null;
        File rfile = null;
        Document document = null;
        Font bfBold12 = null;
        Font bfBlueUnlined12 = null;
        Font col_title_font = null;
        Font table_font = null;
        OutputStreamWriter fw = null;
        int xlsRowIndex = 0;
        // kept between devices: a device without rows reuses the previous type
        int reportType = 0;

        String sheetName = getSheetName(context, report);

        BaseFont bf = getBaseFont(report);

        String folderPath = sharedPref.getString("pref_app_folder", "");

        // The iteration order of a HashMap is unspecified, so in a shared file the device sections
        // do not follow insertion order.
        for (Map.Entry<Commons.DeviceInfo, List<ReportViewModel.ParamRow>> item :   paramRows.entrySet()) {
            if (item == null) continue;

            Commons.DeviceInfo device = item.getKey();
            List<ReportViewModel.ParamRow> rows = item.getValue();

            if (device == null || rows == null || report == null || report.getReportType() != Report.ReportType.PARAMS) continue;

            // CSV
            if (report.getFileFormat() == 1) {
                try {
                    // save type 1: a separate file for every device
                    if (report.getSaveReportType() == 1) {
                        rfile = createReportFile(report, folderPath, ".csv", device, reportDates, Tag);
                        // CSV text is written in CP1251, not the platform default. Changing the
                        // charset changes the bytes of every non-ASCII title.
                        fw = new OutputStreamWriter(new FileOutputStream(rfile), "CP1251");
                    } else {
                        // In shared mode, the file and writer are created for the first device
                        // that reaches this point and are reused by every later device. They are
                        // closed after the loop.
                        if (rfile == null && fw == null) {
                            rfile = createReportFile(report, folderPath, ".csv", device, reportDates, Tag);
                            fw = new OutputStreamWriter(new FileOutputStream(rfile), "CP1251");
                        }
                    }
                    // A non-zero type from the first row switches to the multi-column layout. In
                    // that layout each run of cols.size() consecutive rows makes one table line.
                    if (rows.size()>0) reportType = rows.get(0).getReportType();
                    if (reportType != 0) {
                        String reportColumns = String.valueOf(report.getFields().get("param_report_name_list"));
                        ArrayList<String> cols = null;
                        if (reportColumns != null && !reportColumns.isEmpty()) {
                            // The column names are stored as a JSON array of strings under
                            // "param_report_name_list". They become the titles after the time
                            // column.
                            cols = new Gson().fromJson(reportColumns, ArrayList.class);
                            if (cols == null) cols = new ArrayList<>();
                        }
                        // The header resource may span several lines. CSV flattens it to one line,
                        // while XLSX and PDF split it or keep it whole.
                        String header = context.getString(R.string.report_param_header, startDate + " - " + endDate,
                                device.GetDeviceName(), device.GetModel(), device.getImei()).replace("\n", " ") + "\n";
                        fw.append(header + "\n");
                        // There is one title for time plus one per parameter. For example, with 3
                        // parameters the array holds 4 titles.
                        String[] columnTitles = new String[1 + cols.size()];
                        columnTitles[0] = context.getString(R.string.add_link_time);
                        for (int i = 0; i < cols.size(); i++) {
                            columnTitles[i + 1] = cols.get(i);
                        }
                        if (rows!=null && rows.size()!=0) {
                            String day = "";
                            int k = 0;
                            for (int i = 0; i < rows.size(); i++) {
                                ReportViewModel.ParamRow row = rows.get(i);
                                // A date title and column header are printed whenever the date
                                // differs from the previous row. The rows of one day must
                                // therefore be consecutive, or the same day gets a second title.
                                if (day.isEmpty() || !day.equals(row.getDate())) {
                                    day = row.getDate();
                                    String message = context.getString(R.string.geo_zone_date_title, day);
                                    fw.append(message + "\n\n");
                                    String headers = "";
                                    for (int h = 0; h < columnTitles.length; h++) {
                                        if (columnTitles[h] != null) {
                                            if (!headers.isEmpty()) headers += ";";
                                            headers += columnTitles[h];
                                        }
                                    }
                                    fw.append(headers + "\n");
                                }
                                String append = "";
                                // k is the position of the row inside its group. The time starts a
                                // line only at k == 0. For example, with 3 columns, rows 0..2 give
                                // "time;v0;v1;v2;" and row 3 starts the next line.
                                if (k == 0) {
                                    append = row.getTime() + ";";
                                    if (row.isPresent()) {
                                        // "%.2f" without a Locale uses the device's default
                                        // locale, so the decimal separator may be a comma. The ";"
                                        // field separator keeps that unambiguous.
                                        String val = String.format("%.2f", row.getParamValue()) + ";";
                                        append += val;
                                    } else
                                        append += (";");
                                } else {
                                    if(row.isPresent()) {
                                        String val = String.format("%.2f", row.getParamValue()) + ";";
                                        append += (val);
                                    }
                                    else append += (";");
                                }
                                fw.append(append);
                                k++;
                                // This ends the line after the last parameter of a group. If the
                                // rows do not divide evenly, the final line has no trailing
                                // newline.
                                if (k >= cols.size()) {
                                    fw.append("\n");
                                    k = 0;
                                }
                            }
                        }
                    } else {
                        String header = context.getString(R.string.report_param_header, startDate + " - " + endDate,
                                device.GetDeviceName(), device.GetModel(), device.getImei()).replace("\n", " ") + "\n";
                        fw.append(header + "\n");
                        if (rows.size()>0) {
                            String param = context.getString(R.string.report_param_title, rows.get(0).getParamName(), rows.get(0).getUslovie()) + "\n";
                            fw.append(param);
                        }
                        String[] messages = context.getResources().getStringArray(R.array.report_param_col_header);
                        if (rows.size()!=0) {
                            String day = "";
                            for (int i = 0; i < rows.size(); i++) {
                                ReportViewModel.ParamRow row = rows.get(i);
                                if (day.isEmpty() || !day.equals(row.getDate())) {
                                    day = row.getDate();
                                    String message = context.getString(R.string.geo_zone_date_title, day);
                                    fw.append(message + "\n\n");
                                    String headers = "";
                                    for (int h = 0; h < messages.length; h++) {
                                        if (messages[h] != null) {
                                            if (!headers.isEmpty()) headers += ";";
                                            headers += messages[h];
                                        }
                                    }
                                    fw.append(headers + "\n");
                                }
                                // There is one CSV line per row: time, value with the previous
                                // value in parentheses when present, address, coordinates and
                                // link. Newlines are removed from the address so a record stays on
                                // one line. Latitude and longitude are joined by a space because
                                // ";" is the field separator.
                                String val = row.getTime() + ";"+String.format("%.2f", row.getParamValue()) +
                                        (row.prevValue!=null ? "("+String.format("%.2f", row.getPrevValue())+")" : "") +
                                        ";" + row.getAddress().replace("\n","") +
                                        ";" + row.getLatitude() + " " + row.getLongitude() + ";" + row.getLink() + "\n";
                                fw.append(val);
                            }
                        }
                    }

                    // In per-device mode the writer is closed before the file is recorded. It is
                    // then nulled so the next device opens its own file.
                    if(report.getSaveReportType()==1){
                        fw.close();
                        saveReportToDb(report, rfile, device, startDate, endDate, Tag);
                        fw = null;
                    }
                }catch (IOException e){
                    e.printStackTrace();
                    result = false;
                }
            }

            // XLSX
            if (report.getFileFormat() == 2) {
                // A per-device workbook names its sheet after the report type. The shared workbook
                // uses the name computed once from getSheetName().
                if(report.getSaveReportType()==1){
                    rfile = createReportFile(report, folderPath, ".xlsx", device, reportDates, Tag);
                    wb = new XSSFWorkbook();
                    sheet = wb.createSheet(report.getReportTypeToString(context));
                    sheet.setDefaultColumnWidth(30);
                }
                else{
                    if(rfile == null && wb == null){
                        rfile = createReportFile(report, folderPath, ".xlsx", device, reportDates, Tag);
                        wb = new XSSFWorkbook();
                        sheet = wb.createSheet(sheetName);
                        sheet.setDefaultColumnWidth(30);
                    }
                }
                // This skips the device when no workbook or sheet exists.
                if(wb == null || sheet == null) continue;

                // These fonts and styles belong to the current workbook, so they are created again
                // for each device.
                XSSFFont redUnlinedFont = wb.createFont();
                redUnlinedFont.setFontName("Calibri");
                redUnlinedFont.setFontHeightInPoints((short) 16);
                redUnlinedFont.setColor(IndexedColors.BLACK.getIndex());
                XSSFFont xlsTableFont = wb.createFont();
                xlsTableFont.setFontName("Calibri");
                xlsTableFont.setFontHeightInPoints((short) 12);
                xlsTableFont.setColor(IndexedColors.BLUE.getIndex());
                XSSFFont basicFont = wb.createFont();
                basicFont.setFontName("Calibri");
                basicFont.setFontHeightInPoints((short) 12);
                basicFont.setColor(IndexedColors.BLACK.getIndex());
                DataFormat format = wb.createDataFormat();
                CellStyle bStyle = wb.createCellStyle();
                bStyle.setDataFormat(format.getFormat("0.00"));
                bStyle.setFont(basicFont);
                CellStyle titleStyle = wb.createCellStyle();
                titleStyle.setFont(xlsTableFont);
                titleStyle.setAlignment(HorizontalAlignment.CENTER);
                CellStyle centerTextStyle = wb.createCellStyle();
                centerTextStyle.setFont(redUnlinedFont);
                centerTextStyle.setAlignment(HorizontalAlignment.CENTER);
                CellStyle leftTextStyle = wb.createCellStyle();
                leftTextStyle.setFont(xlsTableFont);
                leftTextStyle.setAlignment(HorizontalAlignment.LEFT);
                
                if (rows.size()>0) reportType = rows.get(0).getReportType();
                if (reportType != 0) {
                    ArrayList<String> cols = null;
                    String reportColumns = String.valueOf(report.getFields().get("param_report_name_list"));
                    if (reportColumns != null && !reportColumns.isEmpty()) {
                        cols = new Gson().fromJson(reportColumns, ArrayList.class);
                        if (cols == null) cols = new ArrayList<>();
                    }
                    // Each line of the header resource goes into its own row in column 4, centred.
                    // xlsRowIndex then points just below the header.
                    String[] messages = context.getString(R.string.report_param_header, startDate + " - " + endDate,
                            device.GetDeviceName(), device.GetModel(), device.getImei()).split("\n");
                    for (String message : messages) {
                        xlsRow = sheet.createRow(xlsRowIndex);
                        setXlsCellMessage(xlsRow, redUnlinedFont, 4, message, HorizontalAlignment.CENTER);
                        xlsRow.getCell(4).setCellStyle(centerTextStyle);
                        xlsRowIndex++;
                    }

                    // This has the same layout as the CSV branch: column 0 holds the time and
                    // columns 1..n hold one parameter each.
                    String[] columnTitles = new String[1 + cols.size()];
                    columnTitles[0] = context.getString(R.string.add_link_time);
                    for (int i = 0; i < cols.size(); i++) {
                        columnTitles[i + 1] = cols.get(i);
                    }
                    if(rows!=null && rows.size()!=0) {
                        String day = "";
                        int k = 0;
                        for (int i = 0; i < rows.size(); i++) {
                            ReportViewModel.ParamRow row = rows.get(i);
                            // valueRow is the row being filled by the current group. For k > 0 the
                            // value is written into it at column k + 1, next to the time written
                            // at k == 0.
                            XSSFRow valueRow = xlsRow;
                            if (day.isEmpty() || !day.equals(row.getDate())) {
                                day = row.getDate();
                                String message = context.getString(R.string.geo_zone_date_title, day);
                                // A date change uses four row indices: a blank row, the date
                                // title, another blank row, and the column header row.
                                xlsRowIndex++;
                                xlsRow = sheet.createRow(xlsRowIndex++);
                                setXlsCellMessage(xlsRow, xlsTableFont, 0, message, HorizontalAlignment.LEFT);
                                xlsRowIndex++;
                                valueRow = sheet.createRow(xlsRowIndex++);
                                int column = 0;
                                for (int h = 0; h < columnTitles.length; h++) {
                                    String headers = columnTitles[h];
                                    if (headers != null) {
                                        setXlsCellMessage(valueRow, xlsTableFont, column++, headers, HorizontalAlignment.CENTER);
                                        valueRow.getCell(column-1).setCellStyle(titleStyle);
                                    }
                                }
                            }
                            if (k == 0) {
                                // Each group starts a new sheet row holding the time and the first
                                // value. Absent values are written as empty cells so later columns
                                // stay aligned.
                                xlsRow = sheet.createRow(xlsRowIndex++);
                                setXlsCellMessage(xlsRow, xlsTableFont, 0, row.getTime(), HorizontalAlignment.CENTER);
                                if (row.isPresent())
                                    setXlsCellMessage(xlsRow, xlsTableFont, 1, String.format("%.2f", row.getParamValue()), HorizontalAlignment.CENTER);
                                else
                                    setXlsCellMessage(xlsRow, xlsTableFont, 1, "", HorizontalAlignment.CENTER);
                            } else {
                                if (row.isPresent())
                                    setXlsCellMessage(valueRow, xlsTableFont, k + 1, String.format("%.2f", row.getParamValue()), HorizontalAlignment.CENTER);
                                else
                                    setXlsCellMessage(valueRow, xlsTableFont, k + 1, "", HorizontalAlignment.CENTER);
                                xlsRow = valueRow;
                            }
                            k++;
                            if (k >= cols.size()) {
                                k = 0;
                            }
                        }
                    }

                } else {
                    String[] messages = context.getString(R.string.report_param_header, startDate + " - " + endDate,
                            device.GetDeviceName(), device.GetModel(), device.getImei()).split("\n");
                    for (String message : messages) {
                        xlsRow = sheet.createRow(xlsRowIndex);
                        setXlsCellMessage(xlsRow, redUnlinedFont, 4, message, HorizontalAlignment.CENTER);
                        xlsRow.getCell(4).setCellStyle(centerTextStyle);
                        xlsRowIndex++;
                    }
                    if(rows.size()>0) {
                        String param = context.getString(R.string.report_param_title, rows.get(0).getParamName(), rows.get(0).getUslovie());
                        // The increment before createRow leaves one empty row between the header
                        // and the parameter title.
                        xlsRowIndex++;
                        xlsRow = sheet.createRow(xlsRowIndex++);
                        setXlsCellMessage(xlsRow, xlsTableFont, 0, param, HorizontalAlignment.LEFT);
                    }
                    String[] columnTitles = context.getResources().getStringArray(R.array.report_param_col_header);
                    if(rows.size()!=0) {
                        String day = "";
                        for (int i = 0; i < rows.size(); i++) {
                            ReportViewModel.ParamRow row = rows.get(i);
                            if (day.isEmpty() || !day.equals(row.getDate())) {
                                day = row.getDate();
                                String message = context.getString(R.string.geo_zone_date_title, day);
                                xlsRowIndex++;
                                xlsRow = sheet.createRow(xlsRowIndex++);
                                setXlsCellMessage(xlsRow, xlsTableFont, 0, message, HorizontalAlignment.LEFT);
                                xlsRowIndex++;
                                xlsRow = sheet.createRow(xlsRowIndex++);
                                int column = 0;
                                for (int h = 0; h < columnTitles.length; h++) {
                                    String headers = columnTitles[h];
                                    if (headers != null) {
                                        setXlsCellMessage(xlsRow, xlsTableFont, column++, headers, HorizontalAlignment.CENTER);
                                        xlsRow.getCell(column-1).setCellStyle(titleStyle);
                                    }
                                }
                            }
                            // There is one sheet row per data row. Columns 0..4 hold the time, the
                            // value with the previous value, the address, "lat;lon" and a
                            // clickable link.
                            xlsRow = sheet.createRow(xlsRowIndex++);
                            setXlsCellMessage(xlsRow, xlsTableFont, 0, row.getTime(), HorizontalAlignment.CENTER);
                            setXlsCellMessage(xlsRow, xlsTableFont, 1, String.format("%.2f", row.getParamValue())+
                                    (row.prevValue!=null ? "("+String.format("%.2f", row.getPrevValue())+")" : ""), HorizontalAlignment.CENTER);
                            setXlsCellMessage(xlsRow, xlsTableFont, 2, row.getAddress(), HorizontalAlignment.CENTER);
                            setXlsCellMessage(xlsRow, xlsTableFont, 3, row.getLatitude() + ";" + row.getLongitude(), HorizontalAlignment.CENTER);
                            XSSFCell hCell = xlsRow.createCell(4);
                            hCell.setCellStyle(leftTextStyle);
                            // The cell shows the link text and also carries a URL hyperlink to the
                            // same address.
                            XSSFHyperlink link = wb.getCreationHelper().createHyperlink(HyperlinkType.URL);
                            link.setAddress(row.getLink());
                            link.setLabel(row.getLink());
                            hCell.setHyperlink(link);
                            hCell.setCellValue(row.getLink());
                        }
                    }
                    }

                // In per-device mode the workbook is written to disk and recorded right away. A
                // shared workbook is written once after the loop.
                if(report.getSaveReportType()==1) {
                    saveXlsReport(rfile, wb);
                    saveReportToDb(report, rfile, device, startDate, endDate, Tag);
                }
                }

                // PDF
                if (report.getFileFormat() == 0) {
                    final File rf;
                    if(report.getSaveReportType()==1) {
                        rf = createReportFile(report, folderPath, ".pdf", device, reportDates, Tag);
                    }
                    else{
                        if(rfile == null){
                            rf = createReportFile(report, folderPath, ".pdf", device, reportDates, Tag);
                        }
                        else{
                            rf = rfile;
                        }
                    }
                    // rfile is updated so that, in shared mode, the final record after the loop
                    // points at the PDF.
                    rfile = rf;
                    // The device is skipped when no file was created or it is absent on disk.
                    if(rf == null || !rf.exists()) continue;
                    try {
                        bfBold12 = new Font(bf, 20, Font.BOLD);
                        bfBold12.setColor(BaseColor.BLACK);
                        bfBlueUnlined12 = new Font(bf, 12, Font.NORMAL);
                        bfBlueUnlined12.setColor(BaseColor.BLUE);
                        table_font = new Font(bf, 12, Font.BOLDITALIC);
                        table_font.setColor(BaseColor.DARK_GRAY);
                        col_title_font = new Font(bf, 12, Font.NORMAL);
                        col_title_font.setColor(BaseColor.BLACK);
                        if(report.getSaveReportType()==1) {
                            // Pages are A3 in landscape orientation. A shared document is opened
                            // only once, for the first device that gets here.
                            Rectangle nsize = PageSize.A3.rotate();
                            document = new Document(nsize);
                            File rfObj = rf.getAbsoluteFile();
                            PdfWriter.getInstance(document, new FileOutputStream(rfObj));
                            document.open();
                        }
                        else{
                            if(document == null) {
                                Rectangle nsize = PageSize.A3.rotate();
                                document = new Document(nsize);
                                File rfObj = rf.getAbsoluteFile();
                                PdfWriter.getInstance(document, new FileOutputStream(rfObj));
                                document.open();
                            }
                        }
                        // Unlike the CSV and XLSX branches, a new table is created for each date.
                        // It is added to the document only when the next date starts or after the
                        // last row.
                        if (rows.size()>0) reportType = rows.get(0).getReportType();
                        PdfPTable table = null;
                        if (reportType != 0) {
                            ArrayList<String> cols = null;
                            String reportColumns = String.valueOf(report.getFields().get("param_report_name_list"));
                            if (reportColumns != null && !reportColumns.isEmpty()) {
                                cols = new Gson().fromJson(reportColumns, ArrayList.class);
                                if (cols == null) cols = new ArrayList<>();
                            }
                            String header = context.getString(R.string.report_param_header, startDate + " - " + endDate,
                                    device.GetDeviceName(), device.GetModel(), device.getImei());
                            Paragraph paragraph = new Paragraph(header, bfBold12);
                            paragraph.setAlignment(Element.ALIGN_CENTER);
                            document.add(paragraph);

                            String[] columnTitles = new String[1 + cols.size()];
                            columnTitles[0] = context.getString(R.string.add_link_time);
                            for (int i = 0; i < cols.size(); i++) {
                                columnTitles[i + 1] = cols.get(i);
                            }

                            if(rows!=null && rows.size()!=0) {
                                String day = "";
                                int k = 0;
                                for (int i = 0; i < rows.size(); i++) {
                                    ReportViewModel.ParamRow row = rows.get(i);
                                    if (day.isEmpty() || !day.equals(row.getDate())) {
                                        // The previous day's table is added before the next date
                                        // title, so every table follows its own title.
                                        if (table != null) document.add(table);
                                        day = row.getDate();
                                        String message = context.getString(R.string.geo_zone_date_title, day) + "\n\n";
                                        Paragraph paragraph2 = new Paragraph(message, table_font);
                                        paragraph2.setAlignment(Element.ALIGN_LEFT);
                                        paragraph2.setPaddingTop(10);
                                        document.add(paragraph2);
                                        // The column count comes from the titles. PdfPTable fills
                                        // cells row by row, so each group of 1 + cols.size() cells
                                        // forms one table row.
                                        table = new PdfPTable(columnTitles.length);
                                        table.setWidthPercentage(100);
                                        for (int h = 0; h < columnTitles.length; h++) {
                                            String headers = columnTitles[h];
                                            if (headers != null) {
                                                setCellMessage(bfBlueUnlined12, table, headers);
                                            }
                                        }
                                    }
                                    if (table != null) {
                                        // As in CSV, the time cell is added only at the start of a
                                        // group. The later values fill the remaining cells of that
                                        // table row.
                                        if (k == 0) {
                                            setCellMessage(col_title_font, table, row.getTime());
                                            if (row.isPresent())
                                                setCellMessage(col_title_font, table, String.format("%.2f", row.getParamValue()));
                                            else
                                                setCellMessage(col_title_font, table, "");
                                        } else {
                                            if (row.isPresent())
                                                setCellMessage(col_title_font, table, String.format("%.2f", row.getParamValue()));
                                            else
                                                setCellMessage(col_title_font, table, "");
                                        }
                                        k++;
                                        if (k >= cols.size()) {
                                            k = 0;
                                        }
                                    }
                                }
                                // This adds the last day's table, which no later date change would
                                // add.
                                if (table != null) document.add(table);
                            }
                        } else {
                            String header = context.getString(R.string.report_param_header, startDate + " - " + endDate,
                                    device.GetDeviceName(), device.GetModel(), device.getImei());
                            Paragraph paragraph = new Paragraph(header, bfBold12);
                            paragraph.setAlignment(Element.ALIGN_CENTER);
                            document.add(paragraph);
                            if(rows.size()>0) {
                                String param = context.getString(R.string.report_param_title, rows.get(0).getParamName(), rows.get(0).getUslovie());
                                Paragraph paragraph2 = new Paragraph(param, bfBold12);
                                paragraph2.setAlignment(Element.ALIGN_LEFT);
                                document.add(paragraph2);
                            }
                            // The single-parameter layout expects five titles, one for each cell
                            // added per row below.
                            String[] columnTitles = context.getResources().getStringArray(R.array.report_param_col_header);
                            if(rows.size()!=0) {
                                String day = "";
                                for (int i = 0; i < rows.size(); i++) {
                                    ReportViewModel.ParamRow row = rows.get(i);
                                    if (day.isEmpty() || !day.equals(row.getDate())) {
                                        if (table != null) document.add(table);
                                        day = row.getDate();
                                        String message = context.getString(R.string.geo_zone_date_title, day) + "\n\n";
                                        Paragraph paragraph2 = new Paragraph(message, table_font);
                                        paragraph2.setAlignment(Element.ALIGN_LEFT);
                                        paragraph2.setPaddingTop(10);
                                        document.add(paragraph2);
                                        table = new PdfPTable(columnTitles.length);
                                        table.setWidthPercentage(100);
                                        for (int h = 0; h < columnTitles.length; h++) {
                                            String headers = columnTitles[h];
                                            if (headers != null) {
                                                setCellMessage(bfBlueUnlined12, table, headers);
                                            }
                                        }
                                    }
                                    if (table != null) {
                                        setCellMessage(col_title_font, table, row.getTime());
                                        String val = String.format("%.2f", row.getParamValue())+
                                                (row.prevValue!=null ? "("+String.format("%.2f", row.getPrevValue())+")" : "");
                                        setCellMessage(col_title_font, table, val);
                                        setCellMessage(col_title_font, table, row.getAddress());
                                        setCellMessage(col_title_font, table, row.getLatitude() + ";" + row.getLongitude());
                                        String linkText = row.getLink();
                                        // The link cell holds an Anchor, so the text is clickable
                                        // in the PDF and points to the same address it shows.
                                        Anchor anchor = new Anchor(linkText, bfBlueUnlined12);
                                        anchor.setReference(row.getLink());
                                        PdfPCell hCell = new PdfPCell();
                                        Paragraph linkParag = new Paragraph();
                                        linkParag.setAlignment(Element.ALIGN_LEFT);
                                        linkParag.add(anchor);
                                        hCell.setPaddingBottom(10);
                                        hCell.addElement(linkParag);
                                        hCell.setPaddingBottom(10);
                                        hCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                        table.addCell(hCell);
                                    }
                                }
                                if (table != null) document.add(table);
                            }
                            }

                        // In per-device mode the document is closed before it is recorded. It is
                        // nulled so the next device opens a new one.
                        if(report.getSaveReportType()==1) {
                            document.close();
                            saveReportToDb(report, rf, device, startDate, endDate, Tag);
                            document = null;
                        }
                        }catch (DocumentException | IOException | NullPointerException e){
                        e.printStackTrace();
                        Logger.e(Tag, "Error of create pdf document with exception "+e.getMessage(), true);
                        result = false;
                        }
                }

                }

        // In shared mode the single file is finished here, after every device has been written.
        if(report.getSaveReportType()!=1){
            if(report.getFileFormat() == 0){
                if(document!=null && document.isOpen()){
                            document.close();
                }
            }
            if(report.getFileFormat() == 2){
                if(wb != null && rfile != null){
                    saveXlsReport(rfile, wb);
                }
            }
            if(report.getFileFormat() == 1){
                if(fw !=null){
                    try {
                        fw.close();
                    }catch (IOException e){
                        e.printStackTrace();
                    }
                }
            }
            // Shared mode records the file once, with all assigned trackers of the report. If the
            // report has no name, the file name is used.
            if(rfile != null){
                ReportFile reportFile = new ReportFile();
                reportFile.setBeginDate(startDate);
                reportFile.setEndDate(endDate);
                if(!report.getReportName().isEmpty())
                    reportFile.setReportName(report.getReportName());
                else
                    reportFile.setReportName(rfile.getName());
                reportFile.setFilePath(rfile.getAbsolutePath());
                reportFile.setAssignedTrackers(getAssignedTrackersImei(context, report.getAssignedTrackers()));
                reportFile.setReportId(report.getId());
                ReportViewModel.saveReportFile(reportFile, Tag);
                }
            }

        return result;
    }

    }
