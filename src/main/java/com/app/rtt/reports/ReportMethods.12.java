package com.app.rtt.reports;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.R;
import com.github.mikephil.charting.charts.LineChart;
import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.lib.logger.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.charts.AxisCrosses;
import org.apache.poi.ss.usermodel.charts.AxisPosition;
import org.apache.poi.ss.usermodel.charts.ChartDataSource;
import org.apache.poi.ss.usermodel.charts.DataSources;
import org.apache.poi.ss.usermodel.charts.LegendPosition;
import org.apache.poi.ss.usermodel.charts.LineChartData;
import org.apache.poi.ss.usermodel.charts.ValueAxis;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.charts.XSSFCategoryAxis;
import org.apache.poi.xssf.usermodel.charts.XSSFChartLegend;

public class ReportMethods {

   
  /**
   * Builds the oil sensor report in CSV (format 1), XLSX (format 2) or PDF (format 0). Save type 1
   * writes and records one file per device. Any other save type writes all devices into one shared
   * file, which is only finished and recorded after the loop. Returns true only for a null report.
   * Write failures are printed or logged, and false is still returned.
   */
  public static boolean generateOilSensorReportFile(Context context, Report report, HashMap<Commons.DeviceInfo, List<ReportViewModel.OilSensorRow>> generatedReport,
                                                    String dates, String startDate, String endDate, String Tag, LineChart lineChart) {

      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      if (report == null) {
         return true;
      }
      String sheetName = getSheetName(context, report);


      XSSFWorkbook workbook = null;
      XSSFSheet sheet = null;
      Document document = null;
      BaseFont base_font = getBaseFont(report);
      String appFolder = prefs.getString("pref_app_folder", "");
      File reportFile = null;
      FileOutputStream fout = null;
      OutputStreamWriter outputStreamWriter = null;
      int firstTableRow = -1;


      int rowCount = 0;

      for (Map.Entry<Commons.DeviceInfo, List<ReportViewModel.OilSensorRow>> entry : generatedReport.entrySet()) {

         if(entry == null) continue;
         Commons.DeviceInfo info = entry.getKey();
         List<ReportViewModel.OilSensorRow> oilRows = entry.getValue();

         if (info == null || oilRows == null || report == null) {
            continue;
         }

         // Net consumption is built as first volume plus every refuel (event 2) volume minus last
         // volume. For example, with a first reading of 50, one refuel of 30 and a last reading of
         // 40, the total is 40. Each format branch adds to it separately, and it starts from zero
         // for each device.
         double totalVolume = 0.0D;
         // Only oil reports with oil type 1 produce output. Any other combination writes nothing
         // for the device.
         if ((report.getReportType() == Report.ReportType.OIL) && getOilType(report) == 1) {

          //creation of CSV file
            if (report.getFileFormat() == 1) {
               try {
                  String content = "";

                  // Save type 1 opens a new file for every device. Otherwise the file and writer
                  // are created only for the first device and then appended to for all the others.
                  if (report.getSaveReportType() == 1) {
                     reportFile = createReportFile(report, appFolder, ".csv",
                             info, dates, Tag);
                     fout = new FileOutputStream(reportFile);
                     // The CSV is written in CP1251 rather than the platform default charset.
                     outputStreamWriter = new OutputStreamWriter(fout, "CP1251");
                  } else if (reportFile == null && outputStreamWriter == null) {
                     reportFile = createReportFile(report, appFolder, ".csv",
                             info, dates, Tag);
                     fout = new FileOutputStream(reportFile);
                     outputStreamWriter = new OutputStreamWriter(fout, "CP1251");
                  }
                  // Newlines in the header resource are flattened so the header stays on a single
                  // CSV line.
                  content = context.getString(R.string.report_oil_header,
                          startDate + " - " + endDate,
                          info.GetDeviceName(), info.GetModel(), info.getImei()).replace("\n", " ") + "\n\n";
                  outputStreamWriter.append(content);
                  // String.valueOf turns a missing input number into the text "null".
                  String input_num = String.valueOf(report.getFields().get("oil_input_num"));
                  outputStreamWriter.append(context.getString(R.string.oil_sensor_hint, input_num) + "\n");

                  String[] header = context.getResources().getStringArray(R.array.report_oil_col_header);
                  for (int index = 0; index < header.length; index++) {
                     // Fields are separated by semicolons, with no separator after the last
                     // column.
                     outputStreamWriter.append(header[index] + (index == header.length - 1 ? "" : ";"));
                  }
                  outputStreamWriter.append("\n");

                  // With no rows, both the table body and the footer are left out of the CSV.
                  if (oilRows.size() != 0) {
                     for (int i = 0; i < oilRows.size(); i++) {
                        content = oilRows.get(i).getDate() + ";" + oilRows.get(i).getTime() + ";" + String.format("%.2f", oilRows.get(i).getVol()) + ";";
                        if(i == 0) {
                           totalVolume += oilRows.get(i).getVol();
                        }
                        if (oilRows.get(i).getEvent() == 2) {
                           totalVolume += oilRows.get(i).getEventVol();
                        }
                        if(i == oilRows.size() - 1) {
                           totalVolume -= oilRows.get(i).getVol();
                        }
                        if (oilRows.get(i).getEvent() != 0) {
                           // Event 2 is labelled as a refuel and any other non-zero event as a
                           // drop. Distance is divided by 1000 and printed with two decimals.
                           content += (oilRows.get(i).getEvent() == 2 ? context.getString(R.string.fuel_hint) : context.getString(R.string.drop_hint)) + ";"
                                   + String.format("%.2f", oilRows.get(i).getEventVol()) + ";" + String.format("%.2f", oilRows.get(i).getBeforeVol()) + ";"
                                   + String.format("%.2f", oilRows.get(i).getAfterVol()) + ";" + String.format("%.2f", (double) oilRows.get(i).getDisatance() / (1000)) + ";"
                                   + oilRows.get(i).getAddress() + "\n";
                        } else {
                           // Four empty fields keep the distance in the same column as on event
                           // rows.
                           content += ";;;;" + String.format("%.2f", (double) oilRows.get(i).getDisatance() / (1000)) + ";\n";

                        }
                        outputStreamWriter.append(content);
                     }

                     content = "\n" + context.getString(R.string.oil_sensor_footer,String.format("%.2f", oilRows.get(0).getVol()),
                             String.format("%.2f", oilRows.get(oilRows.size() - 1).getVol()),
                             oilRows.get(0).getMetric(),
                             String.format("%.2f", totalVolume),
                             String.format("%.2f", (double) oilRows.get(oilRows.size() - 1).getDisatance() / (1000)))
                             .replace("\n", " ") + "\n";
                     outputStreamWriter.append(content);
                  }

                  // In per-device mode the writer is closed and the file is recorded right away.
                  // Setting it to null keeps the shared-mode close after the loop from touching it
                  // again.
                  if (report.getSaveReportType() == 1) {
                     outputStreamWriter.close();
                     saveReportToDb(report, reportFile, info, startDate, endDate, Tag);
                     outputStreamWriter = null;
                  }

               } catch (IOException e) {
                  e.printStackTrace();
               }

            }

            if (report.getFileFormat() == 2) {
               if (report.getSaveReportType() == 1) {
                  reportFile = createReportFile(report, appFolder, ".xlsx",
                          info, dates, Tag);
                  workbook = new XSSFWorkbook();
                  // Per-device workbooks name the sheet after the report type. The shared workbook
                  // uses sheetName.
                  sheet = workbook.createSheet(report.getReportTypeToString(context));
                  sheet.setDefaultColumnWidth(30);
               } else if (reportFile == null && workbook == null) {
                  reportFile = createReportFile(report, appFolder, ".xlsx",
                                                     info, dates, Tag);
                  workbook = new XSSFWorkbook();
                  sheet = workbook.createSheet(sheetName);
                  sheet.setDefaultColumnWidth(30);
               }
               // If no workbook exists for this device, its XLSX block is skipped.
               if(workbook == null || sheet == null) continue;

               XSSFFont table_title_font = workbook.createFont();
               table_title_font.setFontName("Calibri");
               table_title_font.setFontHeightInPoints((short) 16);
               table_title_font.setColor(IndexedColors.BLACK.getIndex());

               XSSFFont table_header_font = workbook.createFont();
               table_header_font.setFontName("Calibri");
               table_header_font.setFontHeightInPoints((short) 12);
               table_header_font.setColor(IndexedColors.BLUE.getIndex());

               XSSFFont table_cell_font = workbook.createFont();
               table_cell_font.setFontName("Calibri");
               table_cell_font.setFontHeightInPoints((short) 12);
               table_cell_font.setColor(IndexedColors.BLACK.getIndex());

               DataFormat oildataDataFormat = workbook.createDataFormat();
               CellStyle oilCellDataStyle = workbook.createCellStyle();
               oilCellDataStyle.setDataFormat(oildataDataFormat.getFormat("0.00"));
               oilCellDataStyle.setFont(table_cell_font);

               CellStyle table_header_style = workbook.createCellStyle();
               table_header_style.setFont(table_header_font);
               table_header_style.setAlignment(HorizontalAlignment.CENTER);

               CellStyle table_title_style = workbook.createCellStyle();
               table_title_style.setFont(table_title_font);
               table_title_style.setAlignment(HorizontalAlignment.CENTER);

               String content = "";
               String[] data = (context.getString(R.string.report_oil_header,
                       startDate + " - " + endDate,
                       info.GetDeviceName(), info.GetModel(), info.getImei()).split("\n"));

               // Layout of one device block: title lines start at rowCount, the hint goes one
               // blank row below them, the header goes at offset+3 and data starts at offset+4.
               // For example, with rowCount 0 and three title lines the offset becomes 3, so the
               // hint is on row 4, the header on row 6 and data from row 7.
               int table_row_offset = rowCount;
               for (String s : data) {
                  XSSFRow row = sheet.createRow(table_row_offset++);
                  // Title lines go into column 4 so they sit roughly over the middle of the table.
                  setXlsCellMessage(row, table_title_font, 4, s, HorizontalAlignment.CENTER);
                  row.getCell(4).setCellStyle(table_title_style);
               }

               String input_num = String.valueOf(report.getFields().get("oil_input_num"));
               content = context.getString(R.string.oil_sensor_hint,input_num);

               XSSFRow row = sheet.createRow(table_row_offset + 1);
               setXlsCellMessage(row, table_title_font, 0, content, HorizontalAlignment.CENTER);

               String[] header = context.getResources().getStringArray(R.array.report_oil_sensor_col_header);
               row = sheet.createRow(table_row_offset + 3);
               for (int i = 0; i < header.length; i++) {
                  setXlsCellMessage(row, table_header_font, i, header[i], HorizontalAlignment.CENTER);
                  row.getCell(i).setCellStyle(table_header_style);
               }


               if (oilRows.size() != 0) {
                  // This is assigned only once, from the first device block that has rows. Later
                  // blocks keep that first value, and the chart ranges below are built from it.
                  firstTableRow = firstTableRow == -1 ? table_row_offset + 4 : firstTableRow;
                  for (int i = 0; i < oilRows.size(); i++) {
                     row = sheet.createRow(table_row_offset + 4 + i);
                     if (i == 0) {
                        totalVolume += oilRows.get(0).getVol();
                     }
                     if (oilRows.get(i).getEvent() == 2) {
                        totalVolume += oilRows.get(i).getEventVol();
                     }
                     if (i == oilRows.size() - 1) {
                        totalVolume -= oilRows.get(i).getVol();
                     }

                     setXlsCellMessage(row, table_cell_font, 0, oilRows.get(i).getDate(), HorizontalAlignment.LEFT);
                     setXlsCellMessage(row, table_cell_font, 1, oilRows.get(i).getTime(), HorizontalAlignment.LEFT);
                     setXlsCellMessage(row, table_cell_font, 2, oilRows.get(i).getVol(), HorizontalAlignment.LEFT);
                     // The value must already be written into the cell before this call, because
                     // setCellNumericFormat reads the existing cell.
                     setCellNumericFormat(row, 2, oilCellDataStyle);

                     if (oilRows.get(i).getEvent() != 0) {
                        setXlsCellMessage(row, table_cell_font, 3, (oilRows.get(i).getEvent() == 2 ?
                                context.getString(R.string.fuel_hint) : context.getString(R.string.drop_hint)), HorizontalAlignment.LEFT);
                        setXlsCellMessage(row, table_cell_font, 4, oilRows.get(i).getEventVol(), HorizontalAlignment.LEFT);
                        setXlsCellMessage(row, table_cell_font, 5, oilRows.get(i).getBeforeVol(), HorizontalAlignment.LEFT);
                        setXlsCellMessage(row, table_cell_font, 6, oilRows.get(i).getAfterVol(), HorizontalAlignment.LEFT);
                        setXlsCellMessage(row, table_cell_font, 7, (double) oilRows.get(i).getDisatance() / 1000, HorizontalAlignment.LEFT);
                        setCellNumericFormat(row, 7, oilCellDataStyle);
                        setXlsCellMessage(row, table_cell_font, 8, oilRows.get(i).getAddress(), HorizontalAlignment.LEFT);
                     } else {
                        // Empty cells keep columns 4 to 8 present on rows without an event.
                        setXlsCellMessage(row, table_cell_font, 4, "", HorizontalAlignment.LEFT);
                        setXlsCellMessage(row, table_cell_font, 5, "", HorizontalAlignment.LEFT);
                        setXlsCellMessage(row, table_cell_font, 6, "", HorizontalAlignment.LEFT);
                        setXlsCellMessage(row, table_cell_font, 7, (double) oilRows.get(i).getDisatance() / 1000, HorizontalAlignment.LEFT);
                        setCellNumericFormat(row, 7, oilCellDataStyle);
                        setXlsCellMessage(row, table_cell_font, 8, "", HorizontalAlignment.LEFT);
                     }
                  }

               }


               if(sheet != null) {

                  // rowCount moves past the data rows plus one blank row, and the footer starts
                  // there.
                  rowCount = table_row_offset + 4 + oilRows.size() + 1;
                  data = context.getString(R.string.oil_sensor_footer,
                          String.format("%.2f", oilRows.get(0).getVol()),
                          String.format("%.2f", oilRows.get(oilRows.size() - 1).getVol()),
                          oilRows.get(0).getMetric(),
                          String.format("%.2f", totalVolume),
                          String.format("%.2f", (double) oilRows.get(oilRows.size() - 1).getDisatance() / (1000))).split("\n");

                  for (String s : data) {
                     row = sheet.createRow(rowCount++);

                     Cell cell = row.createCell(0);
                     CellStyle tagCellStyle = cell.getCellStyle();
                     tagCellStyle.setAlignment(HorizontalAlignment.CENTER);
                     tagCellStyle.setFont(table_cell_font);
                     cell.setCellStyle(tagCellStyle);
                     cell.setCellValue(s);
                  }
                  XSSFDrawing drawing = sheet.createDrawingPatriarch();
                  // The chart spans columns 0 to 8, starting two rows below the footer and
                  // covering 20 rows. rowCount jumps 34 past the footer so the next device block
                  // starts below the chart. For example, a footer ending at row 30 puts the chart
                  // on rows 32 to 52 and the next block at row 64.
                  XSSFClientAnchor anchor1 = drawing.createAnchor(0, 0, 0, 0, (short) 0, rowCount + 2, (short) 8, rowCount + 22);
                  rowCount += 34;

                  XSSFChart chart = drawing.createChart(anchor1);
                  XSSFChartLegend legend = chart.getOrCreateLegend();
                  legend.setPosition(LegendPosition.TOP_RIGHT);
                  LineChartData lineChartData = chart.getChartDataFactory().createLineChartData();
                  XSSFCategoryAxis categoryAxis = chart.getChartAxisFactory().createCategoryAxis(AxisPosition.BOTTOM);
                  ValueAxis valueAxis = chart.getChartAxisFactory().createValueAxis(AxisPosition.LEFT);
                  valueAxis.setCrosses(AxisCrosses.AUTO_ZERO);
                  // Both series read rows firstTableRow through firstTableRow+size-1. The
                  // categories come from column 0 (date) and the values from column 2 (volume).
                  ChartDataSource<Number> data0 = DataSources.fromNumericCellRange(sheet, new CellRangeAddress(firstTableRow, firstTableRow + oilRows.size() - 1, 0, 0));
                  ChartDataSource<Number> data1 = DataSources.fromNumericCellRange(sheet, new CellRangeAddress(firstTableRow, firstTableRow + oilRows.size() - 1, 2, 2));
                  lineChartData.addSeries( data0, data1);
                  chart.plot(lineChartData, categoryAxis, valueAxis);

                  if (report.getSaveReportType() == 1) {
                     saveXlsReport(reportFile, workbook);
                     saveReportToDb(report, reportFile, info, startDate, endDate, Tag);
                  }
               }
            }

            if (report.getFileFormat() == 0) {
               if (report.getSaveReportType() == 1) {
                  reportFile = createReportFile(report, appFolder, ".pdf",
                                                     info, dates, Tag);
              }else if(reportFile == null) {
                 reportFile = createReportFile(report, appFolder, ".pdf",
                                                    info, dates, Tag);
              }
               // A device whose file could not be created is skipped entirely for PDF output.
               if (reportFile == null || !reportFile.exists()) {
                  continue;
               }

               try {
                  if (report.getSaveReportType() == 1) {
                     // The PDF uses landscape A3 so the nine-column table fits across the page.
                     Rectangle pageSize = PageSize.A3;
                     pageSize = pageSize.rotate();
                     document = new Document(pageSize);
                     PdfWriter.getInstance(document, new FileOutputStream(reportFile.getAbsoluteFile()));
                     document.open();
                  } else if (document == null) {
                     Rectangle pageSize = PageSize.A3;
                     pageSize = pageSize.rotate();
                     document = new Document(pageSize);
                     PdfWriter.getInstance(document, new FileOutputStream(reportFile.getAbsoluteFile()));
                     document.open();
                  }

                  Font report_title_font = new Font(base_font, 20.0f, Font.BOLD);
                  report_title_font.setColor(BaseColor.BLACK);

                  Font report_header_font = new Font(base_font, 12.0f, Font.NORMAL);
                  report_header_font.setColor(BaseColor.BLUE);

                  Font report_text_font = new Font(base_font, 12.0f, Font.NORMAL);
                  report_text_font.setColor(BaseColor.BLACK);

                  Font report_tag_text_font = new Font(base_font, 16.0f, Font.NORMAL);
                  report_text_font.setColor(BaseColor.BLACK);

                  Font report_client_text_font = new Font(base_font, 12.0f, Font.BOLD);
                  report_text_font.setColor(BaseColor.BLACK);

                  String content = context.getString(R.string.report_oil_header, startDate + " - " + endDate,
                          info.GetDeviceName(), info.GetModel(), info.getImei());
                  Paragraph textElement = new Paragraph(content, report_title_font);
                  textElement.setAlignment(Paragraph.ALIGN_CENTER);
                  document.add(textElement);

                  String input_num = String.valueOf(report.getFields().get("oil_input_num"));
                  content = context.getString(R.string.oil_sensor_hint, input_num) + "\n\n";
                  textElement = new Paragraph(content, report_text_font);
                  textElement.setAlignment(Paragraph.ALIGN_LEFT);
                  document.add(textElement);

                  String[] header = context.getResources().getStringArray(R.array.report_oil_sensor_col_header);

                  // The column count comes from the header array. Every data row adds 3 cells plus
                  // 6 more in both event branches, so the header must have exactly 9 entries or
                  // the rows wrap into the wrong columns.
                  PdfPTable table = new PdfPTable(header.length);
                  table.setWidthPercentage(100);

                  for (String s : header) {
                     setCellMessage(report_header_font, table, s);
                  }

                  if (oilRows.size() != 0) {
                     for (int i = 0; i < oilRows.size(); i++) {
                        if (i == 0) {
                           totalVolume += oilRows.get(0).getVol();
                        }
                        if (oilRows.get(i).getEvent() == 2) {
                           totalVolume += oilRows.get(i).getEventVol();
                        }
                        if (i == oilRows.size() - 1) {
                           totalVolume -= oilRows.get(i).getVol();
                        }
                        setCellMessage(report_text_font, table, oilRows.get(i).getDate());
                        setCellMessage(report_text_font, table, oilRows.get(i).getTime());
                        setCellMessage(report_text_font, table, String.format("%.2f", oilRows.get(i).getVol()));

                        if (oilRows.get(i).getEvent() != 0) {
                           setCellMessage(report_text_font, table, oilRows.get(i).getEvent() == 2 ?
                                   context.getString(R.string.fuel_hint) : context.getString(R.string.drop_hint));
                           setCellMessage(report_text_font, table, String.format("%.2f", oilRows.get(i).getEventVol()));
                           setCellMessage(report_text_font, table, String.format("%.2f", oilRows.get(i).getBeforeVol()));
                           setCellMessage(report_text_font, table, String.format("%.2f", oilRows.get(i).getAfterVol()));
                           setCellMessage(report_text_font, table, String.format("%.2f", (double) oilRows.get(i).getDisatance() / 1000 ));
                           setCellMessage(report_text_font, table, oilRows.get(i).getAddress());
                        } else {
                           setCellMessage(report_text_font, table, "");
                           setCellMessage(report_text_font, table, "");
                           setCellMessage(report_text_font, table, "");
                           setCellMessage(report_text_font, table, "");
                           setCellMessage(report_text_font, table, String.format("%.2f", (double) oilRows.get(i).getDisatance() / 1000));
                           setCellMessage(report_text_font, table, "");
                        }
                     }

                  }

                  // The footer is built first but added to the document only after the table.
                  content = context.getString(R.string.oil_sensor_footer, String.format("%.2f", oilRows.get(0).getVol()),
                          String.format("%.2f", oilRows.get(oilRows.size() - 1).getVol()),
                          oilRows.get(0).getMetric(),
                          String.format("%.2f", totalVolume),
                          String.format("%.2f", (double) oilRows.get(oilRows.size() - 1).getDisatance() / (1000)));
                  document.add(table);
                  Paragraph paragraphText = new Paragraph(content, report_tag_text_font);
                  document.add(paragraphText);

                  // The chart is rendered to a JPEG in the app folder and then embedded. The same
                  // file name is reused and overwritten for every device.
                  ChartDrawable chartDrawable = new ChartDrawable(context, oilRows);
                  Bitmap bitmap = chartDrawable.getBitmap();
                  String path = "";

                  String chartFolder = PreferenceManager.getDefaultSharedPreferences(context).getString("pref_app_folder", "");
                  File root = new File(chartFolder, "test.jpg");

                  try {
                     FileOutputStream fileOutputStream = new FileOutputStream(root);
                     if (bitmap != null) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                        fileOutputStream.close();
                     }
                     path = root.getAbsolutePath();
                  } catch (FileNotFoundException e) {
                     e.printStackTrace();
                  } catch (IOException e) {
                     e.printStackTrace();
                  }

                  // The path stays empty only when the JPEG file could not be opened. In that case
                  // the PDF is written without the chart.
                  if (!path.isEmpty()) {
                     Image instance = null;
                     try {
                        instance = Image.getInstance(path);
                        instance.setAlignment(Image.ALIGN_CENTER);
                        document.add(instance);
                     } catch (BadElementException e) {
                        e.printStackTrace();
                     } catch (IOException e) {
                        e.printStackTrace();
                     }
                  }

                  // In per-device mode each PDF is closed and recorded here. Clearing the
                  // reference keeps the shared-mode close from running on it.
                  if (report.getSaveReportType() == 1) {
                     document.close();
                     saveReportToDb(report, reportFile, info, startDate, endDate, Tag);
                     document = null;
                  }

               } catch (DocumentException | IOException | NullPointerException e) {

                  e.printStackTrace();
                  Logger.e(Tag, "Error of create pdf document with exception " + e.getMessage(),true);
               }
            }
         }
      }

      // Shared mode: the single PDF, workbook or CSV that every device was written into is
      // finished here. One file entry is then recorded for the whole report.
      if (report.getSaveReportType() != 1) {
         if (report.getFileFormat() == 0 && document != null && document.isOpen()) {
            document.close();
         }

         if (report.getFileFormat() == 2 && workbook != null && reportFile != null) {
            saveXlsReport(reportFile, workbook);
         }

         if (report.getFileFormat() == 1 && outputStreamWriter != null) {
            try {
               outputStreamWriter.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }

         if (reportFile != null) {
            ReportFile report_file = new ReportFile();
            report_file.setBeginDate(startDate);
            report_file.setEndDate(endDate);
            // When the report has no name, the generated file name is used instead.
            if (!report.getReportName().isEmpty()) {
               report_file.setReportName(report.getReportName());
            } else {
               report_file.setReportName(reportFile.getName());
            }
            report_file.setFilePath(reportFile.getAbsolutePath());
            // The shared file is tied to all trackers assigned to the report, not only the devices
            // that produced rows.
            report_file.setAssignedTrackers(getAssignedTrackersImei(context, report.getAssignedTrackers()));
            report_file.setReportId(report.getId());

            ReportViewModel.saveReportFile(report_file, Tag);
         }


      }

      return false;
   }

   /**
    * Applies the style and marks the cell as numeric. The cell at index must already exist in the
    * row.
    */
   public static void setCellNumericFormat(XSSFRow excel_row, int index, CellStyle cellStyle) {
      XSSFCell cell = excel_row.getCell(index);
      cell.setCellStyle(cellStyle);
      cell.setCellType(CellType.NUMERIC);
   }

}
