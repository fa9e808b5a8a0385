package com.app.rtt.reports;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.DeviceModel;
import com.app.rtt.viewer.R;
import com.google.gson.Gson;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.pdf.BaseFont;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;

public class ReportMethods {
    public static ReportViewModel.ReportResult createParamReport(final Context mContext, final Report report, final List<ReportViewModel.TrackData> trackPointList, HashMap<Commons.DeviceInfo, List<ReportViewModel.ParamRow>> resultCache, final String Tag, boolean cancelReport) {
        Logger.v(Tag, "Generate param report.", true);
        final List<ReportViewModel.TrackData> errorTrackers = new ArrayList<>();
        List<String> listNames = new ArrayList<>();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean paramReprtStart;
        String monitoringPlatform = WebApi.getMonitoringPlatform(mContext, "");
        // Decides the flag passed to every getMapLink call. It is true for a non-empty platform
        // that is not the main domain, or for a login containing "*".
        if ((!monitoringPlatform.equals("") && !WebApi.equalMainDomain(monitoringPlatform)) || preferences.getString("pref_lgt_login", "").contains("*"))
            paramReprtStart = true;
        else
            paramReprtStart = false;
        // Only parameter reports produce rows. Any other type returns a failure carrying the whole
        // input list.
        if (report.getReportType() == Report.ReportType.PARAMS) {
            String paramType = String.valueOf(report.getFields().get("param_report_type"));
            int currentType;

            // 1 selects the parameter group branch below, and any other number the single
            // parameter branch. The loop later tests for 0 exactly.
            if (paramType != null && !paramType.isEmpty())
                currentType = Integer.parseInt(paramType);
            else currentType = 0;

            // Window length for grouped rows, in the same unit as differences of
            // Commons.dateTimeToLong. It is replaced only when a group type is given.
            long interval = 300000L;
            boolean avgCheck = false;
            String stringParam = "";
            int minParam = 0, maxParam = 0, deviationParam = 0;
            // The calculation method. 0 reports values below min, 1 values above max, 2 values
            // within [min, max], and 3 jumps against the previous point. -1 means nothing was
            // configured, and the single-parameter loop then adds no rows. The method is copied
            // into every row via setCalcMethod.
            int schet = -1;

            if (currentType == 1) {//Группа параметров

                String paramGroupType = String.valueOf(report.getFields().get("param_report_group_type"));

                if (paramGroupType != null && !paramGroupType.isEmpty()) {
                    interval = ReportViewModel.getInterval(Integer.parseInt(paramGroupType));
                }

                String nameList = String.valueOf(report.getFields().get("param_report_name_list"));
                if (nameList != null && !nameList.isEmpty()) {
                    // Gson yields an untyped list here. Its elements are added as-is and later
                    // used as strings.
                    ArrayList arrayList = new Gson().fromJson(nameList, ArrayList.class);
                    if (arrayList != null) {
                        listNames.addAll(arrayList);
                    }

                }

                // The stored value is cast straight to boolean, so it must be a Boolean whenever
                // present.
                if (report.getFields().get("param_report_avg_check") != null) {
                    avgCheck = (boolean) report.getFields().get("param_report_avg_check");
                }
            } else {//Обычный параметр
                String paramName = String.valueOf(report.getFields().get("param_field_name"));
                if (paramName != null && !paramName.isEmpty()) {
                    stringParam = paramName;
                }

                boolean cbRange = false;
                if (report.getFields().get("param_include_range") != null) {
                    cbRange = (boolean) report.getFields().get("param_include_range");
                    if (cbRange) {
                        // The range checkbox takes precedence. Otherwise the first filled field
                        // among min, max and deviation decides the method, because each later
                        // field sets schet only while it is still -1.
                        schet = 2;
                    }
                }

                String minParameter = String.valueOf(report.getFields().get("param_min_value"));
                if (minParameter != null && !minParameter.isEmpty()) {
                    minParam = Integer.parseInt(minParameter);
                    if (!cbRange) {
                        if (schet == -1)
                            schet = 0;
                    }
                }
                String maxParameter = String.valueOf(report.getFields().get("param_max_value"));
                if (maxParameter != null && !maxParameter.isEmpty()) {
                    maxParam = Integer.parseInt(maxParameter);
                    if (!cbRange) {
                        if (schet == -1)
                            schet = 1;
                    }
                }

                String deviationParameter = String.valueOf(report.getFields().get("param_deviation"));
                if (deviationParameter != null && !deviationParameter.isEmpty()) {
                    deviationParam = Integer.parseInt(deviationParameter);
                    if (!cbRange) {
                        if (schet == -1) {
                            schet = 3;
                            // Deviation mode resets the group-mode settings to their defaults.
                            // Only the group branch reads them.
                            avgCheck = false;
                            interval = 300000L;
                        }
                    }
                }
            }
            // Declared outside the tracker loop, so the last point of one tracker is still the
            // previous point when the next tracker's first point is handled. It serves both the
            // deviation check and the group day-change test.
            DeviceModel previousData = null;
            for (ReportViewModel.TrackData trackData : trackPointList) {
                // cancelReport is a value parameter, fixed for the whole call. When true, no
                // tracker is processed and resultCache is left untouched.
                if (cancelReport) {
                    break;
                }
                if (trackData != null) {
                    List<DeviceModel> currentTrackerPoints = trackData.getTrackPoints();
                    Commons.DeviceInfo infoDevice1 = trackData.getTracker();

                    List<ReportViewModel.ParamRow> listCache = new ArrayList<>();
                    // Trackers with a null or empty point list get no entry in resultCache.
                    if (currentTrackerPoints != null) {
                        if (currentTrackerPoints.size() != 0) {
                            if (currentType == 0) {//Обычный параметр
                                for (DeviceModel data : currentTrackerPoints) {
                                    if (cancelReport) {
                                        break;
                                    }
                                    // A point at exactly (0, 0) counts as having no coordinates.
                                    // It is skipped entirely and does not become previousData.
                                    if (data.getLatitude() != 0 || data.getLongitude() != 0) {
                                        if (schet == 0) {
                                            double valueParam = 0;
                                            try {
                                                // A missing field unboxes null and throws
                                                // NullPointerException. The value then stays 0 and
                                                // is still compared against the limit.
                                                valueParam = (double) data.getDiffFields().get(stringParam);
                                            } catch (NumberFormatException e) {
                                                Logger.e(Tag, "Error of converting param value.", true);
                                            } catch (NullPointerException e) {
                                                Logger.e(Tag, "Error of converting param value. Null pointer", true);
                                            }

                                            // Strictly below min. A value equal to min is not
                                            // reported.
                                            if (valueParam < minParam) {
                                                ReportViewModel.ParamRow paramRow = new ReportViewModel.ParamRow();
                                                paramRow.setReportType(currentType);
                                                paramRow.setCalcMethod(schet);
                                                paramRow.setUslovie("Min < " + String.format("%.2f", (double) minParam));
                                                paramRow.setParamName(stringParam);
                                                paramRow.setParamValue(valueParam);
                                                paramRow.setDate(data.getDate());
                                                paramRow.setTime(data.getTime());
                                                paramRow.setLatitude(data.getLatitude());
                                                paramRow.setLongitude(data.getLongitude());
                                                paramRow.setAddress(ReportViewModel.getAddress(mContext, data.getLatitude(), data.getLongitude()));
                                                paramRow.setLink(ReportViewModel.getMapLink(mContext, data.getLatitude(), data.getLongitude(), paramReprtStart));
                                                listCache.add(paramRow);
                                            }
                                        }
                                        if (schet == 1) {
                                            double valueParam = 0;
                                            try {
                                                valueParam = (double) data.getDiffFields().get(stringParam);
                                            } catch (NumberFormatException e) {
                                                Logger.e(Tag, "Error of converting param value.", true);
                                            } catch (NullPointerException e) {
                                                Logger.e(Tag, "Error of converting param value. Null pointer", true);
                                            }

                                            // Strictly above max. A value equal to max is not
                                            // reported.
                                            if (valueParam > maxParam) {
                                                ReportViewModel.ParamRow paramRow = new ReportViewModel.ParamRow();
                                                paramRow.setReportType(currentType);
                                                paramRow.setCalcMethod(schet);
                                                paramRow.setUslovie("Max > " + String.format("%.2f", (double) maxParam));
                                                paramRow.setParamName(stringParam);
                                                paramRow.setParamValue(valueParam);
                                                paramRow.setDate(data.getDate());
                                                paramRow.setTime(data.getTime());
                                                paramRow.setLatitude(data.getLatitude());
                                                paramRow.setLongitude(data.getLongitude());
                                                paramRow.setAddress(ReportViewModel.getAddress(mContext, data.getLatitude(), data.getLongitude()));
                                                paramRow.setLink(ReportViewModel.getMapLink(mContext, data.getLatitude(), data.getLongitude(), paramReprtStart));
                                                listCache.add(paramRow);
                                            }
                                        }
                                        if (schet == 2) {
                                            double valueParam = 0;
                                            try {
                                                valueParam = (double) data.getDiffFields().get(stringParam);
                                            } catch (NumberFormatException e) {
                                                Logger.e(Tag, "Error of converting param value.", true);
                                            } catch (NullPointerException e) {
                                                Logger.e(Tag, "Error of converting param value. Null pointer", true);
                                            }
                                            // Both ends are inclusive here, although the label is
                                            // written with "<".
                                            if (valueParam >= minParam && valueParam <= maxParam) {
                                                ReportViewModel.ParamRow paramRow = new ReportViewModel.ParamRow();
                                                paramRow.setReportType(currentType);
                                                paramRow.setCalcMethod(schet);
                                                paramRow.setUslovie(String.format("%.2f", (double) minParam) + " < V < " + String.format("%.2f", (double) maxParam));
                                                paramRow.setParamName(stringParam);
                                                paramRow.setParamValue(valueParam);
                                                paramRow.setDate(data.getDate());
                                                paramRow.setTime(data.getTime());
                                                paramRow.setLatitude(data.getLatitude());
                                                paramRow.setLongitude(data.getLongitude());
                                                paramRow.setAddress(ReportViewModel.getAddress(mContext, data.getLatitude(), data.getLongitude()));
                                                paramRow.setLink(ReportViewModel.getMapLink(mContext, data.getLatitude(), data.getLongitude(), paramReprtStart));
                                                listCache.add(paramRow);
                                            }
                                        }
                                        if (schet == 3) {
                                            double valueParam = 0;
                                            double previousValueParam = 0;
                                            try {
                                                valueParam = (double) data.getDiffFields().get(stringParam);
                                                if (previousData != null) {
                                                    previousValueParam = (double) previousData.getDiffFields().get(stringParam);
                                                }
                                            } catch (NumberFormatException e) {
                                                Logger.e(Tag, "Error of converting param value.", true);
                                            }

                                            // The change is relative to the previous point.
                                            // Example: going from 50 to 60 gives ((60 - 50) / 50)
                                            // * 100 = 20, which is reported when deviationParam is
                                            // 15. Before any previous point exists, the divisor is
                                            // 0 and the row is suppressed by the previousData
                                            // check below.
                                            final double percent = ((valueParam - previousValueParam) / previousValueParam) * 100D;

                                            // The first point with coordinates never produces a
                                            // row, since it has nothing to compare against.
                                            if (previousData != null && Math.abs(percent) > deviationParam) {
                                                ReportViewModel.ParamRow paramRow = new ReportViewModel.ParamRow();
                                                paramRow.setReportType(currentType);
                                                paramRow.setCalcMethod(schet);
                                                paramRow.setUslovie("+/-" + String.format("%.2f", (double) deviationParam) + "%");
                                                paramRow.setParamName(stringParam);
                                                paramRow.setParamValue(valueParam);
                                                paramRow.setDate(data.getDate());
                                                paramRow.setTime(data.getTime());
                                                paramRow.setLatitude(data.getLatitude());
                                                paramRow.setLongitude(data.getLongitude());
                                                paramRow.setAddress(ReportViewModel.getAddress(mContext, data.getLatitude(), data.getLongitude()));
                                                paramRow.setLink(ReportViewModel.getMapLink(mContext, data.getLatitude(), data.getLongitude(), paramReprtStart));
                                                listCache.add(paramRow);
                                            }
                                        }

                                        previousData = data;
                                    } else {
                                        Logger.d(Tag, "Null coords. Point skipped", false);
                                    }
                                }
                            } else {//Группа параметров
                                // sumArray is indexed in listNames order. temp walks the names in
                                // that same order for each point.
                                int namesCount = listNames.size();
                                double[] sumArray = new double[namesCount];
                                if (listNames.size() != 0) {
                                    long previousValidFromField = 0;
                                    int iterator = 0, counter = 0, i = 0;

                                    while (i < currentTrackerPoints.size()) {
                                        DeviceModel track = currentTrackerPoints.get(i);
                                        if (track.getLatitude() != 0 || track.getLongitude() != 0) {
                                            int temp = 0;
                                            // Each emitting point adds one row per name, so a
                                            // group report holds namesCount rows per window.
                                            for (String s : listNames) {
                                                HashMap<String, Object> map = track.getDiffFields();
                                                if (map.containsKey(s.trim())) {//если содержится поле которое мы ищем
                                                    double valuePrams = 0;
                                                    try {
                                                        valuePrams = (double) track.getDiffFields().get(s);
                                                        if (avgCheck) {
                                                            sumArray[temp] += valuePrams;
                                                        }
                                                    } catch (NumberFormatException e) {
                                                        Logger.e(Tag, "Error of converting param value.", true);
                                                    }

                                                    // A row per name is emitted when a window starts
                                                    // (previousValidFromField is 0), when the interval
                                                    // since the window start has been reached, when the
                                                    // date differs from the previous point, or when
                                                    // iterator hits size - 1. Any other point only feeds
                                                    // the running sums.
                                                    if (previousValidFromField == 0 || (Commons.dateTimeToLong(track.getDate(), track.getTime()) - previousValidFromField) >= interval ||
                                                            (previousData != null && !previousData.getDate().equals(track.getDate())) || iterator == currentTrackerPoints.size() - 1) {
                                                        // On a date change, the row carries the previous
                                                        // point's date, time and position, so it closes the
                                                        // old day rather than opening the new one.
                                                        if (previousData != null && !previousData.getDate().equals(track.getDate())) {
                                                            ReportViewModel.ParamRow paramRow = new ReportViewModel.ParamRow();
                                                            paramRow.setReportType(currentType);
                                                            paramRow.setCalcMethod(schet);
                                                            paramRow.setParamName(s);
                                                            // With averaging, the value is the sum gathered for
                                                            // this name since the last reset divided by counter.
                                                            // If counter is 0, no value is set on the row. At a
                                                            // window start, or without averaging, the raw value
                                                            // of this point is used.
                                                            if (avgCheck && previousValidFromField != 0) {
                                                                if (counter != 0)
                                                                    paramRow.setParamValue(sumArray[temp] / counter);
                                                            } else {
                                                                paramRow.setParamValue(valuePrams);
                                                            }
                                                            paramRow.setDate(previousData.getDate());
                                                            paramRow.setTime(previousData.getTime());
                                                            paramRow.setLatitude(previousData.getLatitude());
                                                            paramRow.setLongitude(previousData.getLongitude());
                                                            paramRow.setAddress(ReportViewModel.getAddress(mContext, previousData.getLatitude(), previousData.getLongitude()));
                                                            paramRow.setLink(ReportViewModel.getMapLink(mContext, previousData.getLatitude(), previousData.getLongitude(), paramReprtStart));
                                                            listCache.add(paramRow);
                                                        } else {
                                                            ReportViewModel.ParamRow paramRow = new ReportViewModel.ParamRow();
                                                            paramRow.setReportType(currentType);
                                                            paramRow.setCalcMethod(schet);
                                                            paramRow.setParamName(s);
                                                            if (avgCheck && previousValidFromField != 0) {
                                                                if (counter != 0)
                                                                    paramRow.setParamValue(sumArray[temp] / counter);
                                                            } else {
                                                                paramRow.setParamValue(valuePrams);
                                                            }
                                                            paramRow.setDate(track.getDate());
                                                            paramRow.setTime(track.getTime());
                                                            paramRow.setLatitude(track.getLatitude());
                                                            paramRow.setLongitude(track.getLongitude());
                                                            paramRow.setAddress(ReportViewModel.getAddress(mContext, track.getLatitude(), track.getLongitude()));
                                                            paramRow.setLink(ReportViewModel.getMapLink(mContext, track.getLatitude(), track.getLongitude(), paramReprtStart));
                                                            listCache.add(paramRow);
                                                        }
                                                    }
                                                } else {
                                                    if (previousValidFromField == 0 || (Commons.dateTimeToLong(track.getDate(), track.getTime()) - previousValidFromField) >= interval ||
                                                            (previousData != null && !previousData.getDate().equals(track.getDate())) || iterator == currentTrackerPoints.size() - 1) {
                                                        if (previousData != null && !previousData.getDate().equals(track.getDate())) {
                                                            ReportViewModel.ParamRow paramRow = new ReportViewModel.ParamRow();
                                                            paramRow.setReportType(currentType);
                                                            paramRow.setCalcMethod(schet);
                                                            paramRow.setParamName(s);
                                                            paramRow.setDate(previousData.getDate());
                                                            paramRow.setTime(previousData.getTime());
                                                            // Marks the name as absent at this point. Such rows
                                                            // carry no value, position, address or link.
                                                            paramRow.setPresent(false);
                                                            listCache.add(paramRow);
                                                        } else {
                                                            ReportViewModel.ParamRow paramRow = new ReportViewModel.ParamRow();
                                                            paramRow.setReportType(currentType);
                                                            paramRow.setCalcMethod(schet);
                                                            paramRow.setParamName(s);
                                                            paramRow.setDate(track.getDate());
                                                            paramRow.setTime(track.getTime());
                                                            paramRow.setPresent(false);
                                                            listCache.add(paramRow);
                                                        }
                                                    }
                                                }
                                                temp++;
                                            }
                                            // This is the exact negation of the emission test
                                            // above. A point either extends the current window and
                                            // bumps counter, or closes the window and resets sums
                                            // and counter. Keep the two conditions in step.
                                            if (previousValidFromField != 0 && (Commons.dateTimeToLong(track.getDate(), track.getTime()) - previousValidFromField) < interval &&
                                                    (previousData == null || previousData.getDate().equals(track.getDate())) && iterator != currentTrackerPoints.size() - 1) {
                                                counter++;
                                            } else {
                                                // A date change closes the old day and reopens this
                                                // same point. Because previousData is set to this
                                                // point further down, the second visit sees no date
                                                // change and, with previousValidFromField at 0,
                                                // emits the opening row of the new day. iterator
                                                // advances on both visits.
                                                if (previousData != null && !previousData.getDate().equals(track.getDate())) {
                                                    // Date changed: process the same point again as the start of a new day
                                                    i--;
                                                    for (int y = 0; y < namesCount; y++) {
                                                        sumArray[y] = 0;
                                                    }
                                                    previousValidFromField = 0;
                                                } else {
                                                    previousValidFromField = Commons.dateTimeToLong(track.getDate(), track.getTime());
                                                    for (int y = 0; y < namesCount; y++) {
                                                        sumArray[y] = 0;
                                                    }
                                                }
                                                // counter restarts in both branches, so every window
                                                // counts only its own points.
                                                counter = 0;
                                            }
                                            iterator++;
                                            previousData = track;
                                        } else {
                                            Logger.d(Tag, "Null coords. Point skipped", false);
                                        }
                                        i++;
                                    }
                                }
                            }
                            // put replaces any earlier rows stored for the same tracker key.
                            if (infoDevice1 != null) {
                                resultCache.put(infoDevice1, listCache);
                            }
                        }
                    }
                }
            }
            Logger.v(Tag, "Generate report finished", true);
            // A non-empty error list yields a failure with code 1 for those trackers. Otherwise
            // the result is success with code -1 and the full input list.
            if (errorTrackers.size() != 0) {
                return new ReportViewModel.ParamReportFailure(1, report, errorTrackers);
            } else {
                return new ReportViewModel.ParamReportSuccess(-1, report, trackPointList);
            }
        } else {
            Logger.v(Tag, "Stop generating param report.", true);
            return new ReportViewModel.ParamReportFailure(1, report, trackPointList);
        }
    }


    public static String getSheetName(Context mContext, Report report) {
        // Excel sheet names may not contain '/' and are limited to 31 characters. The replacement
        // and the cut below keep within those rules.
        String sheetName = report.getReportTypeToString(mContext).replace("/", "_");

        if (sheetName.isEmpty()) {
            sheetName = mContext.getString(R.string.nav_report);
        } else if (sheetName.length() > 30) {
            // 26 characters plus "..." gives 29. A 40-character name, for example, becomes its
            // first 26 characters followed by "...".
            sheetName = sheetName.substring(0, 26) + "...";
        }

        return sheetName;
    }

    /**
     * Returns null when the file format is not 0 or the font cannot be loaded, so callers must
     * allow for null. The font uses CP1251 encoding and is embedded in the document.
     */
    public static BaseFont getBaseFont(Report report)
    {
        BaseFont baseFont =null;
        try {
            if (report.getFileFormat() == 0) {
                baseFont = BaseFont.createFont("/assets/fonts/arial.ttf", "CP1251", BaseFont.EMBEDDED);
            }
        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return baseFont;
    }

    /**
     * Builds "report_<type>_<imei>_<dates>_<millis>_<extention>" inside appFolder/Reports, with
     * type "oil" written as "fuel". The current time in millis keeps names apart between calls.
     * mkdir creates only the last folder, so appFolder itself must already exist.
     */
    public static File createReportFile(Report report, String appFolder, String extention, Commons.DeviceInfo infoDevice, String dates, String Tag) {
        File rootFolder = new File(appFolder + "/Reports");

        if (!rootFolder.exists()) {
            rootFolder.mkdir();
        }
        File reportFile = null;
        try {
            // Type 1 is one tracker per file, so the IMEI is part of the name. Any other value
            // writes all trackers into one file without an IMEI.
            if (report.getSaveReportType() == 1) {
                String nameType = report.getReportType().toString().toLowerCase();
                String mReportName = "report_" + (nameType.equalsIgnoreCase("oil") ? "fuel" : nameType) + "_" + infoDevice.getImei() + "_" + dates + "_" + System.currentTimeMillis() + "_" + extention;
                reportFile = new File(rootFolder, mReportName);
                // A file already at this name is deleted and created again, so the caller always
                // starts from an empty file.
                if (!reportFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    reportFile.createNewFile();
                } else {
                    //noinspection ResultOfMethodCallIgnored
                    reportFile.delete();
                    //noinspection ResultOfMethodCallIgnored
                    reportFile.createNewFile();
                }
                Logger.v(Tag, "Report mode one tracker in one file. Create " + extention + " file " + reportFile.getAbsolutePath(), true);
            } else {
                String nameType = report.getReportType().toString().toLowerCase();
                String mReportName = "report_" + (nameType.equalsIgnoreCase("oil") ? "fuel" : nameType) + "_" + dates + "_" + System.currentTimeMillis() + "_" + extention;
                reportFile = new File(rootFolder, mReportName);
                if (!reportFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    reportFile.createNewFile();
                } else {
                    //noinspection ResultOfMethodCallIgnored
                    reportFile.delete();
                    //noinspection ResultOfMethodCallIgnored
                    reportFile.createNewFile();
                }
                Logger.v(Tag, "Report mode all trackers in one file. Create " + extention + " file " + reportFile.getAbsolutePath(), true);
            }
        } catch (IOException e) {
            // On IOException, the File object is still returned, but it may not exist on disk.
            e.printStackTrace();
        }
        return reportFile;

    }


    /**
     * Same naming and replacement rules as the overload above, but it takes the IMEI directly
     * instead of reading it from a DeviceInfo.
     */
    public static File createReportFile(Report report, String appFolder, String extention, String imei, String dates, String Tag) {
        File rootFolder = new File(appFolder + "/Reports");

        if (!rootFolder.exists()) {
            rootFolder.mkdir();
        }
        File reportFile = null;
        try {
            if (report.getSaveReportType() == 1) {
                String nameType = report.getReportType().toString().toLowerCase();
                String mReportName = "report_" + (nameType.equalsIgnoreCase("oil") ? "fuel" : nameType) + "_" + imei + "_" + dates + "_" + System.currentTimeMillis() + "_" + extention;
                reportFile = new File(rootFolder, mReportName);
                if (!reportFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    reportFile.createNewFile();
                } else {
                    //noinspection ResultOfMethodCallIgnored
                    reportFile.delete();
                    //noinspection ResultOfMethodCallIgnored
                    reportFile.createNewFile();
                }
                Logger.v(Tag, "Report mode one tracker in one file. Create " + extention + " file " + reportFile.getAbsolutePath(), true);
            } else {
                String nameType = report.getReportType().toString().toLowerCase();
                String mReportName = "report_" + (nameType.equalsIgnoreCase("oil") ? "fuel" : nameType) + "_" + dates + "_" + System.currentTimeMillis() + "_" + extention;
                reportFile = new File(rootFolder, mReportName);
                if (!reportFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    reportFile.createNewFile();
                } else {
                    //noinspection ResultOfMethodCallIgnored
                    reportFile.delete();
                    //noinspection ResultOfMethodCallIgnored
                    reportFile.createNewFile();
                }
                Logger.v(Tag, "Report mode all trackers in one file. Create " + extention + " file " + reportFile.getAbsolutePath(), true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return reportFile;
    }

    /**
     * Does nothing for a null file. An empty report name falls back to the file name. Only this
     * one tracker's IMEI is assigned to the record.
     */
    public static void saveReportToDb(Report mReport, File reportFile, Commons.DeviceInfo infoDevice, String startDate, String endDate, String Tag)
    {
        if (reportFile != null) {
            ReportFile rf = new ReportFile();
            rf.setBeginDate(startDate);
            rf.setEndDate(endDate);
            if (!mReport.getReportName().isEmpty()) {
                rf.setReportName(mReport.getReportName());
            } else {
                rf.setReportName(reportFile.getName());
            }
            rf.setFilePath(reportFile.getAbsolutePath());
            rf.getAssignedTrackers().add(infoDevice.getImei());
            rf.setReportId(mReport.getId());
            ReportViewModel.saveReportFile(rf, Tag);
        }
    }
    /**
     * Writes a text cell. count is the zero-based column index, and the cell at that position in
     * the row is created anew.
     */
    public static void setXlsCellMessage (XSSFRow row, XSSFFont tableTitleFont, int count, String value,HorizontalAlignment textGravity)
    {
        XSSFCell cell = row.createCell(count);
        XSSFCellStyle style = cell.getCellStyle();
        style.setFont(tableTitleFont);
        style.setAlignment(textGravity);
        cell.setCellStyle(style);
        cell.setCellValue(value);
    }
    /**
     * Same as the text overload, but stores a numeric cell value.
     */
    public static void setXlsCellMessage (XSSFRow row, XSSFFont tableTitleFont, int count, double value,HorizontalAlignment textGravity)
    {
        XSSFCell cell = row.createCell(count);
        XSSFCellStyle style = cell.getCellStyle();
        style.setFont(tableTitleFont);
        style.setAlignment(textGravity);
        cell.setCellStyle(style);
        cell.setCellValue(value);
    }



}
