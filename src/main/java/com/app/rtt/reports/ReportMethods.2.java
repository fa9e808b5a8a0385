package com.app.rtt.reports;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.DeviceModel;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportMethods {

    public static ReportViewModel.ReportResult getTrackerEvents(Context context, final Report report,
                                                               final List<Commons.DeviceInfo> trackers,
                                                               final int eventId,
                                                               final String[] events,
                                                               final String lang,
                                                               String dateFirst,
                                                               String dateLast,
                                                               List<ReportViewModel.EventRow> eventDatas,
                                                               String Tag,
                                                               boolean needCancel) {
        Logger.v(Tag, "Get tracker events from server.", true);
        ReportViewModel.ReportResult result = null;
        String imeiList = "";
        // Set when a monitoring platform is configured and is not the main domain, or when the
        // saved login contains "*". It only changes how map links are built below.
        boolean isLgt = (!WebApi.getMonitoringPlatform(context, "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(context, ""))) ||
                PreferenceManager.getDefaultSharedPreferences(context).getString("pref_lgt_login", "").contains("*");
        // With no trackers no request is sent and result stays null, so the method ends with a
        // success (-1) and eventDatas as passed in.
        if (trackers != null && trackers.size() != 0) {
            for (Commons.DeviceInfo d: trackers) {
                // A cancel only stops building the list. The request below is still sent with the
                // IMEIs gathered so far.
                if (needCancel) {
                    break;
                }
                // Builds a comma-separated list such as "111,222,333" with no leading comma.
                if (!imeiList.isEmpty()) {
                    imeiList += ",";
                }
                imeiList += d.getImei();
            }
            Logger.v(Tag, "Load data for trackers imei: " + imeiList, true);
            String res = Commons.getTrackerEvents(context, imeiList, eventId, "", lang, dateFirst, dateLast);
            if (res != null && !res.isEmpty()) {
                try {
                    JSONArray dataArray = new JSONArray(res);
                    // Element 0 of the response is a status object. Event rows start at index 1.
                    JSONObject resultObj = dataArray.getJSONObject(0);
                    if (resultObj != null) {
                        // If "result" is missing, no rows are read and the method still ends with
                        // a success (-1).
                        if (!resultObj.isNull("result")) {
                            int resultCode = resultObj.getInt("result");
                            // Any code other than 1000 is passed on as the failure code, and no
                            // rows are read.
                            if (resultCode != 1000) { //Check result code
                                result = new ReportViewModel.EventReportFailure(resultCode, report, null);
                            } else {
                                for (int i = 1; i < dataArray.length(); i++) {
                                    JSONObject eventObj = dataArray.getJSONObject(i);
                                    if (eventObj == null) continue;
                                    ReportViewModel.EventRow eventRow = new ReportViewModel.EventRow();
                                    if (!eventObj.isNull("imei")) eventRow.setImei(eventObj.getString("imei"));
                                    if (!eventObj.isNull("device")) eventRow.setDeviceName(eventObj.getString("device"));
                                    if (!eventObj.isNull("d")) eventRow.setDate(eventObj.getString("d"));
                                    if (!eventObj.isNull("t")) eventRow.setTime(eventObj.getString("t"));
                                    if (!eventObj.isNull("dEvent")) eventRow.setEventDate(eventObj.getString("dEvent"));
                                    if (!eventObj.isNull("tEvent")) eventRow.setEventTime(eventObj.getString("tEvent"));
                                    if (!eventObj.isNull("text")) eventRow.setDescription(eventObj.getString("text"));
                                    if (!eventObj.isNull("eventtype")) {
                                       String eventType = eventObj.getString("eventtype");
                                       if (!eventType.isEmpty()) {
                                           try {
                                               eventRow.setEvent(Integer.parseInt(eventType));
                                           } catch (NumberFormatException e) {
                                               e.printStackTrace();
                                           }
                                       }
                                    }
                                    if (!eventObj.isNull("position")) {
                                        String latlon = eventObj.getString("position");
                                        if (!latlon.isEmpty()) {
                                            String[] arr = latlon.split(",");
                                            // The position must be exactly "lat,lon", e.g.
                                            // "55.75,37.61". Any other shape leaves the row
                                            // without coordinates, address or link.
                                            if (arr != null && arr.length == 2) {
                                                double lat = 0;
                                                double lon = 0;
                                                try {
                                                    lat = Double.parseDouble(arr[0]);
                                                    lon = Double.parseDouble(arr[1]);
                                                } catch (NumberFormatException e) {
                                                    e.printStackTrace();
                                                    Logger.e(Tag, "Error of converting coords of event.", true);
                                                }
                                                // A parse error leaves both values at 0. A point
                                                // with either coordinate exactly 0 is treated as
                                                // missing, so no address or link is requested for
                                                // it.
                                                if (lat != 0 && lon != 0) {
                                                    eventRow.setLatitude(lat);
                                                    eventRow.setLongitude(lon);
                                                    eventRow.setAddress(ReportViewModel.getAddress(context, lat, lon));
                                                    eventRow.setLink(ReportViewModel.getMapLink(context, lat, lon, isLgt));
                                                }
                                            }
                                        }
                                    }
                                    // With no filter every row is kept.
                                    if (events == null || events.length == 0) {
                                        eventDatas.add(eventRow);
                                        continue;
                                    }
                                    // A row is kept on the first matching id. Empty or non-numeric
                                    // filter entries count as id 0.
                                    for (String eStr : events) {
                                        int eId = 0;
                                        if (needCancel) {
                                            break;
                                        }
                                        if (!eStr.isEmpty()) {
                                            try {
                                                eId = Integer.parseInt(eStr);
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        if (eventRow.getEvent() == eId) {
                                            eventDatas.add(eventRow);
                                            break;
                                        }
                                    }
                                }
                                // -1 is the code for a success with no error, here and in the
                                // final return.
                                result = new ReportViewModel.EventReportSuccess(-1, report, null);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // 2 means the response could not be parsed as JSON. 1 means the response was
                    // null or empty.
                    result = new ReportViewModel.EventReportFailure(2, report, null);
                }
            } else {
                result = new ReportViewModel.EventReportFailure(1, report, null);
            }
        }
        if (eventDatas.size() != 0) {
            // Rows are ordered by IMEI, then date, then time, all compared as strings. The order
            // is only chronological if date and time strings sort that way as text. Rows already
            // in eventDatas from the caller are sorted too.
            Collections.sort(eventDatas, new Comparator<ReportViewModel.EventRow>() {
                @Override
                public int compare(ReportViewModel.EventRow e1, ReportViewModel.EventRow e2) {
                    int sort = e1.getImei().compareTo(e2.getImei());
                    if (sort != 0) return sort;
                    sort = e1.getDate().compareTo(e2.getDate());
                    if (sort != 0) return sort;
                    return e1.getTime().compareTo(e2.getTime());
                }
            });
        }
        return result == null? new ReportViewModel.EventReportSuccess(-1, report, null) : result;
    }

    /**
     * Returns oil_report_type as an integer. Any value that is not an integer gives 0.
     */
    public static int getOilType(Report report) {
        int type;
        try {
            if (report.getFields().size() != 0 && report.getFields().containsKey("oil_report_type")) {
                type = Integer.parseInt(String.valueOf(report.getFields().get("oil_report_type")));
            } else {
                type = Integer.parseInt(String.valueOf(report.getFields().get("oil_report_type")));
            }
        } catch (NumberFormatException e) {
            type = 0;
            e.printStackTrace();
        }
        return type;
    }

    /**
     * Builds one list of fuel rows per tracker into sensorDatas. Stop state, previous position,
     * distance and firstRow are declared outside the tracker loop, so they carry over from one
     * tracker to the next.
     */
    public static ReportViewModel.ReportResult createOilSensorReport(Context context, Report report,
                                                                       List<ReportViewModel.TrackData> trackDatas,
                                                                       HashMap<Commons.DeviceInfo, List<ReportViewModel.OilSensorRow>> sensorDatas,
                                                                       String Tag,
                                                                       boolean needCancel) {
        int resultCode = 0;
        Logger.v(Tag, "Generate oil sensor report.", true);
        List<ReportViewModel.TrackData> errorDatas = new ArrayList<>();
        double oilChanges = 0;
        double totalFuelRate = 0;
        boolean isMove = false;
        String oilPort = "";
        ReportViewModel.OilSensorRow firstRow = null;
        String metric = "";
        double oilVolOfStop = 0;
        double lat = 0, lon = 0;
        if (report.getReportType() == Report.ReportType.OIL) {
            int type = getOilType(report);
            // Only type 1 sets the port and threshold. For any other type oilPort stays empty, so
            // isFieldPresent returns 1 and the first tracker with points fails.
            if (type == 1) {
                oilPort = String.valueOf(report.getFields().get("oil_input_num"));
                if (oilPort.isEmpty()) {
                    return new ReportViewModel.OilReportFailure(0, report, trackDatas);
                }
                try {
                    // The threshold is in fuel units. If it is empty or unparsable, 10 is used.
                    String oilVolStr = (String) report.getFields().get("oil_input_change_value");
                    if (!oilVolStr.isEmpty()) {
                        oilChanges = Double.parseDouble(oilVolStr);
                    } else {
                        oilChanges = 10;
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    oilChanges = 10;
                    Logger.e(Tag, "Error of parsing oil change value. " + e.getMessage() + ". Set default value is 10", true);
                }
            }
            double stopLat = 0, stopLon = 0;
            int lastIndex = 0;
            for (ReportViewModel.TrackData data : trackDatas) {
                if (needCancel) {
                    break;
                }
                if (data == null) continue;
                List<DeviceModel> trackList = data.getTrackPoints();
                Commons.DeviceInfo tracker = data.getTracker();
                List<ReportViewModel.OilSensorRow> oilDatas = new ArrayList<>();
                if (trackList != null && trackList.size() != 0) {
                    // Only the first point is checked. A failing tracker ends the whole loop, so
                    // later trackers are not processed.
                    resultCode = isFieldPresent(oilPort, trackList.get(0));
                    if (resultCode != 0) {
                        errorDatas.add(data);
                        break;
                    }
                    // Last point with a fuel value; if none is found the previous index is kept
                    for (int i = trackList.size() - 1; i >= 0; i --) {
                        if (needCancel) {
                            break;
                        }
                        double vol = getValueFromInputPort(trackList.get(i), oilPort, Tag);
                        if (vol != 0) {
                            firstRow = createOilSensorRow(trackList.get(i), vol);
                            metric = getOilMetric(trackList.get(i), oilPort);
                            firstRow.setMetric(metric);
                            lastIndex = i;
                            break;
                        }
                    }
                    ReportViewModel.OilSensorRow row = null;
                    // Only points up to the last fuel reading found above are walked.
                    for (int i = 0; i <= lastIndex; i ++) {
                        if (needCancel) {
                            break;
                        }
                        DeviceModel trackItem = trackList.get(i);
                        if (!oilPort.isEmpty()) {
                            double vol = getValueFromInputPort(trackItem, oilPort, Tag);
                            // A speed of 3 or less counts as a stop. isMove is set when a stop
                            // begins, and the first stopped point records the stop position and
                            // fuel volume.
                            if (trackItem.getSpeed() == 0 || trackItem.getSpeed() <= 3) {
                                if (!isMove) {
                                    stopLat = trackItem.getLatitude();
                                    stopLon = trackItem.getLongitude();
                                    oilVolOfStop = getValueFromInputPort(trackItem, oilPort, Tag);
                                    isMove = true;
                                }
                            }
                            Logger.d(Tag, "Check stop event. Value = " + isMove + ". Oil vol = " + oilVolOfStop, false);
                            // Distance is added from the previous point only while no stop is
                            // open, and only once a first row exists.
                            if (row != null && lat != 0 && lon != 0 && !isMove) {
                                totalFuelRate += ReportViewModel.distanceBetween(trackItem, lat, lon);
                            }
                            if (vol != 0) {
                                // The first non-zero reading becomes the opening row, saved with
                                // distance 0.
                                if (row == null) {
                                    Logger.d(Tag, "Create first row for oil rate.", false);
                                    row = createOilSensorRow(trackItem, vol);
                                    row.setMetric(metric);
                                    saveOilRow(oilDatas, 0, row);
                                } else {
                                    Logger.d(Tag, "Check point on charge/discharge.", false);
                                    if ((trackItem.getSpeed() != 0 || trackItem.getSpeed() > 3) && isMove) {
                                        double v = getValueFromInputPort(trackItem, oilPort, Tag);
                                        Logger.d(Tag, "Stop event changed on move. Oil vol = " + v, false);
                                        // A positive diff means fuel dropped during the stop
                                        // (discharge, 1). A negative diff means a charge (2).
                                        // Example: 50 at the stop and 30 on leaving gives diff 20.
                                        // With a threshold of 10 that is a discharge of 20, with
                                        // before 50 and after 30.
                                        double diff = oilVolOfStop - v;
                                        // A change equal to the threshold is not recorded.
                                        if (Math.abs(diff) > oilChanges) {
                                            row = createOilSensorRow(trackItem, vol);
                                            // The event row takes date and time from the point
                                            // where movement resumed, but its position is where
                                            // the stop began.
                                            row.setLatitude(stopLat);
                                            row.setLongitude(stopLon);
                                            row.setAddress(ReportViewModel.getAddress(context, stopLat, stopLon));
                                            int event = diff < 0 ? 2 : 1; //1 - discharge, 2 - charge
                                            row.setEvent(event);
                                            row.setEventVol(Math.abs(diff));
                                            row.setBeforeVol(oilVolOfStop);
                                            row.setAfterVol(v);
                                            Logger.d(Tag, "Set new event charge/discharge.\nEvent type = " + (event == 2? "Charge" : "Discharge") +
                                                    "\nFuel difference = " + row.getEventVol() + "\nAddress: " + row.getAddress(), false);
                                            row.setMetric(metric);
                                            saveOilRow(oilDatas, totalFuelRate, row);
                                        }
                                        // The stop closes whether or not an event was recorded.
                                        isMove = false;
                                    }
                                }
                            }
                            lat = trackItem.getLatitude();
                            lon = trackItem.getLongitude();
                            Logger.d(Tag, "Rows size = " + oilDatas.size(), false);
                        }
                        // The row from the reverse scan is appended as the closing row with the
                        // total distance. When the last reading is at index 0, no closing row is
                        // added.
                        if (lastIndex != 0 && i == lastIndex) {
                            if (firstRow == null) {
                                double vol = getValueFromInputPort(trackItem, oilPort, Tag);
                                firstRow = createOilSensorRow(trackItem, vol);
                            }
                            row.setMetric(metric);
                            saveOilRow(oilDatas, totalFuelRate, firstRow);
                        }
                    }
                    // Without a tracker key the computed rows are dropped.
                    if (tracker != null) {
                        sensorDatas.put(tracker, oilDatas);
                    }
                }
            }
            Logger.v(Tag, "Generate report finished", true);
            // Failure codes: 1 for missing fields, 3 for a port value of -1. Code 2 is for a
            // report that is not OIL, and 0 for an empty port.
            if (errorDatas.size() != 0) {
                if (resultCode == 1) {
                    return new ReportViewModel.OilReportFailure(1, report, errorDatas);
                } else if (resultCode == -1) {
                    return new ReportViewModel.OilReportFailure(3, report, errorDatas);
                }
            }
        } else {
            return new ReportViewModel.OilReportFailure(2, report, trackDatas);
        }
        return new ReportViewModel.OilReportSuccess(-1, report, trackDatas);
    }

    /**
     * Returns 0 when the port holds BigData or a number other than -1. Returns -1 when the value
     * is -1. Returns 1 when the port is empty, there are no fields, or the value has another type.
     */
    public static int isFieldPresent(String oilPort, DeviceModel trackItem) {
        if (!oilPort.isEmpty()) {
            if (trackItem.getDiffFields() == null || trackItem.getDiffFields().size() == 0) {
                return 1;
            } else if (trackItem.getDiffFields().get(oilPort) instanceof DeviceModel.BigData) {
                return 0;
            } else if (trackItem.getDiffFields().get(oilPort) instanceof Double || trackItem.getDiffFields().get(oilPort) instanceof Integer) {
                // An Integer or Double is read through its text form, e.g. 42 becomes "42" and
                // then 42.0.
                double oilCount = Double.parseDouble(String.valueOf(trackItem.getDiffFields().get(oilPort)));
                if (oilCount == -1) {
                    return -1;
                } else {
                    return 0;
                }
            }
        }
        return 1;
    }

    /**
     * Returns 0 when the port is absent, not numeric or unparsable. Callers treat 0 as "no
     * reading".
     */
    public static double getValueFromInputPort(DeviceModel trackItem, String oilPort, String TAG) {
        double res = 0;
        if (trackItem.getDiffFields().get(oilPort) instanceof DeviceModel.BigData) {
            DeviceModel.BigData data = (DeviceModel.BigData) trackItem.getDiffFields().get(oilPort);
            String value = data.getValue();
            Logger.v(TAG, "Convert oil rate from input #" + oilPort + ". Result value in port: " + value, false);
            if (!value.isEmpty()) {
                try {
                    res = Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    Logger.e(TAG, "Error of converting. " + e.getMessage(), true);
                }
            }
        }
        if (trackItem.getDiffFields().get(oilPort) instanceof Double || trackItem.getDiffFields().get(oilPort) instanceof Integer) {
            res = Double.parseDouble(String.valueOf(trackItem.getDiffFields().get(oilPort)));
        }
        return res;
    }

    public static ReportViewModel.OilSensorRow createOilSensorRow(DeviceModel trackItem, double vol) {
        ReportViewModel.OilSensorRow row = new ReportViewModel.OilSensorRow();
        row.setVol(vol);
        row.setDate(trackItem.getDate());
        row.setTime(trackItem.getTime());
        row.setLatitude(trackItem.getLatitude());
        row.setLongitude(trackItem.getLongitude());
        return row;
    }

    /**
     * The first BigData whose name or id matches the port, ignoring case, supplies the unit
     * prefix. If none matches, the result is "".
     */
    public static String getOilMetric(DeviceModel trackItem, String oilPort) {
        String metric = "";
        for (DeviceModel.BigData d : trackItem.getBigData()) {
            if (d.getName().equalsIgnoreCase(oilPort) ||
                    d.getId().equalsIgnoreCase(oilPort)) {
                metric = d.getPrefix();
                break;
            }
        }
        return metric;
    }

    /**
     * Stores the distance accumulated at the moment the row is saved, not the distance since the
     * previous row.
     */
    public static void saveOilRow(List<ReportViewModel.OilSensorRow> data, double totalFuelRate, ReportViewModel.OilSensorRow row) {
        row.setDisatance(totalFuelRate);
        data.add(row);
    }
}
