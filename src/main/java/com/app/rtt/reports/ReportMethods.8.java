package com.app.rtt.reports;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.GeoZone;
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
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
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

    // Метод формирования отчета геозон
    public static boolean generateGeozoneReportFile(Context context, Report mCurrentRteport, HashMap<Commons.DeviceInfo,
            List<ReportViewModel.GeoRow>> model, String reportDates, String requestedStartDate,
                                             String requestedEndDate, String Tag) {

        // Writes the geozone report for every device in the model. With save type 1 each device
        // gets its own file, which is finished and recorded right after that device's block is
        // written. With any other save type all devices share one file: it is created for the
        // first device, reused through f, and finished after the loop, where a single ReportFile
        // record is saved. Returns true only when there is no report; every other path returns
        // false, including ones where writing failed and only a stack trace or log line was
        // produced.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (mCurrentRteport == null) return true;

        // Current output file. In shared-file mode, a non-null f is how later devices know the
        // file was already created. After the loop, it decides whether a ReportFile record is
        // saved at all.
        File f = null;
        String sheetName = getSheetName(context, mCurrentRteport);
        BaseFont bf = getBaseFont(mCurrentRteport);
        String appFolder = settings.getString("pref_app_folder", "");

        //csv
        OutputStreamWriter osw = null;

        //xls
        XSSFWorkbook xlsWb = null;
        XSSFSheet workSheet = null;
        // Only the XLSX branch advances this. It makes each device's block in a shared sheet start
        // below the previous device's block.
        int xlsRowIndex = 0; //Номер строки листа для вывода следующего объекта
        // Both values are declared outside the loop, so a value parsed for one device carries over
        // to the next. A missing field, or one that fails to parse, keeps the previous value,
        // which is 0 for the first device. formatType 0 selects the full layout and any other
        // value the short one. sortMode 0 groups rows under date titles with the zone name in the
        // first column. Any other value prints zone titles with the date in the first column,
        // although the placeholder logic tests for exactly 1.
        int sortMode = 0, formatType = 0;

        //Для сохранения отчета в pdf файл
        Document document = null;

        // HashMap iteration order is unspecified, so the order of device blocks in a shared file
        // does not follow the order in which devices were added.
        for (Map.Entry<Commons.DeviceInfo, List<ReportViewModel.GeoRow>> entry : model.entrySet()) {
            Commons.DeviceInfo devItem = null;
            List<ReportViewModel.GeoRow> items = null;
            // A null entry, device or row list is skipped silently; such a device gets no block
            // and no file.
            if (entry != null) {
                devItem = entry.getKey();
                items = entry.getValue();
                if (devItem != null && items != null && mCurrentRteport != null) {
                    // Only GEOZONE reports produce output; for any other type nothing is written
                    // and f stays null.
                    if (mCurrentRteport.getReportType() == Report.ReportType.GEOZONE) {

                        //Тип отчета по геозонам: полный или краткий
                        if (mCurrentRteport.getFields().get("geo_format_type") != null) {
                            String formatTypeStr = String.valueOf(mCurrentRteport.getFields().get("geo_format_type"));
                            if (formatTypeStr != null && !formatTypeStr.isEmpty()) {
                                try {
                                    // A non-numeric value only prints a stack trace and keeps the
                                    // previous formatType.
                                    formatType = Integer.parseInt(formatTypeStr);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        //Тип сортировки: по геозонам, по дням
                        if (mCurrentRteport.getFields().get("geo_sort_type") != null) {
                            String sortTypeStr = String.valueOf(mCurrentRteport.getFields().get("geo_sort_type"));
                            if (sortTypeStr != null && !sortTypeStr.isEmpty()) {
                                try {
                                    // A non-numeric value only prints a stack trace and keeps the
                                    // previous sortMode.
                                    sortMode = Integer.parseInt(sortTypeStr);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        //Начало CSV-формата отчета
                        if (mCurrentRteport.getFileFormat() == 1) {
                            File repFile = f;
                            try {
                                if (mCurrentRteport.getSaveReportType() == 1) {
                                    repFile = createReportFile(mCurrentRteport, appFolder, ".csv", devItem, reportDates, Tag);
                                    FileOutputStream fop = new FileOutputStream(repFile);
                                    // CP1251 is used for the CSV text; characters the code page
                                    // cannot represent are written as replacement characters by
                                    // OutputStreamWriter.
                                    osw = new OutputStreamWriter(fop, "CP1251");
                                } else {
                                    // Shared-file mode opens the writer once, for the first
                                    // device; later devices append to the same writer and file.
                                    if (f == null && osw == null) {
                                        repFile = createReportFile(mCurrentRteport, appFolder, ".csv", devItem, reportDates, Tag);
                                        FileOutputStream fop = new FileOutputStream(repFile);
                                        osw = new OutputStreamWriter(fop, "CP1251");
                                    } else {
                                        repFile = f;
                                    }
                                }

                                // The header text may contain line breaks. They are flattened so
                                // the header stays on one CSV line, and a blank line follows it.
                                osw.append(context.getString(R.string.report_geo_header, requestedStartDate + " - " + requestedEndDate, devItem.GetDeviceName(), devItem.GetModel(), devItem.getImei()).replace("\n", " ") + "\n\n");

                                //Полный формат отчета по геозонам
                                if (formatType == 0) {
                                    String[] colHeaders = context.getResources().getStringArray(R.array.report_geo_full_col_header);
                                    // Headers are joined with ';' and no separator after the last
                                    // one, e.g. "A;B;C".
                                    for (int i = 0; i < colHeaders.length; i++) {
                                        if (colHeaders[i] != null) osw.append(colHeaders[i] + (i != colHeaders.length - 1 ? ";" : ""));
                                    }
                                    osw.append("\n");
                                    // An empty row list writes only the column header line, with
                                    // no blank separator line after it.
                                    if(items.size()!=0) {
                                        String prevDate = "";
                                        for (int i = 0; i < items.size(); i++) {
                                            //Вывод названия геозоны или даты
                                            ReportViewModel.GeoRow row = items.get(i);
                                            if (row.isShown()) {
                                                if (sortMode == 0) {
                                                    // A date title is written only when the date differs
                                                    // from the previous title's date, so consecutive
                                                    // rows of one day share one title. Rows must already
                                                    // arrive grouped by date; nothing here sorts them.
                                                    if ((!prevDate.isEmpty()) && (prevDate.equals(row.getDate()))) {
                                                    } else {
                                                        prevDate = row.getDate();
                                                        osw.append(context.getString(R.string.geo_zone_date_title, prevDate) + "\n");
                                                    }
                                                } else {
                                                    if (row.isShown()) {
                                                        // In zone mode a zone title with its bounds (left,
                                                        // top, right, bottom) is written before every shown
                                                        // row. The bounds are separated by spaces so they do
                                                        // not split the CSV record.
                                                        String zoneName = row.getZoneName();
                                                        GeoZone.ZoneD zone = row.getZone();
                                                        String zoneCoord = zone.getLeft() + " " + zone.getTop() + " " + zone.getRight() + " " + zone.getBottom();
                                                        osw.append(context.getString(R.string.geo_zone_title, zoneName, zoneCoord) + "\n");
                                                    }
                                                }
                                            }
                                            //Заполнение таблицы по конкретной геозоне
                                            if (row.isShown()) {
                                                // This event filter is shared by every format and
                                                // layout. Event mode 0 drops rows of event type 2,
                                                // and mode 1 drops rows of type 1; any other mode
                                                // keeps both. Type 1 is labelled with report_input
                                                // and every other type with report_output.
                                                if ((row.getReportEventMode() == 0) && (row.getEventType() == 2)) {
                                                } else if ((row.getReportEventMode() == 1) && (row.getEventType() == 1)) {
                                                } else {
                                                    String insideRowText = "";
                                                    if (sortMode == 0) {
                                                        insideRowText += row.getZoneName() + ";";
                                                    } else {
                                                        insideRowText += row.getDate() + ";";
                                                    }
                                                    insideRowText += (row.getEventType() == 1 ? context.getString(R.string.report_input) : context.getString(R.string.report_output)) + ";";
                                                    insideRowText += row.getTime() + ";";
                                                    //Продолжительность
                                                    if (row.isCalcTime()) {
                                                        if (row.getTimeInside() != 0) {
                                                            String dBreakdown = Commons.getDurationBreakdown(context, row.getTimeInside());
                                                            if (row.getEventComment() != 0)
                                                                dBreakdown = "~" + dBreakdown;
                                                            insideRowText += dBreakdown + ";";
                                                        } else {
                                                            insideRowText += ";";
                                                        }
                                                    } else {
                                                        insideRowText += "-;";
                                                    }
                                                    //Комментарий
                                                    if (row.getEventComment() != 0) {
                                                        String comment = "";
                                                        // Codes 1 to 3 map to the three on/off texts. Any
                                                        // other non-zero code leaves the comment field
                                                        // empty.
                                                        switch (row.getEventComment()) {
                                                            case 1:
                                                                comment = context.getString(R.string.turn_on_inside);
                                                                break;
                                                            case 2:
                                                                comment = context.getString(R.string.turn_off_inside);
                                                                break;
                                                            case 3:
                                                                comment = context.getString(R.string.turn_on_outside);
                                                                break;
                                                        }
                                                        insideRowText += comment + ";";

                                                    } else {
                                                        insideRowText += ";";
                                                    }

                                                    // A line break in the address would start a new CSV
                                                    // record, so line breaks are replaced with spaces.
                                                    // Latitude and longitude are separated by a space,
                                                    // because ';' would split them into two fields.
                                                    insideRowText += row.getAddress().replace("\n", " ") + ";";
                                                    insideRowText += row.getLatitude() + " " + row.getLongitude() + ";";
                                                    // The link is the last field and gets no trailing
                                                    // ';'.
                                                    insideRowText += row.getLink();
                                                    osw.append(insideRowText + "\n");
                                                }
                                            }
                                        }
                                        // A blank line separates this device's block from the next
                                        // one in a shared file.
                                        osw.append("\n");
                                    }
                                } else {
                                    //Краткий формат отчета
                                    String[] colHeaders = context.getResources().getStringArray(R.array.report_geo_short_col_header);
                                    for (int i = 0; i < colHeaders.length; i++) {
                                        if (colHeaders[i] != null) osw.append(colHeaders[i] + (i != colHeaders.length - 1 ? ";" : ""));
                                    }
                                    osw.append("\n");
                                    //Построчный вывод строк отчета
                                    String[] timeInZone = {"", ""};
                                    String prevDate = ""; //Предыдущее значение даты
                                    int shownRows = 0; //Количество обработанных строк с событиями
                                    if(items.size()!=0) {
                                        for (int i = 0; i < items.size(); i++) {
                                            //Название геозоны либо дата
                                            ReportViewModel.GeoRow row = items.get(i);
                                            // Unlike the full layout, the date title here is
                                            // written for hidden rows too, because this check is
                                            // not inside isShown.
                                            if (sortMode == 0) {
                                                if ((!prevDate.isEmpty()) && (prevDate.equals(row.getDate()))) {
                                                } else {
                                                    prevDate = row.getDate();
                                                    osw.append(context.getString(R.string.geo_zone_date_title, prevDate) + "\n");
                                                }
                                            } else {
                                                if (row.isShown()) {
                                                    String zoneName = row.getZoneName();
                                                    GeoZone.ZoneD zone = row.getZone();
                                                    String zoneCoord = zone.getLeft() + " " + zone.getTop() + " " + zone.getRight() + " " + zone.getBottom();
                                                    osw.append(context.getString(R.string.geo_zone_title, zoneName, zoneCoord) + "\n");
                                                }
                                            }
                                            //Заполнение данными из конкретной геозоне
                                            if (row.isShown()) {
                                                if (row.getEventType() == 1) {
                                                    timeInZone[0] = row.getTime();
                                                }
                                                if (row.getEventType() == 2) {
                                                    timeInZone[1] = row.getTime();
                                                }
                                                //Проверка сортировки: по зоне или по дате
                                                if (sortMode == 1) {
                                                    // "xx:xx:xx" marks an unknown time. An exit with no
                                                    // entry before it inside the period gets it on the
                                                    // entry side. In zone mode that is the first row
                                                    // that passed the event filter. In date mode it is
                                                    // the very first item of the list. shownRows is not
                                                    // reset between zones here, so in zone mode only the
                                                    // first counted row of the whole device qualifies.
                                                    if ((shownRows == 0) && (row.getEventType() == 2)) {
                                                        timeInZone[0] = "xx:xx:xx";
                                                    }
                                                } else {
                                                    if ((i == 0) && (row.getEventType() == 2)) {
                                                        timeInZone[0] = "xx:xx:xx";
                                                    }
                                                }
                                                // An entry that is the last item of the list has no
                                                // exit inside the period, so the exit side gets the
                                                // placeholder and the pair is still written.
                                                if ((i == items.size() - 1) && (row.getEventType() == 1)) {
                                                    timeInZone[1] = "xx:xx:xx";
                                                }

                                                if ((row.getReportEventMode() == 0) && (row.getEventType() == 2)) {
                                                } else if ((row.getReportEventMode() == 1) && (row.getEventType() == 1)) {
                                                } else {
                                                    // Example: an entry followed by a filtered-out exit
                                                    // still completes the pair, because times are stored
                                                    // before the event filter is applied.
                                                    if (!(timeInZone[0].isEmpty()) && !(timeInZone[1].isEmpty())) {
                                                        String insideRowText = "";
                                                        if (sortMode == 0) {
                                                            insideRowText += row.getZoneName() + ";";
                                                        } else {
                                                            insideRowText += row.getDate() + ";";
                                                        }
                                                        insideRowText += timeInZone[0] + "-" + timeInZone[1] + ";";
                                                        //Продолжительность
                                                        if (row.isCalcTime()) {
                                                            if (row.getTimeInside() != 0) {
                                                                String dBreakdown = Commons.getDurationBreakdown(context, row.getTimeInside());
                                                                if (row.getEventComment() != 0)
                                                                    dBreakdown = "~" + dBreakdown;
                                                                insideRowText += dBreakdown + ";";
                                                            } else {
                                                                insideRowText += ";";
                                                            }
                                                        } else {
                                                            insideRowText += "-;";
                                                        }
                                                        osw.append(insideRowText + "\n");
                                                        timeInZone[0] = "";
                                                        timeInZone[1] = "";
                                                    }
                                                    // Counts every row that passed the event filter,
                                                    // whether or not a line was written for it.
                                                    shownRows++;
                                                }
                                            }
                                        }
                                        osw.append("\n");
                                    }
                                }

                                // In per-device mode the writer is closed before the file is
                                // recorded, so the record points to a complete file.
                                if (mCurrentRteport.getSaveReportType() == 1) {
                                    try {
                                        osw.close();
                                        saveReportToDb(mCurrentRteport, repFile, devItem, requestedStartDate, requestedEndDate, Tag);
                                        osw = null;
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // In shared-file mode this is the file later devices reuse; in
                            // per-device mode it is just the last file written.
                            f = repFile;
                        }
                        //Конец CSV-формата отчета

                        //Начало формирования XLS-формата отчета
                        if (mCurrentRteport.getFileFormat() == 2) {
                            File repFile = null;
                            // Per-device mode uses a fresh workbook whose sheet is named after the
                            // report type. Shared mode uses one workbook for all devices, created
                            // for the first device, with the sheet named by getSheetName. The
                            // default column width of 30 is in characters.
                            if (mCurrentRteport.getSaveReportType() == 1) {
                                repFile = createReportFile(mCurrentRteport, appFolder, ".xlsx", devItem, reportDates, Tag);
                                xlsWb = new XSSFWorkbook();
                                workSheet = xlsWb.createSheet(mCurrentRteport.getReportTypeToString(context));
                                workSheet.setDefaultColumnWidth(30);
                            } else {
                                if (f == null && xlsWb == null) {
                                    repFile = createReportFile(mCurrentRteport, appFolder, ".xlsx", devItem, reportDates, Tag);
                                    xlsWb = new XSSFWorkbook();
                                    workSheet = xlsWb.createSheet(sheetName);
                                    workSheet.setDefaultColumnWidth(30);
                                } else {
                                    repFile = f;
                                }
                            }

                            // If no workbook exists at this point, the device is skipped.
                            if ((xlsWb != null) && (workSheet != null)) {
                                XSSFFont headerFont = xlsWb.createFont();
                                headerFont.setFontName("Calibri");
                                headerFont.setFontHeightInPoints((short) 16);
                                headerFont.setColor(IndexedColors.BLACK.getIndex());

                                XSSFFont headerFont2 = xlsWb.createFont();
                                headerFont2.setFontName("Calibri");
                                headerFont2.setFontHeightInPoints((short) 12);
                                headerFont2.setColor(IndexedColors.BLUE.getIndex());

                                XSSFFont dataFont = xlsWb.createFont();
                                dataFont.setFontName("Calibri");
                                dataFont.setFontHeightInPoints((short) 12);
                                dataFont.setColor(IndexedColors.BLACK.getIndex());

                                // Fonts and styles are created anew for every device, including in
                                // a shared workbook.
                                DataFormat format = xlsWb.createDataFormat();
                                CellStyle numberCellStyle = xlsWb.createCellStyle();
                                numberCellStyle.setDataFormat(format.getFormat("0.00"));
                                numberCellStyle.setFont(dataFont);
                                CellStyle tableHeadersStyle = xlsWb.createCellStyle();
                                tableHeadersStyle.setFont(headerFont2);
                                tableHeadersStyle.setAlignment(HorizontalAlignment.CENTER);

                                CellStyle headerCellStyle = xlsWb.createCellStyle();
                                headerCellStyle.setFont(headerFont);
                                headerCellStyle.setAlignment(HorizontalAlignment.CENTER);

                                CellStyle dataCellStyle = xlsWb.createCellStyle();
                                dataCellStyle.setFont(headerFont2);
                                dataCellStyle.setAlignment(HorizontalAlignment.LEFT);

                                //Основная часть с данными

                                String headerText = context.getString(R.string.report_geo_header, requestedStartDate + " - " + requestedEndDate, devItem.GetDeviceName(), devItem.GetModel(), devItem.getImei());
                                // Each line of the header text becomes its own row, with the text
                                // in column 4. One blank row follows the header.
                                String[] rows = headerText.split("\n");
                                int rowCounter = xlsRowIndex;
                                //Заголовок и информация об объекте
                                for (String text : rows) {
                                    XSSFRow headerRow = workSheet.createRow(rowCounter); //Строка для заголовка
                                    setXlsCellMessage(headerRow, headerFont, 4, text, HorizontalAlignment.CENTER);
                                    XSSFCell headerCell = headerRow.getCell(4); //Ячейка с текстом заголовка
                                    headerCell.setCellStyle(headerCellStyle);
                                    rowCounter++;
                                }
                                rowCounter += 1;

                                //Полный формат отчета по геозонам
                                if (formatType == 0) {
                                    String[] colHeaders = context.getResources().getStringArray(R.array.report_geo_full_col_header);
                                    // cellNumber ends as the count of non-null headers. It also
                                    // sets how wide the merged title rows below are.
                                    XSSFRow cellHeadersRow = workSheet.createRow(rowCounter++); //Строка с заголовками столбцов
                                    int cellNumber = 0;

                                    for (int i = 0; i < colHeaders.length; i++) {
                                        String cellText = colHeaders[i];
                                        if (cellText != null) {
                                            setXlsCellMessage(cellHeadersRow, headerFont2, cellNumber, cellText, HorizontalAlignment.CENTER);
                                            XSSFCell cellHeaderStyle = cellHeadersRow.getCell(cellNumber);
                                            cellHeaderStyle.setCellStyle(tableHeadersStyle);
                                            cellNumber++;
                                        }
                                    }
                                    //Построчный вывод строк отчета
                                    if(items.size()!=0) {
                                        String prevDate = "";
                                        for (int i = 0; i < items.size(); i++) {
                                            //Вывод названия зоны с периодами
                                            ReportViewModel.GeoRow row = items.get(i);
                                            if (sortMode == 0) {
                                                if ((!prevDate.isEmpty()) && (prevDate.equals(row.getDate()))) {
                                                } else {
                                                    prevDate = row.getDate();
                                                    XSSFRow cellRowHeader = workSheet.createRow(rowCounter); //Строка для заголовка
                                                    XSSFCell dateHeaderCell = cellRowHeader.createCell(0); //Ячейка с названием даты
                                                    XSSFCellStyle firstCellStyle = dateHeaderCell.getCellStyle();
                                                    firstCellStyle.setFont(dataFont);
                                                    firstCellStyle.setAlignment(HorizontalAlignment.CENTER);
                                                    dateHeaderCell.setCellStyle(firstCellStyle);
                                                    String headerStr = context.getString(R.string.geo_zone_date_title, items.get(i).getDate());
                                                    dateHeaderCell.setCellValue(headerStr);
                                                    // The title row is merged across columns 0 to
                                                    // cellNumber-1; for example, 8 headers give columns
                                                    // 0 to 7.
                                                    workSheet.addMergedRegion(new CellRangeAddress(rowCounter, rowCounter, 0, cellNumber - 1));
                                                    rowCounter++;
                                                }
                                            } else {
                                                if (row.isShown()) {
                                                    String zoneName = row.getZoneName();
                                                    GeoZone.ZoneD zone = row.getZone();
                                                    // Bounds are separated by ';' here, because a
                                                    // spreadsheet cell is not split on it.
                                                    String zoneCoord = zone.getLeft() + ";" + row.getZone().getTop() + ";" + row.getZone().getRight() + ";" + row.getZone().getBottom();

                                                    XSSFRow cellRowHeader = workSheet.createRow(rowCounter); //Строка для заголовка
                                                    XSSFCell zoneHeaderCell = cellRowHeader.createCell(0); //Ячейка с названием геозоны
                                                    XSSFCellStyle firstCellStyle = zoneHeaderCell.getCellStyle();
                                                    firstCellStyle.setFont(dataFont);
                                                    firstCellStyle.setAlignment(HorizontalAlignment.CENTER);
                                                    zoneHeaderCell.setCellStyle(firstCellStyle);
                                                    String headerStr = context.getString(R.string.geo_zone_title, zoneName, zoneCoord);
                                                    zoneHeaderCell.setCellValue(headerStr);
                                                    workSheet.addMergedRegion(new CellRangeAddress(rowCounter, rowCounter, 0, cellNumber - 1));
                                                    rowCounter++;
                                                }
                                            }
                                            //Данные по конкретной геозоне
                                            if (row.isShown()) {
                                                if ((row.getReportEventMode() == 0) && (row.getEventType() == 2)) {
                                                } else if ((row.getReportEventMode() == 1) && (row.getEventType() == 1)) {
                                                } else {
                                                    XSSFCell cell;
                                                    // Full layout columns: 0 zone or date, 1 entry/exit
                                                    // label, 2 time, 3 duration, 4 comment, 5 address, 6
                                                    // coordinates, 7 link.
                                                    XSSFRow cellDataRow = workSheet.createRow(rowCounter++); //Строка с данными
                                                    if (sortMode == 0) {
                                                        setXlsCellMessage(cellDataRow, dataFont, 0, row.getZoneName(), HorizontalAlignment.LEFT);
                                                    } else {
                                                        setXlsCellMessage(cellDataRow, dataFont, 0, row.getDate(), HorizontalAlignment.LEFT);
                                                    }

                                                    String eventName = row.getEventType() == 1 ? context.getString(R.string.report_input) : context.getString(R.string.report_output);
                                                    setXlsCellMessage(cellDataRow, dataFont, 1, eventName, HorizontalAlignment.LEFT);
                                                    setXlsCellMessage(cellDataRow, dataFont, 2, row.getTime(), HorizontalAlignment.LEFT);
                                                    //Продолжительность
                                                    if (row.isCalcTime()) {
                                                        if (row.getTimeInside() != 0) {
                                                            String dBreakdown = Commons.getDurationBreakdown(context, row.getTimeInside());
                                                            if (row.getEventComment() != 0)
                                                                dBreakdown = "~" + dBreakdown;
                                                            setXlsCellMessage(cellDataRow, dataFont, 3, dBreakdown, HorizontalAlignment.LEFT);
                                                        } else {
                                                            setXlsCellMessage(cellDataRow, dataFont, 3, "", HorizontalAlignment.LEFT);
                                                        }
                                                    } else {
                                                        setXlsCellMessage(cellDataRow, dataFont, 3, "-", HorizontalAlignment.LEFT);
                                                    }
                                                    //Комментарий
                                                    if (row.getEventComment() != 0) {
                                                        String comment = "";
                                                        switch (row.getEventComment()) {
                                                            case 1:
                                                                comment = context.getString(R.string.turn_on_inside);
                                                                break;
                                                            case 2:
                                                                comment = context.getString(R.string.turn_off_inside);
                                                                break;
                                                            case 3:
                                                                comment = context.getString(R.string.turn_on_outside);
                                                                break;
                                                        }
                                                        setXlsCellMessage(cellDataRow, dataFont, 4, comment, HorizontalAlignment.LEFT);
                                                    } else {
                                                        setXlsCellMessage(cellDataRow, dataFont, 4, "", HorizontalAlignment.LEFT);
                                                    }
                                                    setXlsCellMessage(cellDataRow, dataFont, 5, row.getAddress(), HorizontalAlignment.LEFT);
                                                    String coordString = row.getLatitude() + ";" + row.getLongitude();
                                                    setXlsCellMessage(cellDataRow, dataFont, 6, coordString, HorizontalAlignment.LEFT);
                                                    // The link cell carries a URL hyperlink whose
                                                    // address and label are both the row's link, and its
                                                    // text is the link too.
                                                    cell = cellDataRow.createCell(7); //ячейка со ссылкой
                                                    cell.setCellStyle(dataCellStyle);
                                                    CreationHelper createHelper = xlsWb.getCreationHelper();
                                                    Hyperlink link = createHelper.createHyperlink(HyperlinkType.URL);
                                                    link.setAddress(row.getLink());
                                                    link.setLabel(row.getLink());
                                                    cell.setHyperlink(link);
                                                    cell.setCellValue(row.getLink());
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    //Формат краткого заполнения геозон
                                    String[] colHeaders = context.getResources().getStringArray(R.array.report_geo_short_col_header);
                                    XSSFRow cellHeadersRow = workSheet.createRow(rowCounter++); //Строка с заголовками столбцов
                                    int cellNumber = 0;
                                    for (int i = 0; i < colHeaders.length; i++) {
                                        String cellText = colHeaders[i];
                                        if (cellText != null) {
                                            setXlsCellMessage(cellHeadersRow, headerFont2, cellNumber, cellText, HorizontalAlignment.CENTER);
                                            XSSFCell cellHeaderStyle = cellHeadersRow.getCell(cellNumber);
                                            cellHeaderStyle.setCellStyle(tableHeadersStyle);
                                            cellNumber++;
                                        }
                                    }
                                    // Same pairing as the CSV short layout: the entry time is held
                                    // in [0] and the exit time in [1], and a line is written and
                                    // both are cleared once both are set.
                                    String[] timeInZone = {"", ""};
                                    String prevDate = ""; //Предыдущее значение даты
                                    int shownRows = 0; //Количество обработанных строк с событиями
                                    //Построчный вывод строк отчета
                                    if(items.size()!=0) {
                                        for (int i = 0; i < items.size(); i++) {
                                            //Название геозоны либо дата
                                            ReportViewModel.GeoRow row = items.get(i);
                                            //Заголовок блока с временем нахождения в геозоне
                                            if (sortMode == 0) {
                                                if ((!prevDate.isEmpty()) && (prevDate.equals(row.getDate()))) {
                                                } else {
                                                    prevDate = row.getDate();
                                                    XSSFRow cellRowHeader = workSheet.createRow(rowCounter); //Строка для заголовка
                                                    XSSFCell dateHeaderCell = cellRowHeader.createCell(0); //Ячейка с названием даты
                                                    XSSFCellStyle firstCellStyle = dateHeaderCell.getCellStyle();
                                                    firstCellStyle.setFont(dataFont);
                                                    firstCellStyle.setAlignment(HorizontalAlignment.CENTER);
                                                    dateHeaderCell.setCellStyle(firstCellStyle);
                                                    String headerStr = context.getString(R.string.geo_zone_date_title, items.get(i).getDate());
                                                    dateHeaderCell.setCellValue(headerStr);
                                                    // The merge width comes from the short header count
                                                    // computed just above.
                                                    workSheet.addMergedRegion(new CellRangeAddress(rowCounter, rowCounter, 0, cellNumber - 1));
                                                    rowCounter++;
                                                }
                                            } else {
                                                if (row.isShown()) {
                                                    String zoneName = row.getZoneName();
                                                    GeoZone.ZoneD zone = row.getZone();
                                                    String zoneCoord = zone.getLeft() + ";" + row.getZone().getTop() + ";" + row.getZone().getRight() + ";" + row.getZone().getBottom();

                                                    XSSFRow cellRowHeader = workSheet.createRow(rowCounter); //Строка для заголовка
                                                    XSSFCell zoneHeaderCell = cellRowHeader.createCell(0); //Ячейка с названием геозоны
                                                    XSSFCellStyle firstCellStyle = zoneHeaderCell.getCellStyle();
                                                    firstCellStyle.setFont(dataFont);
                                                    firstCellStyle.setAlignment(HorizontalAlignment.CENTER);
                                                    zoneHeaderCell.setCellStyle(firstCellStyle);
                                                    String headerStr = context.getString(R.string.geo_zone_title, zoneName, zoneCoord);
                                                    zoneHeaderCell.setCellValue(headerStr);
                                                    workSheet.addMergedRegion(new CellRangeAddress(rowCounter, rowCounter, 0, cellNumber - 1));
                                                    rowCounter++;
                                                }
                                            }

                                            //Вывод строки с данными
                                            if (row.isShown()) {
                                                if (row.getEventType() == 1) {
                                                    timeInZone[0] = row.getTime();
                                                }

                                                if (row.getEventType() == 2) {
                                                    timeInZone[1] = row.getTime();
                                                }

                                                //Проверка сортировки: по зоне или по дате
                                                if (sortMode == 1) {
                                                    if ((shownRows == 0) && (row.getEventType() == 2)) {
                                                        timeInZone[0] = "xx:xx:xx";
                                                    }
                                                } else {
                                                    if ((i == 0) && (row.getEventType() == 2)) {
                                                        timeInZone[0] = "xx:xx:xx";
                                                    }
                                                }
                                                if ((i == items.size() - 1) && (row.getEventType() == 1)) {
                                                    timeInZone[1] = "xx:xx:xx";
                                                }

                                                if ((row.getReportEventMode() == 0) && (row.getEventType() == 2)) {
                                                } else if ((row.getReportEventMode() == 1) && (row.getEventType() == 1)) {
                                                } else {
                                                    XSSFRow cellDataRow = workSheet.createRow(rowCounter++); //Строка с данными
                                                    //Заполнение таблицы по конкретной геозоне
                                                    if (!timeInZone[0].isEmpty() && !timeInZone[1].isEmpty()) {
                                                        if (sortMode == 0) {
                                                            setXlsCellMessage(cellDataRow, dataFont, 0, row.getZoneName(), HorizontalAlignment.LEFT);
                                                        } else {
                                                            setXlsCellMessage(cellDataRow, dataFont, 0, row.getDate(), HorizontalAlignment.LEFT);
                                                        }
                                                        String eventName = timeInZone[0] + "-" + timeInZone[1];
                                                        setXlsCellMessage(cellDataRow, dataFont, 1, eventName, HorizontalAlignment.LEFT);
                                                        //Продолжительность
                                                        if (row.isCalcTime()) {
                                                            if (row.getTimeInside() != 0) {
                                                                String dBreakdown = Commons.getDurationBreakdown(context, row.getTimeInside());
                                                                if (row.getEventComment() != 0)
                                                                    dBreakdown = "~" + dBreakdown;
                                                                setXlsCellMessage(cellDataRow, dataFont, 2, dBreakdown, HorizontalAlignment.LEFT);
                                                            } else {
                                                                setXlsCellMessage(cellDataRow, dataFont, 2, "", HorizontalAlignment.LEFT);
                                                            }
                                                        } else {
                                                            setXlsCellMessage(cellDataRow, dataFont, 2, "-", HorizontalAlignment.LEFT);
                                                        }
                                                        timeInZone[0] = "";
                                                        timeInZone[1] = "";
                                                    }
                                                    shownRows++;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Two blank rows are left between one device's block and the next.
                                xlsRowIndex = rowCounter + 2;

                                // In per-device mode the workbook is written and recorded straight
                                // away. In shared mode it is written once, after the loop.
                                if (mCurrentRteport.getSaveReportType() == 1) {
                                    saveXlsReport(repFile, xlsWb);
                                    saveReportToDb(mCurrentRteport, repFile, devItem, requestedStartDate, requestedEndDate, Tag);
                                }
                                f = repFile;
                            }
                        }
                        //Конец формирования XLS-формата отчета

                        //Начало формирования PDF-формата отчета
                        if (mCurrentRteport.getFileFormat() == 0) {
                            //pdf
                            File repFile = null;
                            // PDF output. Per-device mode creates a file for each device; shared
                            // mode creates one for the first device and reuses it.
                            if (mCurrentRteport.getSaveReportType() == 1) {
                                repFile = createReportFile(mCurrentRteport, appFolder, ".pdf", devItem, reportDates, Tag);
                            } else {
                                if (f == null) {
                                    repFile = createReportFile(mCurrentRteport, appFolder, ".pdf", devItem, reportDates, Tag);
                                } else {
                                    repFile = f;
                                }
                            }
                            f = repFile;
                            // A device is skipped when there is no file for it. Because f keeps
                            // that value, in shared mode the later devices are skipped as well.
                            if (f == null || !f.exists()) continue;
                            try {
                                // A3 landscape gives the wide table room on the page.
                                Rectangle pageSize = PageSize.A3.rotate();
                                Font categoryFont = new Font(bf, 20, Font.BOLD);
                                categoryFont.setColor(BaseColor.BLACK);

                                Font geoFont = new Font(bf, 12, Font.NORMAL);
                                geoFont.setColor(BaseColor.BLUE);

                                Font dataFont = new Font(bf, 12, Font.NORMAL);
                                dataFont.setColor(BaseColor.BLACK);

                                Font tableFont = new Font(bf, 12, Font.BOLDITALIC);
                                tableFont.setColor(BaseColor.DARK_GRAY);

                                // Per-device mode opens a new document for each device. Shared
                                // mode opens one document and keeps it open, and every device adds
                                // its header and table to it.
                                if (mCurrentRteport.getSaveReportType() == 1) {
                                    document = new Document(pageSize);
                                    PdfWriter.getInstance(document, new FileOutputStream(f.getAbsoluteFile()));
                                    document.open();
                                } else {
                                    if (document == null) {
                                        document = new Document(pageSize);
                                        PdfWriter.getInstance(document, new FileOutputStream(f.getAbsoluteFile()));
                                        document.open();
                                    }
                                }

                                String headerText = context.getString(R.string.report_geo_header, requestedStartDate + " - " + requestedEndDate, devItem.GetDeviceName(), devItem.GetModel(), devItem.getImei());
                                Paragraph firstLine = new Paragraph(headerText, categoryFont);
                                firstLine.setAlignment(Element.ALIGN_CENTER);
                                document.add(firstLine);

                                PdfPTable table;

                                //Полный формат отчета по геозонам
                                if (formatType == 0) {
                                    String[] colHeaders = context.getResources().getStringArray(R.array.report_geo_full_col_header);
                                    // The column count equals the number of header entries. Each
                                    // data row below adds one value per column: zone or date,
                                    // event, time, duration, comment, address, coordinates and
                                    // link.
                                    table = new PdfPTable(colHeaders.length);
                                    table.setWidthPercentage(100f);

                                    // In zone mode the first column carries dates, so its header
                                    // text is replaced. Only the local array returned by
                                    // getStringArray is changed.
                                    if (sortMode == 1)
                                        colHeaders[0] = context.getString(R.string.odo_date_label);

                                    for (int i = 0; i < colHeaders.length; i++) {
                                        if (colHeaders[i] != null)
                                            setCellMessage(geoFont, table, colHeaders[i]);
                                    }

                                    //Построчный вывод строк отчета
                                    String prevDate = "";
                                    if(items.size()!=0) {
                                        for (int i = 0; i < items.size(); i++) {
                                            //Вывод названия зоны с периодами
                                            ReportViewModel.GeoRow row = items.get(i);
                                            if (sortMode == 0) {
                                                if ((!prevDate.isEmpty()) && (prevDate.equals(row.getDate()))) {
                                                } else {
                                                    prevDate = row.getDate();
                                                    PdfPCell cell = new PdfPCell();
                                                    String headerStr = context.getString(R.string.geo_zone_date_title, items.get(i).getDate());
                                                    Paragraph phrase = new Paragraph(headerStr, tableFont);
                                                    phrase.setAlignment(Element.ALIGN_LEFT);
                                                    cell.setPaddingBottom(10f);
                                                    cell.addElement(phrase);

                                                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                                    // Title cells span all columns, so a title takes a
                                                    // full table row.
                                                    cell.setColspan(colHeaders.length);
                                                    table.addCell(cell);
                                                }
                                            } else {
                                                if (row.isShown()) {
                                                    // In zone mode prevDate holds the previous zone
                                                    // name, not a date. A zone title is added only when
                                                    // the zone changes, whereas the CSV and XLSX
                                                    // branches repeat the title before every shown row.
                                                    if (prevDate.isEmpty() || !prevDate.equals(row.getZoneName())) {
                                                        String zoneName = row.getZoneName();
                                                        GeoZone.ZoneD zone = row.getZone();
                                                        String zoneCoord = zone.getLeft() + ";" + row.getZone().getTop() + ";" + row.getZone().getRight() + ";" + row.getZone().getBottom();

                                                        PdfPCell cell = new PdfPCell();
                                                        String headerStr = context.getString(R.string.geo_zone_title, zoneName, zoneCoord);
                                                        Paragraph phrase = new Paragraph(headerStr, tableFont);
                                                        phrase.setAlignment(Element.ALIGN_LEFT);
                                                        cell.setPaddingBottom(10f);
                                                        cell.addElement(phrase);

                                                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                                        cell.setColspan(colHeaders.length);
                                                        table.addCell(cell);
                                                        prevDate = zoneName;
                                                    }
                                                }
                                            }

                                            //Заполнение таблицы по конкретной геозоне
                                            if (row.isShown()) {
                                                if ((row.getReportEventMode() == 0) && (row.getEventType() == 2)) {
                                                } else if ((row.getReportEventMode() == 1) && (row.getEventType() == 1)) {
                                                } else {
                                                    PdfPCell cell;
                                                    if (sortMode == 0) {
                                                        setCellMessage(dataFont, table, row.getZoneName());
                                                    } else {
                                                        setCellMessage(dataFont, table, row.getDate());
                                                    }
                                                    String eventName = row.getEventType() == 1 ? context.getString(R.string.report_input) : context.getString(R.string.report_output);
                                                    setCellMessage(dataFont, table, eventName);
                                                    setCellMessage(dataFont, table, row.getTime());
                                                    //Продолжительность
                                                    if (row.isCalcTime()) {
                                                        if (row.getTimeInside() != 0) {
                                                            String dBreakdown = Commons.getDurationBreakdown(context, row.getTimeInside());
                                                            if (row.getEventComment() != 0)
                                                                dBreakdown = "~" + dBreakdown;
                                                            setCellMessage(dataFont, table, dBreakdown);
                                                        } else {
                                                            setCellMessage(dataFont, table, "");
                                                        }
                                                    } else {
                                                        setCellMessage(dataFont, table, "-");
                                                    }
                                                    //Комментарий
                                                    if (row.getEventComment() != 0) {
                                                        String comment = "";
                                                        switch (row.getEventComment()) {
                                                            case 1:
                                                                comment = context.getString(R.string.turn_on_inside);
                                                                break;
                                                            case 2:
                                                                comment = context.getString(R.string.turn_off_inside);
                                                                break;
                                                            case 3:
                                                                comment = context.getString(R.string.turn_on_outside);
                                                                break;
                                                        }
                                                        setCellMessage(dataFont, table, comment);

                                                    } else {
                                                        setCellMessage(dataFont, table, "");
                                                    }
                                                    setCellMessage(dataFont, table, row.getAddress());
                                                    String coordData = row.getLatitude() + ";" + row.getLongitude();
                                                    setCellMessage(dataFont, table, coordData);

                                                    // The last cell is a clickable anchor pointing to
                                                    // the row's link.
                                                    Anchor anchor = new Anchor(row.getLink(), geoFont);
                                                    anchor.setReference(row.getLink());
                                                    cell = new PdfPCell();
                                                    Paragraph ph = new Paragraph();
                                                    ph.setAlignment(Element.ALIGN_LEFT);
                                                    ph.add(anchor);
                                                    cell.setPaddingBottom(10f);
                                                    cell.addElement(ph);
                                                    cell.setPaddingBottom(10f);
                                                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                                    table.addCell(cell);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    //Формат краткого заполнения геозон
                                    String[] colHeaders = context.getResources().getStringArray(R.array.report_geo_short_col_header);
                                    // The short layout has one value per column: zone or date, the
                                    // "entry-exit" pair, and the duration.
                                    table = new PdfPTable(colHeaders.length);
                                    table.setWidthPercentage(100f);

                                    if (sortMode == 1)
                                        colHeaders[0] = context.getString(R.string.odo_date_label);

                                    for (int i = 0; i < colHeaders.length; i++) {
                                        if (colHeaders[i] != null)
                                            setCellMessage(geoFont, table, colHeaders[i]);
                                    }

                                    //Построчный вывод строк отчета
                                    String[] timeInZone = {"", ""};
                                    String prevDate = "";
                                    int shownRows = 0; //Количество обработанных строк в текущей геозоне
                                    if(items.size()!=0) {
                                        for (int i = 0; i < items.size(); i++) {
                                            //Вывод названия зоны с периодами
                                            ReportViewModel.GeoRow row = items.get(i);
                                            if (sortMode == 0) {
                                                if ((!prevDate.isEmpty()) && (prevDate.equals(row.getDate()))) {
                                                } else {
                                                    prevDate = row.getDate();
                                                    PdfPCell cell = new PdfPCell();
                                                    String headerStr = context.getString(R.string.geo_zone_date_title, items.get(i).getDate());
                                                    Paragraph phrase = new Paragraph(headerStr, tableFont);
                                                    phrase.setAlignment(Element.ALIGN_LEFT);
                                                    cell.setPaddingBottom(10f);
                                                    cell.addElement(phrase);

                                                    cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                                    cell.setColspan(colHeaders.length);
                                                    table.addCell(cell);
                                                }
                                            } else {
                                                if (row.isShown()) {
                                                    // Same zone-change check as the full layout, using
                                                    // prevDate to hold the previous zone name.
                                                    if (prevDate.isEmpty() || !prevDate.equals(row.getZoneName())) {
                                                        String zoneName = row.getZoneName();
                                                        GeoZone.ZoneD zone = row.getZone();
                                                        String zoneCoord = zone.getLeft() + ";" + row.getZone().getTop() + ";" + row.getZone().getRight() + ";" + row.getZone().getBottom();

                                                        PdfPCell cell = new PdfPCell();
                                                        String headerStr = context.getString(R.string.geo_zone_title, zoneName, zoneCoord);
                                                        Paragraph phrase = new Paragraph(headerStr, tableFont);
                                                        phrase.setAlignment(Element.ALIGN_LEFT);
                                                        cell.setPaddingBottom(10f);
                                                        cell.addElement(phrase);

                                                        cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                                                        cell.setColspan(colHeaders.length);
                                                        table.addCell(cell);
                                                        prevDate = zoneName;
                                                        // Unlike the CSV and XLSX short layouts, the counter
                                                        // restarts at each zone title. In zone mode the
                                                        // first exit of every zone can therefore receive the
                                                        // entry placeholder.
                                                        shownRows = 0;
                                                    }
                                                }
                                            }

                                            //Заполнение таблицы по конкретной геозоне
                                            if (row.isShown()) {
                                                if (row.getEventType() == 1) {
                                                    timeInZone[0] = row.getTime();
                                                }

                                                if (row.getEventType() == 2) {
                                                    timeInZone[1] = row.getTime();
                                                }

                                                //Проверка сортировки: по зоне или по дате
                                                if (sortMode == 1) {
                                                    if ((shownRows == 0) && (row.getEventType() == 2)) {
                                                        timeInZone[0] = "xx:xx:xx";
                                                    }
                                                } else {
                                                    if ((i == 0) && (row.getEventType() == 2)) {
                                                        timeInZone[0] = "xx:xx:xx";
                                                    }
                                                }
                                                if ((i == items.size() - 1) && (row.getEventType() == 1)) {
                                                    timeInZone[1] = "xx:xx:xx";
                                                }

                                                if ((row.getReportEventMode() == 0) && (row.getEventType() == 2)) {
                                                } else if ((row.getReportEventMode() == 1) && (row.getEventType() == 1)) {
                                                } else {
                                                    if (!timeInZone[0].isEmpty() && !timeInZone[1].isEmpty()) {
                                                        if (sortMode == 0) {
                                                            setCellMessage(dataFont, table, row.getZoneName());
                                                        } else {
                                                            setCellMessage(dataFont, table, row.getDate());
                                                        }
                                                        setCellMessage(dataFont, table, timeInZone[0] + "-" + timeInZone[1]);
                                                        //Продолжительность
                                                        if (row.isCalcTime()) {
                                                            if (row.getTimeInside() != 0) {
                                                                String dBreakdown = Commons.getDurationBreakdown(context, row.getTimeInside());
                                                                if (row.getEventComment() != 0)
                                                                    dBreakdown = "~" + dBreakdown;
                                                                setCellMessage(dataFont, table, dBreakdown);
                                                            } else {
                                                                setCellMessage(dataFont, table, "");
                                                            }
                                                        } else {
                                                            setCellMessage(dataFont, table, "-");
                                                        }
                                                        //Очищаем переменные
                                                        timeInZone[0] = "";
                                                        timeInZone[1] = "";
                                                    }
                                                    shownRows++;
                                                }
                                            }
                                        }
                                    }
                                }

                                // The table is added only after all of its rows are in. In shared
                                // mode each device's table follows that device's header in the
                                // same document.
                                document.add(table);

                                //Блок, отвечающий за сохранение готового отчета в файл
                                if (mCurrentRteport.getSaveReportType() == 1) {
                                    // The document is closed before recording, so the record
                                    // points at a finished file. Setting it to null makes the next
                                    // device open its own document.
                                    document.close();
                                    saveReportToDb(mCurrentRteport, f, devItem, requestedStartDate, requestedEndDate, Tag);
                                    document = null;
                                }
                            } catch (DocumentException | IOException | NullPointerException e) {
                                e.printStackTrace();
                                Logger.e(Tag, "Error of create pdf document with exception " + e.getMessage(), true);
                            }
                        }
                        //Конец формирования PDF-формата отчета
                    }
                }
            }
        }

        // Shared-file mode only: the single output is finished here, after all devices have been
        // written, and then one record is saved for it.
        if (mCurrentRteport.getSaveReportType() != 1) {
            if (mCurrentRteport.getFileFormat() == 0) {
                if (document != null && document.isOpen()) document.close();
            }

            if (mCurrentRteport.getFileFormat() == 2) {
                // The workbook is written only if a file was created for it.
                if (xlsWb != null && f != null) {
                    saveXlsReport(f, xlsWb);
                }
            }

            if (mCurrentRteport.getFileFormat() == 1) {
                if (osw != null) {
                    try {
                        osw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            //Блок, отвечающий за сохранение готового отчета в файл, если он был составлен по всем объектам
            if (f != null) {
                // One ReportFile covers all devices. Its tracker list is built from the report's
                // assigned trackers, not from the devices in the model.
                ReportFile reportFile = new ReportFile();
                reportFile.setBeginDate(requestedStartDate);
                reportFile.setEndDate(requestedEndDate);
                // getReportName must not return null here. When the name is empty, the file name
                // is used instead.
                if (!mCurrentRteport.getReportName().isEmpty())
                    reportFile.setReportName(mCurrentRteport.getReportName());
                else
                    reportFile.setReportName(f.getName());
                reportFile.setFilePath(f.getAbsolutePath());

                reportFile.setAssignedTrackers(getAssignedTrackersImei(context, mCurrentRteport.getAssignedTrackers()));
                reportFile.setReportId(mCurrentRteport.getId());
                ReportViewModel.saveReportFile(reportFile, Tag);
            }
        }

        // This is reached even when writing failed, so failures show up only in printed stack
        // traces and logs.
        return false;
    }

}
