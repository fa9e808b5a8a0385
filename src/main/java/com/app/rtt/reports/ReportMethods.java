package com.app.rtt.reports;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.DeviceModel;
import com.app.rtt.viewer.GeoZone;
import com.app.rtt.viewer.R;
import com.app.rtt.viewer.TrackPath;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.app.sqlwrapper.SQL_DataBaseWrapper;
import com.github.mikephil.charting.charts.LineChart;
import com.google.gson.Gson;
import com.itextpdf.text.Anchor;
import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.charts.AxisCrosses;
import org.apache.poi.ss.usermodel.charts.AxisPosition;
import org.apache.poi.ss.usermodel.charts.ChartDataSource;
import org.apache.poi.ss.usermodel.charts.DataSources;
import org.apache.poi.ss.usermodel.charts.LegendPosition;
import org.apache.poi.ss.usermodel.charts.LineChartData;
import org.apache.poi.ss.usermodel.charts.ValueAxis;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.charts.XSSFCategoryAxis;
import org.apache.poi.xssf.usermodel.charts.XSSFChartLegend;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportMethods {

    public static List<ReportViewModel.TrackData> loadTracks(Context applicationContext,
                                                              List<Commons.DeviceInfo> assignedTrackers,
                                                              Calendar startCalendar,
                                                              Calendar stopCalendar,
                                                              String tracksGsonParams,
                                                              String Tag,
                                                              boolean needCancel) {

        List<ReportViewModel.TrackData> tracks = new ArrayList<>();

        Logger.v(Tag,
                "GetTrackPointsTask execute. Trackers count to load tracks: " +
                        ((assignedTrackers != null) ? assignedTrackers.size() : "0"),
                true);
        Logger.v(Tag,
                "Start load time: " + System.currentTimeMillis(),
                false);


        for (int i = 0; (i < assignedTrackers.size()) && (!needCancel); i++) {
            ReportViewModel.TrackData trackData = new ReportViewModel.TrackData(startCalendar, stopCalendar);
            Commons.DeviceInfo tracker = assignedTrackers.get(i);
            trackData.setTracker(tracker);

            String imei = tracker.GetHideCode();
            TrackPath.TrackInfo trackInfo = new TrackPath.TrackInfo();

            if (!imei.equals((""))) {

                Logger.v(Tag,
                        "Start load request time: " + System.currentTimeMillis(),
                        false);
                String trackerTracks = (!needCancel) ? TrackPath.loadTracks(applicationContext, imei, trackData.getTrackParams()) : null;
                Logger.v(Tag,
                        "Stop load request time: " + System.currentTimeMillis(),
                        false);
                Logger.d(Tag,
                        "Track loaded. Request: " + trackerTracks,
                        false);

                if ((trackerTracks != null) && (!trackerTracks.isEmpty()) && (!needCancel)) {
                    ArrayList<DeviceModel> trackPoints;

                    if ((tracksGsonParams != null) && (!tracksGsonParams.isEmpty())) {
                        trackPoints = DeviceModel.fromGson(applicationContext,
                                trackerTracks,
                                tracksGsonParams);
                    } else {
                        trackPoints = DeviceModel.fromGson(applicationContext, trackerTracks);
                    }

                    // Единственная точка с нулевыми координатами означает пустой трек
                    if ((trackPoints != null) && (trackPoints.size() == 1)
                            && (trackPoints.get(0).getLatitude() == 0) &&
                            (trackPoints.get(0).getLongitude() == 0)) {
                        trackPoints.clear();
                    }

                    Logger.v(Tag, "Tracker waypoints  for imei " + imei +
                            " was loaded. Points count: " + ((trackPoints != null) ? trackPoints.size() : "null"),
                            true
                    );

                    trackData.getTrackInfoList().add(trackInfo);

                    if ((trackPoints != null) && (trackPoints.size() > 0)) {
                        trackData.setResult(ReportViewModel.TrackData.RESULT_OK);
                        trackData.getTrackPoints().addAll(trackPoints);
                    } else if (trackPoints == null) {
                        Logger.v(Tag, "Tracker waypoints  for imei " + imei + " loaded failure. No internet connection", true);
                        trackData.setResult(ReportViewModel.TrackData.RESULT_NO_INTERNET);
                    } else if (trackPoints.size() == 0) {
                        Logger.v(Tag, "Tracker waypoints  for imei " + imei + " is empty. ", true);
                        trackData.setResult(ReportViewModel.TrackData.RESULT_NO_TRACK);
                    }

                } else {
                    trackData.setResult(ReportViewModel.TrackData.RESULT_NO_END_DATA);
                    Logger.v(Tag, "Tracker waypoints for imei " + imei + " was loaded. Error of loading.", true);
                }
            }

            tracks.add(trackData);
        }
        Logger.v(Tag,
                "Stop load time: " + System.currentTimeMillis(),
                false);

        return tracks;
    }

    public static List<ReportViewModel.TrackerZones> loadGeoZones(Context applicationContext,
                                                                   final List<Commons.DeviceInfo> trackers,
                                                                   String Tag,
                                                                   boolean needCancel) {

        List<ReportViewModel.TrackerZones> zones = new ArrayList<>();

        for (Commons.DeviceInfo tracker : trackers) {
            if (needCancel) {
                break;
            }

            String alarm = (!needCancel) ? GeoZone.getAlarm(applicationContext, tracker.GetHideCode()) : null;
            int zoneStat;
            GeoZone geoZone = new GeoZone(applicationContext);

            if ((alarm != null) && (!alarm.equals("")) && (!needCancel)) {
                try {

                    GeoZone.ZoneD zone1 = new GeoZone.ZoneD();
                    GeoZone.ZoneD zone2 = new GeoZone.ZoneD();
                    GeoZone.ZoneD zone3 = new GeoZone.ZoneD();
                    GeoZone.ZoneD zone4 = new GeoZone.ZoneD();
                    JSONObject json_data;
                    String result;

                    if (alarm.contains("\"result\":\"002\"")
                            || (alarm.contains("\"result\":\"003\""))) {
                        JSONArray jsonArr = new JSONArray(alarm);
                        json_data = jsonArr.getJSONObject(0);
                        result = json_data.getString("result");
                        Logger.i(Tag,
                                "Get alarm failed: " + alarm,
                                true);
                    } else {
                        json_data = new JSONObject(alarm);
                        result = json_data.getString("result");
                    }

                    switch (result) {
                        case "001":
                            zoneStat = 1;

                            json_data = new JSONObject(alarm);

                            if ((!json_data.isNull("zone1")) && (!json_data.getString("zone1").equals(""))) {
                                String[] zoneStr = json_data.getString("zone1").split(";");
                                try {
                                    if (zoneStr.length == 4) {
                                        zone1 = new GeoZone.ZoneD(Double.valueOf(zoneStr[0]),
                                                Double.valueOf(zoneStr[1]),
                                                Double.valueOf(zoneStr[2]),
                                                Double.valueOf(zoneStr[3]));
                                    } else {
                                        zone1 = new GeoZone.ZoneD();
                                    }
                                } catch (NumberFormatException ignored) {
                                    zone1 = new GeoZone.ZoneD();
                                }
                            }
                            geoZone.setZone1(zone1);

                            if ((!json_data.isNull("zone2")) && (!json_data.getString("zone2").equals(""))) {
                                String[] zoneStr = json_data.getString("zone2").split(";");
                                try {
                                    if (zoneStr.length == 4) {
                                        zone2 = new GeoZone.ZoneD(Double.valueOf(zoneStr[0]),
                                                Double.valueOf(zoneStr[1]),
                                                Double.valueOf(zoneStr[2]),
                                                Double.valueOf(zoneStr[3]));
                                    } else {
                                        zone2 = new GeoZone.ZoneD();
                                    }
                                } catch (NumberFormatException ignored) {
                                    zone2 = new GeoZone.ZoneD();
                                }
                            }
                            geoZone.setZone2(zone2);

                            if ((!json_data.isNull("zone3")) && (!json_data.getString("zone3").equals(""))) {
                                String[] zoneStr = json_data.getString("zone3").split(";");
                                try {
                                    if (zoneStr.length == 4) {
                                        zone3 = new GeoZone.ZoneD(Double.valueOf(zoneStr[0]),
                                                Double.valueOf(zoneStr[1]),
                                                Double.valueOf(zoneStr[2]),
                                                Double.valueOf(zoneStr[3]));
                                    } else {
                                        zone3 = new GeoZone.ZoneD();
                                    }
                                } catch (NumberFormatException ignored) {
                                    zone3 = new GeoZone.ZoneD();
                                }
                            }
                            geoZone.setZone3(zone3);

                            if ((!json_data.isNull("zone4")) && (!json_data.getString("zone4").equals(""))) {
                                String[] zoneStr = json_data.getString("zone4").split(";");
                                try {
                                    if (zoneStr.length == 4) {
                                        zone4 = new GeoZone.ZoneD(Double.valueOf(zoneStr[0]),
                                                Double.valueOf(zoneStr[1]),
                                                Double.valueOf(zoneStr[2]),
                                                Double.valueOf(zoneStr[3]));
                                    } else {
                                        zone4 = new GeoZone.ZoneD();
                                    }
                                } catch (NumberFormatException ignored) {
                                    zone4 = new GeoZone.ZoneD();
                                }
                            }
                            geoZone.setZone4(zone4);

                            if (!json_data.isNull("zone1_name")) {
                                geoZone.setZoneName1(json_data.getString("zone1_name"));
                            }
                            if (!json_data.isNull("zone2_name")) {
                                geoZone.setZoneName2(json_data.getString("zone2_name"));
                            }
                            if (!json_data.isNull("zone3_name")) {
                                geoZone.setZoneName3(json_data.getString("zone3_name"));
                            }
                            if (!json_data.isNull("zone4_name")) {
                                geoZone.setZoneName4(json_data.getString("zone4_name"));
                            }

                            if (!json_data.isNull("ListON_onoff")) {
                                String tmpStr = json_data.getString("ListON_onoff");

                                try {
                                    Integer tmpInt = Integer.valueOf(tmpStr);
                                    geoZone.setTrackerTurnOn(tmpInt);
                                } catch (NumberFormatException ignored) {
                                    geoZone.setTrackerTurnOn(2);
                                }
                            }
                            if (!json_data.isNull("ListON")) {
                                String tmpStr = json_data.getString("ListON");

                                try {
                                    Integer tmpInt = Integer.valueOf(tmpStr);
                                    geoZone.setTrackerTypeOn(tmpInt);
                                } catch (NumberFormatException ignored) {
                                    geoZone.setTrackerTypeOn(2);
                                }
                            }

                            if (!json_data.isNull("ListOFF_onoff")) {
                                String tmpStr = json_data.getString("ListOFF_onoff");

                                try {
                                    Integer tmpInt = Integer.valueOf(tmpStr);
                                    geoZone.setTrackerTurnOff(tmpInt);
                                } catch (NumberFormatException ignored) {
                                    geoZone.setTrackerTurnOff(2);
                                }
                            }

                            if (!json_data.isNull("ListOFF")) {
                                String tmpStr = json_data.getString("ListOFF");

                                try {
                                    Integer tmpInt = Integer.valueOf(tmpStr);
                                    geoZone.setTrackerTypeOff(tmpInt);
                                } catch (NumberFormatException ignored) {
                                    geoZone.setTrackerTypeOff(2);
                                }
                            }

                            if (!json_data.isNull("ListSLEEP_onoff")) {
                                String tmpStr = json_data.getString("ListSLEEP_onoff");

                                try {
                                    Integer tmpInt = Integer.valueOf(tmpStr);
                                    geoZone.setTrackerSleep(tmpInt);
                                } catch (NumberFormatException ignored) {
                                    geoZone.setTrackerSleep(2);
                                }
                            }

                            if (!json_data.isNull("ListSLEEP")) {
                                String tmpStr = json_data.getString("ListSLEEP");

                                try {
                                    Integer tmpInt = Integer.valueOf(tmpStr);
                                    geoZone.setTrackerSleepType(tmpInt);
                                } catch (NumberFormatException ignored) {
                                    geoZone.setTrackerSleepType(2);
                                }
                            }

                            if (!json_data.isNull("time_off")) {
                                String tmpStr = json_data.getString("time_off");

                                try {
                                    Integer tmpInt = Integer.valueOf(tmpStr);
                                    geoZone.setTrackerTimeOff(tmpInt);
                                } catch (NumberFormatException ignored) {
                                    geoZone.setTrackerTimeOff(0);
                                }
                            }

                            if (!json_data.isNull("listZONE_tzone1")) {
                                String tmpStr = json_data.getString("listZONE_tzone1");
                                try {
                                    Integer tmpInt = Integer.valueOf(tmpStr);
                                    geoZone.setStateObjectZone1(tmpInt);
                                } catch (NumberFormatException ignored) {
                                    geoZone.setStateObjectZone1(0);
                                }
                            }

                            if (!json_data.isNull("listZONE_tzone2")) {
                                String tmpStr = json_data.getString("listZONE_tzone2");
                                try {
                                    Integer tmpInt = Integer.valueOf(tmpStr);
                                    geoZone.setStateObjectZone2(tmpInt);
                                } catch (NumberFormatException ignored) {
                                    geoZone.setStateObjectZone2(0);
                                }
                            }

                            if (!json_data.isNull("listZONE_tzone3")) {
                                String tmpStr = json_data.getString("listZONE_tzone3");
                                try {
                                    Integer tmpInt = Integer.valueOf(tmpStr);
                                    geoZone.setStateObjectZone3(tmpInt);
                                } catch (NumberFormatException ignored) {
                                    geoZone.setStateObjectZone3(0);
                                }
                            }

                            if (!json_data.isNull("listZONE_tzone4")) {
                                String tmpStr = json_data.getString("listZONE_tzone4");
                                try {
                                    Integer tmpInt = Integer.valueOf(tmpStr);
                                    geoZone.setStateObjectZone4(tmpInt);
                                } catch (NumberFormatException ignored) {
                                    geoZone.setStateObjectZone4(0);
                                }
                            }

                            if (!json_data.isNull("listZONE_onoff1")) {
                                String tmpStr = json_data.getString("listZONE_onoff1");
                                try {
                                    Integer tmpInt = Integer.valueOf(tmpStr);
                                    geoZone.setAlarmZoneOn1(tmpInt);
                                } catch (NumberFormatException ignored) {
                                    geoZone.setAlarmZoneOn1(2);
                                }
                            }

                            if (!json_data.isNull("listZONE_onoff2")) {
                                String tmpStr = json_data.getString("listZONE_onoff2");
                                try {
                                    Integer tmpInt = Integer.valueOf(tmpStr);
                                    geoZone.setAlarmZoneOn2(tmpInt);
                                } catch (NumberFormatException ignored) {
                                    geoZone.setAlarmZoneOn2(2);
                                }
                            }

                            if (!json_data.isNull("listZONE_onoff3")) {
                                String tmpStr = json_data.getString("listZONE_onoff3");
                                try {
                                    Integer tmpInt = Integer.valueOf(tmpStr);
                                    geoZone.setAlarmZoneOn3(tmpInt);
                                } catch (NumberFormatException ignored) {
                                    geoZone.setAlarmZoneOn3(2);
                                }
                            }

                            if (!json_data.isNull("listZONE_onoff4")) {
                                String tmpStr = json_data.getString("listZONE_onoff4");
                                try {
                                    Integer tmpInt = Integer.valueOf(tmpStr);
                                    geoZone.setAlarmZoneOn4(tmpInt);
                                } catch (NumberFormatException ignored) {
                                    geoZone.setAlarmZoneOn4(2);
                                }
                            }

                            if (!json_data.isNull("ListNTF1")) {
                                String tmpStr = json_data.getString("ListNTF1");
                                try {
                                    Integer tmpInt = Integer.valueOf(tmpStr);
                                    geoZone.setAlarmZoneType1(tmpInt);
                                } catch (NumberFormatException ignored) {
                                    geoZone.setAlarmZoneType1(2);
                                }
                            }

                            if (!json_data.isNull("ListNTF2")) {
                                String tmpStr = json_data.getString("ListNTF2");
                                try {
                                    Integer tmpInt = Integer.valueOf(tmpStr);
                                    geoZone.setAlarmZoneType2(tmpInt);
                                } catch (NumberFormatException ignored) {
                                    geoZone.setAlarmZoneType2(2);
                                }
                            }

                            if (!json_data.isNull("ListNTF3")) {
                                String tmpStr = json_data.getString("ListNTF3");

                                try {
                                    Integer tmpInt = Integer.valueOf(tmpStr);
                                    geoZone.setAlarmZoneType3(tmpInt);
                                } catch (NumberFormatException ignored) {
                                    geoZone.setAlarmZoneType3(2);
                                }
                            }

                            if (!json_data.isNull("ListNTF4")) {
                                String tmpStr = json_data.getString("ListNTF4");

                                try {
                                    Integer tmpInt = Integer.valueOf(tmpStr);
                                    geoZone.setAlarmZoneType4(tmpInt);
                                } catch (NumberFormatException ignored) {
                                    geoZone.setAlarmZoneType4(2);
                                }
                            }

                            Logger.i(Tag,
                                    "Get alarm request succesfully",
                                    true);
                            break;
                        case "002":
                            zoneStat = 2;
                            break;
                        case "003":
                            if (tracker.GetHideCode().equals(GeoZone.robotCode)) {
                                // Для робота отдельный статус
                                zoneStat = 3;
                            } else {
                                // Для остальных трекеров сбрасываем настройки зон в значения по умолчанию
                                zoneStat = 1;
                                geoZone.setTrackerTurnOn(2);
                                geoZone.setTrackerTypeOn(2);
                                geoZone.setTrackerTurnOff(2);
                                geoZone.setTrackerTypeOff(2);
                                geoZone.setTrackerSleep(2);
                                geoZone.setTrackerSleepType(2);
                                geoZone.setTrackerTimeOff(0);
                                geoZone.setStateObjectZone1(0);
                                geoZone.setStateObjectZone2(0);
                                geoZone.setStateObjectZone3(0);
                                geoZone.setStateObjectZone4(0);
                                geoZone.setAlarmZoneOn1(2);
                                geoZone.setAlarmZoneOn2(2);
                                geoZone.setAlarmZoneOn3(2);
                                geoZone.setAlarmZoneOn4(2);
                                geoZone.setAlarmZoneType1(2);
                                geoZone.setAlarmZoneType2(2);
                                geoZone.setAlarmZoneType3(2);
                                geoZone.setAlarmZoneType4(2);
                                zone1 = new GeoZone.ZoneD();
                                zone2 = new GeoZone.ZoneD();
                                zone3 = new GeoZone.ZoneD();
                                zone4 = new GeoZone.ZoneD();
                                geoZone.setZone1(zone1);
                                geoZone.setZone2(zone2);
                                geoZone.setZone3(zone3);
                                geoZone.setZone4(zone4);
                            }
                            break;

                        default:
                            zoneStat = 1;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.i(Tag,
                            "Get alarm json error: " + e.getMessage(),
                            true);
                    zoneStat = 1;
                }
            } else {
                zoneStat = 4;
            }

            ReportViewModel.TrackerZones trackerZones = new ReportViewModel.TrackerZones(tracker, geoZone, zoneStat);
            zones.add(trackerZones);
        }

        return zones;
    }

    public static StatObjects getStatObjects(Context applicationContext, String Tag, boolean needCancel) {

        String requestResult = "";
        String[] reqFields = {
                "_id",
                "stat_id",
                "stat_type",
                "stat_code",
                "stat_name",
                "stat_pic",
                "stat_lat",
                "stat_lon"
        };

        if (!needCancel) {
            SQLiteDatabase sqlDataBase = SQL_DataBaseManager.getInstance().openDatabase();
            Logger.v(Tag, "Get data for stat objects from database", true);

            List<StatObject> staticObjectList = new ArrayList<>();

            try {
                Cursor c = SQL_DataBaseWrapper.GetValues(sqlDataBase, reqFields,
                        "", "table_stat_objects");

                if (c != null) {

                    if (c.getCount() != 0) {
                        if (c.moveToFirst()) {
                            do {
                                if (!needCancel) {
                                    StatObject staticObj = new StatObject();
                                    staticObj.setId(c.getInt(1));
                                    staticObj.setType(c.getInt(2));
                                    staticObj.setCode(c.getString(3));
                                    staticObj.setName(c.getString(4));
                                    staticObj.setImage(c.getString(5));
                                    staticObj.setLat(Double.parseDouble(c.getString(6)));
                                    staticObj.setLon(Double.parseDouble(c.getString(7)));
                                    staticObjectList.add(staticObj);
                                } else {
                                    break;
                                }
                            } while (c.moveToNext());
                        }
                    }
                    c.close();
                }
                Logger.v(Tag, "Count of stat objects is " + staticObjectList.size(), true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            SQL_DataBaseManager.getInstance().closeDatabase();


            if (staticObjectList.size() != 0) {
                Logger.v(Tag, "Add stat obnjects from local repository " +
                        staticObjectList.size(), true);
                return new StatObjects(StatObjects.RESULT_OK, staticObjectList.size(), staticObjectList);
            }

            Logger.v(Tag, "Local repository is empty. Load data for stat objects from server.", true);

            if (!needCancel) {
                requestResult = loadStatObjects(applicationContext);
            }

            return new StatObjects(requestResult);
        } else {
            return null;
        }
    }

    public static String loadStatObjects(Context applicationContext) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        String username = sp.getString("pref_lgt_login", "");
        String passwd = sp.getString("pref_lgt_passwd", "");
        String passmd = CustomTools.getMD5String(passwd);
        Map<String, String> fields = new HashMap<>();
        fields.put("username", username);
        fields.put("passmd", passmd);
        fields.put("action", "get");
        fields.put("app", "mda");
        return HttpTools.get_https_post_response(applicationContext,
                WebApi.getStatObjectsPhpPath(applicationContext), fields);
    }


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
            type = Integer.parseInt(String.valueOf(report.getFields().get("oil_report_type")));
        } catch (NumberFormatException e) {
            type = 0;
            e.printStackTrace();
        }
        return type;
    }

    /**
     * Builds one list of fuel rows per tracker into sensorDatas. Stop state, previous position,
     * distance and lastRow start afresh for each tracker.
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
        String oilPort = "";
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
            for (ReportViewModel.TrackData data : trackDatas) {
                if (needCancel) {
                    break;
                }
                if (data == null) continue;
                List<DeviceModel> trackList = data.getTrackPoints();
                Commons.DeviceInfo tracker = data.getTracker();
                List<ReportViewModel.OilSensorRow> oilDatas = new ArrayList<>();
                double totalDistance = 0;
                boolean isStopped = false;
                ReportViewModel.OilSensorRow lastRow = null;
                String metric = "";
                double oilVolOfStop = 0;
                double lat = 0, lon = 0;
                double stopLat = 0, stopLon = 0;
                int lastIndex = 0;
                if (trackList != null && trackList.size() != 0) {
                    // Only the first point is checked. A failing tracker ends the whole loop, so
                    // later trackers are not processed.
                    resultCode = isFieldPresent(oilPort, trackList.get(0));
                    if (resultCode != 0) {
                        errorDatas.add(data);
                        break;
                    }
                    // Last point with a fuel value; if none is found lastIndex stays 0
                    for (int i = trackList.size() - 1; i >= 0; i --) {
                        if (needCancel) {
                            break;
                        }
                        double vol = getValueFromInputPort(trackList.get(i), oilPort, Tag);
                        if (vol != 0) {
                            lastRow = createOilSensorRow(trackList.get(i), vol);
                            metric = getOilMetric(trackList.get(i), oilPort);
                            lastRow.setMetric(metric);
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
                            // A speed of 3 or less counts as a stop. isStopped is set when a stop
                            // begins, and the first stopped point records the stop position and
                            // fuel volume.
                            if (trackItem.getSpeed() == 0 || trackItem.getSpeed() <= 3) {
                                if (!isStopped) {
                                    stopLat = trackItem.getLatitude();
                                    stopLon = trackItem.getLongitude();
                                    oilVolOfStop = getValueFromInputPort(trackItem, oilPort, Tag);
                                    isStopped = true;
                                }
                            }
                            Logger.d(Tag, "Check stop event. Value = " + isStopped + ". Oil vol = " + oilVolOfStop, false);
                            // Distance is added from the previous point only while no stop is
                            // open, and only once a first row exists.
                            if (row != null && lat != 0 && lon != 0 && !isStopped) {
                                totalDistance += ReportViewModel.distanceBetween(trackItem, lat, lon);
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
                                    if (trackItem.getSpeed() > 3 && isStopped) {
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
                                            saveOilRow(oilDatas, totalDistance, row);
                                        }
                                        // The stop closes whether or not an event was recorded.
                                        isStopped = false;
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
                            if (lastRow == null) {
                                double vol = getValueFromInputPort(trackItem, oilPort, Tag);
                                lastRow = createOilSensorRow(trackItem, vol);
                            }
                            row.setMetric(metric);
                            saveOilRow(oilDatas, totalDistance, lastRow);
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
    public static void saveOilRow(List<ReportViewModel.OilSensorRow> data, double totalDistance, ReportViewModel.OilSensorRow row) {
        row.setDistance(totalDistance);
        data.add(row);
    }


    public static void createMoveReport(Context context, Report report, List<ReportViewModel.TrackData> trackdata, final HashMap<Commons.DeviceInfo, List<ReportViewModel.MovementRow>> data, String TAG, boolean isCanceled) {
        Logger.v(TAG, "Generate movement/oil report.", true);

        //Требуемые поля отчета
        double avgOilMin = 0;
        double avgOilMax = 0;
        boolean isRealStop = true;

        //Средний расход топлива
        if (report.getReportType() == Report.ReportType.OIL && ReportMethods.getOilType(report) != 1) {
            try {
                // If either rate fails to parse, its value stays 0, and calcOilRate then computes
                // no fuel for any row.
                avgOilMin = Double.parseDouble(String.valueOf(report.getFields().get("oil_min_rate")));
                avgOilMax = Double.parseDouble(String.valueOf(report.getFields().get("oil_max_rate")));
            } catch (NumberFormatException nfe) {
                Logger.e(TAG, "Error of converting oil rates. " + nfe.getMessage(), true);
            }
        }

        //Создаем списки для каждого трекера
        for (ReportViewModel.TrackData data0 : trackdata) {
            // isCanceled is a value passed at call time. When it is true, no tracker is processed
            // and data is not touched.
            if (isCanceled)
                break;
            if (data0 == null)
                continue;
            List<DeviceModel> trackdatalist = data0.getTrackPoints();
            Commons.DeviceInfo device = data0.getTracker();
            //Отчет
            List<ReportViewModel.MovementRow> rows = new ArrayList<>();
            //Мин скорость
            double minSpeed = 3;
            // A missing field becomes the text "null", which fails to parse, so the default of 3
            // is kept and an error is logged.
            String minSpeedLite = String.valueOf(report.getFields().get("move_min_speed"));
            if (!minSpeedLite.isEmpty()) {
                try {
                    minSpeed = Double.parseDouble(minSpeedLite);
                } catch (NumberFormatException nfe) {
                    Logger.e(TAG, "Error of converting min speed value. Error: " + nfe.getMessage(), true);
                }
            }

            //Суммарная скорость и количество точек с ненулевой скоростью
            double mSpeed = 0;
            int mCount = 0;

            //Средний расход топлива и количество
            int oilcount = 0;
            double oil_rate = 0;

            //Проверка на пустоту (если проверка не прошла добовляем пустой список)
            if (trackdatalist != null && trackdatalist.size() != 0) {
                ReportViewModel.MovementRow row = null;
                //Индекс текущей обработанной точки
                int pointIndex = 0;

                double lastlat = 0;
                double lastlng = 0;

                for (DeviceModel obj : trackdatalist) {
                    if (isCanceled)
                        break;
                    //Пропускаем непотребные данные
                    if (report.isIgnoreLbs() && !obj.getGpslbs().equalsIgnoreCase("A")) {
                        Logger.d(TAG, "Point from LBS. Skip ignored.", false);
                        pointIndex++;
                        continue;
                    } else if (obj.getLatitude() == 0 && obj.getLongitude() == 0) {
                        Logger.d(TAG, "Null coords. Point skipped", false);
                        pointIndex++;
                        continue;
                    }

                    // Zero speeds add nothing to the sum, and mCount counts only non-zero points,
                    // so the average covers moving points only. Speeds 0, 30, 60 give 90 / 2 = 45.
                    mSpeed += obj.getSpeed();
                    if (obj.getSpeed() != 0)
                        mCount += 1;
                    if (row == null) {
                        Logger.d(TAG, "Create first row point.", false);
                        //Создаем строку и помечаем текущим состоянием (движене/стоянка)
                        row = createRow(obj);
                        lastlat = obj.getLatitude();
                        lastlng = obj.getLongitude();

                        // The first point counts as movement at speed equal to minSpeed. Later
                        // points need a speed strictly above it.
                        if ((obj.getSpeed() != 0) && (obj.getSpeed() >= minSpeed)) {
                            row.setEventType(0);
                            Logger.d(TAG, "Set movement event", false);
                        } else {
                            //Получаем реальное состояние (двигался или стоял?) по времени и скорости
                            row.setEventType(getRealStopState(trackdatalist, minSpeed, pointIndex, obj, TAG));
                        }
                    } else {
                        Logger.d(TAG, "Check next row point.", false);
                        //Переменная указвающая на состояние следующей строки
                        int nextState = 1;
                        if ((obj.getSpeed() != 0) && (obj.getSpeed() > minSpeed)) {
                            //Если после стоянки началось движение
                            if (row.getEventType() == 1) {
                                double distance = ReportViewModel.distanceBetween(obj, row.getLatitude(), row.getLongitude());
                                // Movement within 100 m of where the stop row began is still
                                // treated as a stop, so small position jumps while parked do not
                                // split the stop.
                                if (distance <= 100) {
                                    Logger.d(TAG, "Set stop event. Distance < 100 meters", false);
                                    nextState = 1;
                                } else {
                                    Logger.d(TAG, "Set movement event because distance > 100 m.", false);
                                    isRealStop = true;
                                    nextState = 0;
                                }
                                //Проверяем если стоянка меньше чем 5 минут - то объеденяем
                                long ddate = Commons.dateTimeToLong(obj.getDate(), obj.getTime()) - Commons.dateTimeToLong(row.getBeginDate(), row.getBeginTime());
                                // A stop that ended in real movement (over 100 m away) within 5
                                // minutes of its start is relabelled as movement rather than kept
                                // as a short stop.
                                if ((ddate < 300000) && (nextState == 0)) {
                                    //Меняем состояние строки
                                    Logger.d(TAG, "Change event in row from stop to move. Time less than 5 minutes (" + Commons.getDurationBreakdown(context, ddate) + ")", false);
                                    row.setEventType(0);
                                }
                            } else {
                                Logger.d(TAG, "Current type is movement.", false);
                                isRealStop = true;
                                nextState = 0;
                            }
                        } else {
                            //Если идет стоянка - проверяем сколько стоим (только для первой точки стоянки)
                            if (isRealStop)
                                nextState = getRealStopState(trackdatalist, minSpeed, pointIndex, obj, TAG);
                            // Cleared so the lookahead runs only for the first point of a stop. It
                            // is set again once movement resumes.
                            isRealStop = false;
                        }

                        //Проверяем новая или старая строчка
                        if (!obj.getDate().equalsIgnoreCase(row.getBeginDate())) {
                            Logger.d(TAG, "Set a new event. Change date need.", false);
                            //Обнуляем колличество
                            oil_rate = 0;
                            oilcount = 0;
                            setOilRate(report, row, oil_rate, oilcount);
                            //Сохраняем предидущую строку
                            saveRow(context, rows, row, mSpeed, mCount, avgOilMin, avgOilMax, TAG);
                            //Если дата не совпадает - то создаем новую строчку
                            row = createRow(obj);
                            row.setEventType(nextState);

                            mSpeed = 0;
                            mCount = 0;
                        } else if (row.getEventType() == nextState) {
                            Logger.d(TAG, "Event is old. Change not need.", false);
                            //Если состояние нынешнего и следующего события одинаково
                            // - то меняем значения строки до значений нового объекта
                            if (lastlat != 0 && lastlng != 0) {
                                double distance = ReportViewModel.distanceBetween(obj, lastlat, lastlng);
                                row.setDistance(row.getDistance() + distance);
                            }
                            row.setEndDate(obj.getDate());
                            row.setEndTime(obj.getTime());
                            //Макс скорост
                            row.setMaxSpeed(Math.max(row.getMaxSpeed(), obj.getSpeed()));
                            lastlat = obj.getLatitude();
                            lastlng = obj.getLongitude();

                        } else {
                            Logger.d(TAG, "Set a new event. Change need.", false);
                            //Обнуляем колличество
                            oil_rate = 0;
                            oilcount = 0;
                            setOilRate(report, row, oil_rate, oilcount);
                            //Сохраняем предидущую строку
                            saveRow(context, rows, row, mSpeed, mCount, avgOilMin, avgOilMax, TAG);
                            //Если состояние неодинаково - создаем новую строчку
                            row = createRow(obj);
                            row.setEventType(nextState);
                            mSpeed = 0;
                            mCount = 0;
                        }
                    }
                    Logger.d(TAG, "Rows size = " + rows.size(), false);
                    pointIndex++;
                }

                //Сохраняем последнюю строку
                if (row != null) {
                    //Обнуляем колличество
                    oil_rate = 0;
                    oilcount = 0;
                    setOilRate(report, row, oil_rate, oilcount);
                    //Сохраняем предидущую строку
                    saveRow(context, rows, row, mSpeed, mCount, avgOilMin, avgOilMax, TAG);
                }
            }

            // A tracker with no usable points still gets an empty list. Rows for a null tracker
            // are built but not stored.
            if (device != null)
                data.put(device, rows);
        }

        Logger.v(TAG, "Generate report finished", true);
    }

    public static void saveRow(Context context, List<ReportViewModel.MovementRow> rows, ReportViewModel.MovementRow row, double mSpeed, int mCount, double avgOilMin, double avgOilMax, String TAG) {
        Logger.d(TAG, "Save row to list." + row.getAddress(), false);
        //Рассчитываем среднюю скорость
        if ((row.getEventType() == 0) && mCount != 0 && mSpeed != 0) {
            row.setAvgSpeed(mSpeed / mCount);
            Logger.d(TAG, "Set avg speed to: " + row.getAvgSpeed(), false);
        }

        //Получаем адрес
        row.setAddress(ReportViewModel.getAddress(context, row.getLatitude(), row.getLongitude()));
        Logger.d(TAG, "Set address to: " + row.getAddress(), false);

        //Время события (в мсек.)
        long begintime = Commons.dateTimeToLong(row.getBeginDate(), row.getBeginTime());
        long endtime = Commons.dateTimeToLong(row.getEndDate(), row.getEndTime());
        // dateTimeToLong returns -1 on failure, and then the event time is left unchanged.
        if (begintime != -1 && endtime != -1)
            row.setEventTime(endtime - begintime);

        //Дистанция на стоянках не учитывается
        if (row.getEventType() == 1)
            row.setDistance(0);

        //Расчитываем средний расход
        calcOilRate(row, avgOilMin, avgOilMax);

        //Проверяем, нужна ли ссылка на стороннюю платформу
        boolean is_movon = false;
        // The flag is true when a monitoring platform is set outside the main domain, or when the
        // saved login contains "*". It is passed to every getMapLink call.
        if ((!WebApi.getMonitoringPlatform(context, "").equals("") && !WebApi.equalMainDomain(WebApi.getMonitoringPlatform(context, ""))) || PreferenceManager.getDefaultSharedPreferences(context).getString("pref_lgt_login", "").contains("*"))
            is_movon = true;

        //Запись строки в таблицу с проверкой объединения строк
        if (rows.size() != 0) {
            ReportViewModel.MovementRow lastrow = rows.get(rows.size() - 1);
            //Проверяем состояние старой строки и новой
            if (lastrow.getEventType() == row.getEventType()) {
                //Состояние одинаково
                Logger.d(TAG, "Previous row has equals type. Union two rows.", false);
                lastrow.setEndDate(row.getEndDate());
                lastrow.setEndTime(row.getEndTime());
                lastrow.setDistance(lastrow.getDistance() + row.getDistance());
                lastrow.setEventTime(lastrow.getEventTime() + row.getEventTime());
                // Merged averages are the mean of the two rows, not weighted by time or distance.
                // 40 and 60 give 50, and a third row at 80 then gives 65.
                lastrow.setAvgSpeed((lastrow.getAvgSpeed() + row.getAvgSpeed()) / 2);
                lastrow.setOilRate((lastrow.getOilRate() + row.getOilRate()) / 2);
                lastrow.setMaxSpeed(Math.max(lastrow.getMaxSpeed(), row.getMaxSpeed()));
                //Помечаем ссылку
                ReportViewModel.getMapLink(context, lastrow.getLatitude(), lastrow.getLongitude(), is_movon);
                //Сохраняем
                rows.set(rows.size() - 1, lastrow);
            } else {
                Logger.d(TAG, "Add new row", false);
                //Состояние старой строки и новой различается
                //Проверяем даты и меняем если нужно
                if (lastrow.getEndDate().equalsIgnoreCase(row.getBeginDate())) {
                    //Если даты одинаковы - то для старой строки поменяец дату
                    lastrow.setEndDate(row.getBeginDate());
                    lastrow.setEndTime(row.getBeginTime());
                    //Время события (меняем)
                    long lastbegintime = Commons.dateTimeToLong(lastrow.getBeginDate(), lastrow.getBeginTime());
                    long lastendtime = Commons.dateTimeToLong(lastrow.getEndDate(), lastrow.getEndTime());
                    if (lastbegintime != -1 && lastendtime != -1)
                        lastrow.setEventTime(lastendtime - lastbegintime);
                    //Помечаем последнюю строку ссылкой
                    ReportViewModel.getMapLink(context, lastrow, is_movon);
                    //Сохраняем
                    rows.set(rows.size() - 1, lastrow);
                }
                //Помечаем ссылку
                ReportViewModel.getMapLink(context, row, is_movon);
                //Добавляем новую строку
                rows.add(row);
            }
        } else {
            //Добавляем строку
            rows.add(row);
        }
    }

    //region Отчет по топливу
    public static void setOilRate(Report report, ReportViewModel.MovementRow row, double oil_rate, int ocount) {
        //Расчитываем потрачено топлива для строки
        int oiltype = ReportMethods.getOilType(report);
        // Sets a rate only for oil type 1 with a non-zero count.
        if (report.getReportType() == Report.ReportType.OIL && oiltype == 1 && ocount != 0)
            row.setOilRate(oil_rate / ocount);
    }

    /**
     * Distance is in metres, and the norms are per 100 km. At an average speed of 20 or less the
     * maximum norm is used.
     */
    public static void calcOilRate(ReportViewModel.MovementRow row, double avgOilMin, double avgOilMax) {
        //Расход = расстояние (км) * норма на 100 км / 100; при средней скорости до 20 берем максимальную норму
        if (avgOilMin != 0 && avgOilMax != 0 && row.getDistance() != 0 && row.getOilRate() == 0) {
            if (row.getAvgSpeed() != 0 && row.getAvgSpeed() <= 20)
                row.setOilRate(((row.getDistance() / 1000) * avgOilMax) / 100);
            if (row.getAvgSpeed() != 0 && row.getAvgSpeed() > 20)
                row.setOilRate(((row.getDistance() / 1000) * avgOilMin) / 100);
        }
    }
    //endregion

    //region Вспомогательные
    public static ReportViewModel.MovementRow createRow(DeviceModel obj) {
        // Begin and end are both the point's own date and time. The event type is not set here, so
        // callers must set it.
        ReportViewModel.MovementRow row = new ReportViewModel.MovementRow();
        row.setBeginDate(obj.getDate());
        row.setEndDate(obj.getDate());
        row.setBeginTime(obj.getTime());
        row.setEndTime(obj.getTime());
        row.setLatitude(obj.getLatitude());
        row.setLongitude(obj.getLongitude());
        row.setMaxSpeed(obj.getSpeed());
        return row;
    }

    /**
     * Returns 1 (stop) or 0 (movement). Looks ahead from index pointIndex: if any point within 300000 ms
     * (5 minutes) of deviceModel has speed above minSpeed, the stop is too short and counts as
     * movement.
     */
    public static int getRealStopState(List<DeviceModel> trackdatalist, double minSpeed, int pointIndex, DeviceModel deviceModel, String TAG) {
        int res = 0;
        Logger.d(TAG, "Check event type real state for stop.", false);

        int index = pointIndex;
        // The scan ends at the first point more than 5 minutes after deviceModel, so later points
        // are never examined.
        while ((index < trackdatalist.size())) {
            //Разница между двумя точками
            long ddate = Commons.dateTimeToLong(trackdatalist.get(index).getDate(), trackdatalist.get(index).getTime()) - Commons.dateTimeToLong(deviceModel.getDate(), deviceModel.getTime());

            if (ddate <= 300000) {
                //Если после стоянки есть движение свыше минимального
                if ((trackdatalist.get(index).getSpeed() != 0) && (trackdatalist.get(index).getSpeed() > minSpeed)) {
                    //Стоянка не больше 5 минут игнорируем
                    Logger.d(TAG, "Stop event less then 300 seconds. Set movement event.", false);
                    return res;
                }
                index++;
            } else {
                break;
            }
        }
        //Если стоим больше 5 минут - стоим
        Logger.d(TAG, "Stop event more then 300 seconds. Set stop event.", false);
        res = 1;
        return res;
    }
    //endregion

    /**
     * Builds geozone entry/exit rows for each tracker into geolocRows and returns a success, or a
     * failure that carries the trackers with no available zone. Event type 1 is an entry (INPUT)
     * and 2 is an exit (OUTPUT).
     */
    public static ReportViewModel.ReportResult createGeozoneReport(Context context, Report template,
                                                            List<ReportViewModel.TrackData> data,
                                                            List<ReportViewModel.TrackerZones> zones,
                                                            HashMap<Commons.DeviceInfo, List<ReportViewModel.GeoRow>> geolocRows,
                                                            String Tag, boolean isCancel) {
        Logger.v(Tag, "Generate geozone report.", true);
        List<ReportViewModel.TrackData> data_without_zones = new ArrayList<>();
        // Any other report type skips all processing and returns failure code 1 with the input
        // data unchanged.
        if(template.getReportType() == Report.ReportType.GEOZONE)
        {
            //report settings
            int formType = 0;
            String form = String.valueOf(template.getFields().get("geo_form_type"));
            // An empty setting keeps the default form type 0. Only form type 1 reads the per-zone
            // visibility flags below.
            if(!form.isEmpty()) formType = Integer.parseInt(form);

            int gSortType = 0;
            String filterData = String.valueOf(template.getFields().get("geo_sort_type"));
            if(filterData != null && !filterData.isEmpty())
                gSortType = Integer.parseInt(filterData);

            // Default event mode is 2 when the setting is empty. It is copied onto every generated
            // row.
            int eventMode = 2;
            String geoEventData = String.valueOf(template.getFields().get("geo_event_type"));
            if(!geoEventData.isEmpty()) eventMode = Integer.parseInt(geoEventData);

            boolean zone1_visible = true;
            boolean zone2_visible = true;
            boolean zone3_visible = true;
            boolean zone4_visible = true;
            if(formType == 1)
            {
                try {
                    // Boolean.valueOf yields true only for "true", ignoring case. Any other text,
                    // including "null" for a missing key, gives false.
                    zone1_visible = Boolean.valueOf(String.valueOf(template.getFields().get("geo_zone_1")));
                } catch (Exception e){
                    Logger.e(Tag, "Error of parsing zone1 checked state. Set value off", true);
                    e.printStackTrace();
                }
                try {
                    zone2_visible = Boolean.valueOf(String.valueOf(template.getFields().get("geo_zone_2")));
                } catch (Exception e){
                    Logger.e(Tag, "Error of parsing zone2 checked state. Set value off", true);
                    e.printStackTrace();
                }
                try {
                    zone3_visible = Boolean.valueOf(String.valueOf(template.getFields().get("geo_zone_3")));
                } catch (Exception e){
                    Logger.e(Tag, "Error of parsing zone3 checked state. Set value off", true);
                    e.printStackTrace();
                }
                try {
                    zone4_visible = Boolean.valueOf(String.valueOf(template.getFields().get("geo_zone_4")));
                } catch (Exception e){
                    Logger.e(Tag, "Error of parsing zone4 checked state. Set value off", true);
                    e.printStackTrace();
                }
            }

            // As with the zone flags, only the text "true" turns time calculation on.
            boolean isCalcTime = Boolean.valueOf(String.valueOf(template.getFields().get("geo_time_calc")));

            for (ReportViewModel.TrackData trackData: data) {
                if(isCancel) break;
                if(trackData != null)
                {
                    // The previous point and the latest row belong to this tracker only.
                    DeviceModel prev = null;
                    ReportViewModel.GeoRow geoRow = null;
                    List<DeviceModel> chunk = trackData.getTrackPoints();
                    Commons.DeviceInfo deviceInfo = trackData.getTracker();
                    GeoZone trackerZones = null;
                    boolean contained_zones = false;
                    List<ReportViewModel.GeoRow> deviceRows = new ArrayList<>();
                    //searching available zones
                    if(zones != null && zones.size() != 0)
                    {
                        // Only this tracker's entry is used, and only when it has at least one
                        // available zone.
                        for (ReportViewModel.TrackerZones tZones: zones) {
                            if(tZones != null && tZones.getZones() != null && tZones.getTracker() == deviceInfo)
                            {
                                if(tZones.getZones().getZone1().isAvailable() || tZones.getZones().getZone2().isAvailable() ||
                                   tZones.getZones().getZone3().isAvailable() || tZones.getZones().getZone4().isAvailable())
                                {
                                    trackerZones = tZones.getZones();
                                    contained_zones = true;
                                }
                            }
                        }
                    }

                    // Trackers without an available zone get no rows. Any such tracker makes the
                    // whole result a failure.
                    if(!contained_zones)
                    {
                        Logger.v(Tag, "Tracker not contain available zones. Skipped", true);
                        data_without_zones.add(trackData);
                        continue;
                    }

                    if(chunk != null && chunk.size() != 0)
                    {
                        int i = 0;
                        String startDate = "";
                        String startTime = "";
                        for (DeviceModel point:chunk) {
                            if(isCancel) break;
                            // A point at exactly 0,0 counts as having no position. It is skipped
                            // before i is incremented, so it never becomes "point 0".
                            if(point.getLatitude() == 0 && point.getLongitude() == 0) {
                                Logger.d(Tag, "Null coords. Point skipped", false);
                                continue;
                            }

                            // 0 means outside every zone. Otherwise the value is the zone number
                            // 1..4.
                            int result = getZonePointInside(trackerZones, point);
                            if(result != 0)
                            {
                                Logger.d(Tag, "Point inside zone #" + result + ". Point num = " + i, false);
                                // The first point with coordinates is already inside a zone, so
                                // there is no entry to report. Its date and time are kept so that
                                // the first exit can still measure time inside.
                                if(i == 0) //first processed point, that inside some zone
                                {
                                    Logger.d(Tag, "Tracker turn on inside. Row create skipped.", false);
                                    startTime = point.getTime();
                                    startDate = point.getDate();
                                }
                                else
                                {
                                    Logger.d(Tag, "Tracker inside zone. Event INPUT.", false);
                                    if(prev != null)
                                    {
                                        boolean zoneChanged = false;
                                        // The zone of the previous point is recomputed rather than
                                        // stored, so a direct move from zone 1 to zone 2 gives an
                                        // exit from 1 followed by an entry into 2.
                                        int prevResult = getZonePointInside(trackerZones, prev);
                                        if(prevResult != result)
                                        {
                                            zoneChanged = true;
                                            Logger.d(Tag, "Changed prev zone inside state on new value.", false);
                                            if(prevResult != 0)
                                            {
                                                Logger.d(Tag, "Prev zone state was zone #" + prevResult + ". Set event OUTPUT, and add row", false);
                                                // The comment is 0 when the latest row is an entry
                                                // that this exit closes, and 1 when there is no
                                                // matching entry row.
                                                ReportViewModel.GeoRow prevZoneOutput = createGeoRow(context, zone1_visible,
                                                        zone2_visible, zone3_visible, zone4_visible, isCalcTime, trackerZones,
                                                        point, prevResult, 2, geoRow!=null && geoRow.getEventType() == 1? 0 : 1);
                                                prevZoneOutput.setReportEventMode(eventMode);

                                                //time inside zone
                                                if(geoRow != null && geoRow.getEventType() == 1)
                                                {
                                                    long in_zone_time = Commons.dateTimeToLong(geoRow.getDate(), geoRow.getTime());
                                                    long out_zone_time = Commons.dateTimeToLong(prevZoneOutput.getDate(), prevZoneOutput.getTime());
                                                    // Time inside is the exit stamp minus the entry
                                                    // stamp, in the units of Commons.dateTimeToLong.
                                                    prevZoneOutput.setTimeInside(out_zone_time-in_zone_time);
                                                }
                                                else if(!startTime.isEmpty() && !startDate.isEmpty())
                                                {
                                                    long in_zone_time = Commons.dateTimeToLong(startDate, startTime);
                                                    long out_zone_time = Commons.dateTimeToLong(prevZoneOutput.getDate(), prevZoneOutput.getTime());
                                                    prevZoneOutput.setTimeInside(out_zone_time-in_zone_time);
                                                    // The start-up stamp is cleared after use, so it
                                                    // only measures the first stay.
                                                    startTime = "";
                                                    startDate = "";
                                                }
                                                deviceRows.add(prevZoneOutput);
                                            }
                                        }

                                        // Entries are written only when the zone differs from the
                                        // previous point's zone, so consecutive points in one zone
                                        // add no rows.
                                        if(zoneChanged)
                                        {
                                            Logger.d(Tag, "Prev zone state was zone #" + prevResult + ". Set event INPUT to new zone, and add row", false);
                                            geoRow = createGeoRow(context, zone1_visible, zone2_visible, zone3_visible, zone4_visible, isCalcTime, trackerZones, point, result, 1, 0);
                                            geoRow.setReportEventMode(eventMode);
                                            deviceRows.add(geoRow);
                                        }
                                    }
                                }
                            }
                            else
                            {
                                Logger.d(Tag, "Tracker out of range", false);
                                if(prev != null)
                                {
                                    // Leaving all zones produces an exit only when the previous
                                    // point was inside one.
                                    int prevResult = getZonePointInside(trackerZones, prev);
                                    if(prevResult != 0)
                                    {
                                        Logger.d(Tag, "Prev zone state was zone #" + prevResult + ". Set event OUTPUT, and add row", false);
                                        ReportViewModel.GeoRow prevZoneOutput = createGeoRow(context,
                                                zone1_visible, zone2_visible, zone3_visible, zone4_visible, isCalcTime,
                                                trackerZones, point, prevResult, 2, geoRow!=null && geoRow.getEventType() == 1? 0 : 1);
                                        prevZoneOutput.setReportEventMode(eventMode);

                                        //time inside zone
                                        if(geoRow != null && geoRow.getEventType() == 1)
                                        {
                                            long in_zone_time = Commons.dateTimeToLong(geoRow.getDate(), geoRow.getTime());
                                            long out_zone_time = Commons.dateTimeToLong(prevZoneOutput.getDate(), prevZoneOutput.getTime());
                                            prevZoneOutput.setTimeInside(out_zone_time-in_zone_time);
                                        }
                                        else if(!startTime.isEmpty() && !startDate.isEmpty())
                                        {
                                            long in_zone_time = Commons.dateTimeToLong(startDate, startTime);
                                            long out_zone_time = Commons.dateTimeToLong(prevZoneOutput.getDate(), prevZoneOutput.getTime());
                                            prevZoneOutput.setTimeInside(out_zone_time-in_zone_time);
                                            startTime = "";
                                            startDate = "";
                                        }

                                        // The gap between the last point inside and the first
                                        // point outside decides whether the exit time is trusted.
                                        long prev_time = Commons.dateTimeToLong(prev.getDate(), prev.getTime());
                                        long current_time = Commons.dateTimeToLong(point.getDate(), point.getTime());
                                        long diff = current_time - prev_time;

                                        // 300000 ms is 5 minutes. For example, a 6-minute gap with
                                        // a 150 m jump marks the entry with comment 2 and the exit
                                        // with comment 3.
                                        if(diff > 300000 && ReportViewModel.distanceBetween(point, prev.getLatitude(), prev.getLongitude()) > 100 && geoRow != null) //5 minutes and distance > 100 meter
                                        {
                                            geoRow.setEventComment(2);
                                            deviceRows.set(deviceRows.size()-1, geoRow);
                                            prevZoneOutput.setEventComment(3);
                                            // With a gap, time inside ends at the last point seen
                                            // inside rather than at the first point outside. For
                                            // example, an entry at 10:00, a last inside point at
                                            // 10:20 and a next point at 10:40 give 20 minutes.
                                            long in_zone_time = Commons.dateTimeToLong(geoRow.getDate(), geoRow.getTime());
                                            long out_zone_time = Commons.dateTimeToLong(prev.getDate(), prev.getTime());
                                            prevZoneOutput.setTimeInside(out_zone_time-in_zone_time);
                                        }
                                        deviceRows.add(prevZoneOutput);
                                    }
                                }
                            }
                            i++;
                            prev = point;
                        }
                    }

                    // Rows for a tracker without device info are built but never stored.
                    if(deviceInfo != null)
                    {
                        // Sort type 1 groups rows by zone. Any other value keeps the order in
                        // which the events occurred.
                        if(gSortType == 1)
                        {
                            //sort deviceRows by zone num asc, then date asc, then time asc
                            Collections.sort(deviceRows, new Comparator<ReportViewModel.GeoRow>() {
                                @Override
                                public int compare(ReportViewModel.GeoRow o1, ReportViewModel.GeoRow o2) {
                                    int typeComparator = Integer.compare(o1.getZoneNum(), o2.getZoneNum());
                                    if(typeComparator != 0) return typeComparator;
                                    // Date and time are compared as text, so this gives
                                    // chronological order only when both use fixed-width,
                                    // most-significant-first formats.
                                    int dateComparator = o1.getDate().compareTo(o2.getDate());
                                    if(dateComparator != 0) return dateComparator;
                                    return o1.getTime().compareTo(o2.getTime());
                                }
                            });
                        }

                        // A tracker whose device info equals an earlier one replaces that
                        // tracker's rows.
                        geolocRows.put(deviceInfo, deviceRows);
                    }
                }
            }

            Logger.v(Tag, "Generate report finished", true);
            //returning result
            if(data_without_zones.size() != 0)
                return new ReportViewModel.GeoReportFailure(0, template, data_without_zones);
            return new ReportViewModel.GeoReportSuccess(-1, template, data);
        }
        Logger.v(Tag, "Stop generating geozone report. Report type in template is not geozone", true);
        return new ReportViewModel.GeoReportFailure(1, template, data);
    }

    /**
     * Returns the number of the zone that contains the point, or 0 when the point is outside all
     * zones or either argument is null.
     */
    public static int getZonePointInside(GeoZone zones, DeviceModel point){
        //return zone num, if point inside zone
        int result = 0;
        if(zones != null && point != null)
        {
            if(zones.getZone1() != null && zones.getZone1().isAvailable())
            {
                // The bounds are strict, so a point exactly on an edge counts as outside. Latitude
                // is checked between right and left, and longitude between top and bottom.
                if(point.getLatitude() < zones.getZone1().getLeft() && point.getLatitude() > zones.getZone1().getRight() &&
                        point.getLongitude() > zones.getZone1().getTop() && point.getLongitude() < zones.getZone1().getBottom())
                    result = 1;
            }
            // Zones are tested in order and later matches overwrite earlier ones, so where zones
            // overlap the highest number wins.
            if(zones.getZone2() != null && zones.getZone2().isAvailable())
            {
                if(point.getLatitude() < zones.getZone2().getLeft() && point.getLatitude() > zones.getZone2().getRight() &&
                        point.getLongitude() > zones.getZone2().getTop() && point.getLongitude() < zones.getZone2().getBottom())
                    result = 2;
            }
            if(zones.getZone3() != null && zones.getZone3().isAvailable())
            {
                if(point.getLatitude() < zones.getZone3().getLeft() && point.getLatitude() > zones.getZone3().getRight() &&
                        point.getLongitude() > zones.getZone3().getTop() && point.getLongitude() < zones.getZone3().getBottom())
                    result = 3;
            }
            if(zones.getZone4() != null && zones.getZone4().isAvailable())
            {
                if(point.getLatitude() < zones.getZone4().getLeft() && point.getLatitude() > zones.getZone4().getRight() &&
                        point.getLongitude() > zones.getZone4().getTop() && point.getLongitude() < zones.getZone4().getBottom())
                    result = 4;
            }

        }
        return result;
    }

    /**
     * Builds one report row for the given point and zone number. For a result of 1..4,
     * trackerZones must be non-null.
     */
    public static ReportViewModel.GeoRow createGeoRow(Context context, boolean zone1_visible,
        boolean zone2_visible, boolean zone3_visible, boolean zone4_visible, boolean isCalcTime,
        GeoZone trackerZones, DeviceModel point, int result, int eventType, int eventComment)
    {
        String lgtPlatform = WebApi.getMonitoringPlatform(context, "");
        // && binds tighter than ||. The flag is set either by a non-empty platform that is not the
        // main domain, or by a stored login containing "*", on its own.
        boolean lgtAPIFlag = !lgtPlatform.equals("") && !WebApi.equalMainDomain(lgtPlatform)
                || PreferenceManager.getDefaultSharedPreferences(context).getString("pref_lgt_login", "").contains("*");
        ReportViewModel.GeoRow geoRow = new ReportViewModel.GeoRow();
        // A result outside 1..4 leaves the zone, zone name and shown state unset, but the row is
        // still filled from the point.
        switch (result)
        {
            case 1:{
                geoRow.setZone(trackerZones.getZone1());
                geoRow.setZoneName(trackerZones.getZoneName1());
                geoRow.setShown(zone1_visible);
                break;
            }
            case 2:{
                geoRow.setZone(trackerZones.getZone2());
                geoRow.setZoneName(trackerZones.getZoneName2());
                geoRow.setShown(zone2_visible);
                break;
            }
            case 3:{
                geoRow.setZone(trackerZones.getZone3());
                geoRow.setZoneName(trackerZones.getZoneName3());
                geoRow.setShown(zone3_visible);
                break;
            }
            case 4:{
                geoRow.setZone(trackerZones.getZone4());
                geoRow.setZoneName(trackerZones.getZoneName4());
                geoRow.setShown(zone4_visible);
                break;
            }
        }
        geoRow.setZoneNum(result);
        geoRow.setDate(point.getDate());
        geoRow.setTime(point.getTime());
        geoRow.setEventType(eventType);
        geoRow.setEventComment(eventComment);
        geoRow.setLatitude(point.getLatitude());
        geoRow.setLongitude(point.getLongitude());
        geoRow.setAddress(ReportViewModel.getAddress(context, point.getLatitude(), point.getLongitude()));
        geoRow.setLink(ReportViewModel.getMapLink(context,point.getLatitude(), point.getLongitude(), lgtAPIFlag));
        geoRow.setCalcTime(isCalcTime);
        return geoRow;
    }

    /**
     * Ф-я генерации моточасов.
     *
     * @param cntx - {@link Context} контекст запуска.
     * @param report - {@link Report} шаблон отчета.
     * @param trackList - {@link List} список треков
     * @param reportResult - {@link HashMap} результат генерации.
     * @param logTag - тег для лога.
     * @param needCancel - признак отмены генерации.
     * @return - {@link ReportViewModel.ReportResult} структура резкльтата генерации.
     */
    public static ReportViewModel.ReportResult createMotoReport(Context cntx, Report report, List<ReportViewModel.TrackData> trackList,
                                                                HashMap<Commons.DeviceInfo, List<ReportViewModel.MotoRow>> reportResult,
                                                                String logTag, boolean needCancel) {

        Logger.v(logTag, "Generate moto-hours report.", true);

        List<ReportViewModel.TrackData> invalidTracks = new ArrayList<>();

        String monitPlat = WebApi.getMonitoringPlatform(cntx, "");
        boolean isCustomHost = false;

        // Map links use the custom-host form when the monitoring platform is set to something
        // other than the main domain, or when the saved login contains '*'.
        if (!monitPlat.equals("") && !WebApi.equalMainDomain(monitPlat)) {
            isCustomHost = true;
        }

        if (PreferenceManager.getDefaultSharedPreferences(cntx)
                .getString("pref_lgt_login", "").contains("*")) {
            isCustomHost = true;
        }

        if (report.getReportType() == Report.ReportType.MOTO_HOURS) {
            // Имя параметра двигателя
            String param_name = String.valueOf(report.getFields().get("moto_param_name"));
            // Failure code 2 means no engine parameter name. Code 1 below means the template is
            // not a moto-hours report. Code 0 means some tracks were rejected.
            if (param_name.isEmpty()) {
                return new ReportViewModel.MotoReportFailure(2, report, trackList);
            }

            // Значение параметра для вкл. двигателя
            int engine_on_code = 1;
            // An empty or unparseable value keeps the default: 1 for engine on, 0 for engine off,
            // -1 for the alternative signal. Parse errors are only logged.
            String paramValue = String.valueOf(report.getFields().get("moto_engine_on"));
            if (!paramValue.isEmpty()) {
                try {
                    engine_on_code = Integer.parseInt(paramValue);
                } catch (NumberFormatException ex) {
                    Logger.e(logTag, "Error of parsing Engine ON value. " + ex.getMessage(), true);
                }
            }

            // Значение параметра для выкл. двигателя
            int engine_off_code = 0;
            String paramValue2 = String.valueOf(report.getFields().get("moto_engine_off"));
            if (!paramValue2.isEmpty()) {
                try {
                    engine_off_code = Integer.parseInt(paramValue2);
                } catch (NumberFormatException ex) {
                    Logger.e(logTag, "Error of parsing Engine OFF value. " + ex.getMessage(), true);
                }
            }

            // Значение параметра для альтернативного сигнала
            int engine_on_right = -1;
            String paramValue3 = String.valueOf(report.getFields().get("moto_more_value"));
            if (!paramValue3.isEmpty()) {
                try {
                    engine_on_right = Integer.parseInt(paramValue3);
                } catch (NumberFormatException ex) {
                    Logger.e(logTag, "Error of parsing Engine more field value. " + ex.getMessage(), true);
                }
            }

            // Минимальная скорость движения
            double min_speed = 3;

            // Список текущих записей
            List<ReportViewModel.MotoRow> motoRows = null;

            // min_speed is declared outside this loop, so a value parsed for one track carries into
            // the next.
            main:
            for (ReportViewModel.TrackData track : trackList) {

                if (needCancel) {
                    break;
                }

                if (track == null) {
                    continue;
                }

                List<DeviceModel> trackPoints = track.getTrackPoints();
                Commons.DeviceInfo tracker = track.getTracker();

                motoRows = new ArrayList<>();

                // Суммы параметров моточасов если требуется
                double walk_path = 0; // путь

                // Таймеры
                long walk_start = 0; // Начало движения
                long walk_stop = 0;  // Окончание движения

                // Промежуторные координаты
                double last_x = 0.0;
                double last_y = 0.0;

                // Последняя запись
                ReportViewModel.MotoRow lastRow = null;

                // Минимальная скорость движения из шаблона
                String engineSpeed = String.valueOf(report.getFields().get("move_min_speed"));
                // A missing or unparseable value leaves min_speed at its previous value, which
                // starts at 3.
                if (!engineSpeed.isEmpty()) {
                    try {
                        min_speed = Double.parseDouble(engineSpeed);
                    } catch (NumberFormatException ex) {
                        Logger.e(logTag, "Error of converting min speed value. Error: " + ex.getMessage(), true);
                    }
                }

                // Если точек трека не оказалось, записываем пустой список
                if (trackPoints == null || trackPoints.size() == 0) {
                    // A track without points still gets an empty row list in the moto report. In
                    // the stats report such a track gets no entry at all.
                    if (tracker != null) {
                        reportResult.put(tracker, motoRows);
                    }
                    continue;
                }

                // Если порт двигателя отсутствует во всех точках, прерываем генерацию
                if (trackPoints.size() > 1) {

                    boolean isCheckLimitPassed = true;

                    for (DeviceModel point : trackPoints) {
                        if (isFieldPresent(param_name, point) == 0) {
                            isCheckLimitPassed = false;
                            break;
                        }
                    }

                    if (isCheckLimitPassed) {
                        Logger.v(logTag, "Skip generating report for device " + track.getTracker().getImei() + ". No engine port in request.", true);
                        invalidTracks.add(track);
                        // This ends the whole loop. Tracks after this one get no entry in
                        // reportResult, and the method returns failure code 0 with only this
                        // track. The check runs only for tracks with more than one point, and it
                        // fires when isFieldPresent returns non-zero for every point.
                        break main;
                    }
                }

                // Текущая запись
                ReportViewModel.MotoRow row = null;

                // Количесво измерений
                int meas_count = 0;

                // Сумма скоростей
                double speed_sum = 0;

                // Цикл по всем точкам
                for (DeviceModel point : trackPoints) {
                    if (needCancel) {
                        break;
                    }

                    // Проверяем нулевые координаты
                    if (point.getLatitude() == 0.0 && point.getLongitude() == 0.0) {
                        // Points at exactly 0,0 are skipped and do not update the last coordinates
                        // or lastPoint.
                        Logger.d(logTag, "Null coords. Point skipped", false);
                        continue;
                    }

                    // Если в какой-то момент времени сработало следующее условие, мы записываем в новую строку значения показаний
                    boolean engineOn = ReportViewModel.isEngineStart(engine_on_code, engine_off_code, engine_on_right, getValueFromInputPort(point, param_name, logTag));
                    if (engineOn) {
                        Logger.d(logTag, "Engine ON. Write values to row.", false);

                        // Записи еще нет
                        if (row == null) {
                            Logger.d(logTag, "Create first row point.", false);

                            // Создаем новую строку
                            row = createMotoRow(cntx, point, isCustomHost);

                        } else {
                            Logger.d(logTag, "Set end values on row point.", false);

                            // Если запись уже создана - то только записываем последние координаты
                            setMotoRowEndValues(row, point);

                            // Записываем максимальную скорость если текущая больше ранее записанной
                            row.setMaxSpeed(Math.max(row.getMaxSpeed(), point.getSpeed()));
                        }

                        // Берем в расчет скорости движения
                        if (point.getSpeed() != 0 && point.getSpeed() > min_speed) {
                            // Only points faster than min_speed (strictly greater) count toward
                            // the average speed, the distance and moving time.
                            meas_count++;
                            speed_sum += point.getSpeed();

                            // Distance is added only when the previous engine-on point is known
                            // and non-zero. last_x/last_y are updated at every engine-on point,
                            // slow ones included, so each step is measured from the previous
                            // engine-on point.
                            if (last_x != 0 && last_y != 0) {
                                walk_path += ReportViewModel.distanceBetween(point, last_x, last_y);
                            }

                            if (walk_start == 0) {
                                walk_start = Commons.dateTimeToLong(point.getDate(), point.getTime());
                            }

                            // walk_start holds the first fast point of a run and walk_stop the
                            // latest one. Fast points at 1000, 5000 and 9000 followed by a slow
                            // one add 8000 of moving time.
                            walk_stop = Commons.dateTimeToLong(point.getDate(), point.getTime());
                        } else {

                            if (walk_start != 0) {
                                // A slow engine-on point closes the current moving run. The
                                // engine-off branch below does the same.
                                row.setMoveTime(row.getMoveTime() + (walk_stop - walk_start));
                                walk_start = 0;
                                walk_stop = 0;
                            }
                        }

                        // Записываем координаты текущей итеррации
                        last_x = point.getLatitude();
                        last_y = point.getLongitude();
                    }
                    // The track's last point also closes a row that is still open, so an engine
                    // still on at the end of the track keeps its run.
                    if (!engineOn || point == trackPoints.get(trackPoints.size() - 1)) {

                        // Если сигнал двигателя выключен, записываем значения в новую запись дня
                        Logger.d(logTag, "Engine OFF. Write row to report", false);

                        // Engine-off points before any engine-on point are ignored.
                        if (row == null) {
                            continue;
                        }

                        // Если запись уже существует - дописываем в нее значения
                        if (walk_start != 0) {
                            row.setMoveTime(row.getMoveTime() + (walk_stop - walk_start));
                            walk_start = 0;
                            walk_stop = 0;
                        }

                        // Вычисляем время работы двигателя
                        long beginTimeInMillis = Commons.dateTimeToLong(row.getBeginDate(), row.getBeginTime());
                        long endTimeInMillis = Commons.dateTimeToLong(row.getEndDate(), row.getEndTime());

                        // Сеттим время работы двигателя
                        row.setMotoTime(endTimeInMillis - beginTimeInMillis);

                        if (lastRow != null) {
                            row.setStartMotoTime(lastRow.getStopMotoTime());
                            row.setTimeBetween(Commons.dateTimeToLong(row.getBeginDate(), row.getBeginTime()) -
                                    Commons.dateTimeToLong(lastRow.getEndDate(), lastRow.getEndTime()));
                        } else {
                            row.setStartMotoTime(0);
                            row.setTimeBetween(0);
                        }
                        // Engine time is cumulative across rows. If the previous kept row stopped
                        // at 300000 and this row ran 200000, it starts at 300000 and stops at
                        // 500000.
                        row.setStopMotoTime(row.getStartMotoTime() + row.getMotoTime());
                        // Standing time with the engine on is engine time minus moving time. For
                        // example, 600000 minus 240000 gives 360000.
                        row.setStopTime(row.getMotoTime() - row.getMoveTime());

                        // В конце делаем расчет среднего значения скорости
                        if (meas_count != 0) {
                            row.setAvgSpeed(speed_sum / meas_count);
                        } else {
                            row.setAvgSpeed(0.0);
                        }
                        row.setMeasCount(meas_count);

                        // Устанавливаем пройденный путь
                        row.setDistance(walk_path);

                        // Устанавливаем последние координаты
                        row.setEndAddress(ReportViewModel.getAddress(cntx, point.getLatitude(), point.getLongitude()));
                        // The end address and link use this engine-off point, while the end date,
                        // time and coordinates stay at the last engine-on point set by
                        // setMotoRowEndValues.
                        row.setEndLink(ReportViewModel.getMapLink(cntx, point.getLatitude(), point.getLongitude(), isCustomHost));

                        // A row with zero engine time is dropped. A row that starts more than
                        // 10000 after the previous kept row ends (in Commons.dateTimeToLong units)
                        // becomes a new row. A closer one is merged into the last row. The first
                        // row of a run always has timeBetween 0, so it lands in the else branch
                        // and is added only because motoRows is empty.
                        if (row.getMotoTime() != 0) {
                            if (row.getTimeBetween() > 10000) {
                                motoRows.add(row);
                                lastRow = row;
                            } else {
                                if (motoRows.size() != 0) {
                                    ReportViewModel.MotoRow prevRow = motoRows.get(motoRows.size() - 1);
                                    // prevRow is the same object that lastRow points to, so
                                    // joinRows extends it in place and later timeBetween values
                                    // are measured from the merged end. The set call stores that
                                    // same object back.
                                    joinRows(row, prevRow);
                                    motoRows.set(motoRows.size() - 1, prevRow);
                                } else {
                                    motoRows.add(row);
                                    lastRow = row;
                                }
                            }
                        }

                        // Сбрасываем все счетчики
                        row = null;
                        // Distance, count and speed sum restart with each row. The walk timers
                        // were already cleared above when a run was open.
                        walk_path = 0;
                        meas_count = 0;
                        speed_sum = 0;
                    }
                }

                if (tracker != null) {
                    reportResult.put(tracker, motoRows);
                }
            }

            Logger.v(logTag, "Generate report finished", true);
        } else {
            Logger.v(logTag, "Stop generating moto-hours report. Report type in template is not moto-hours", true);
            return new ReportViewModel.MotoReportFailure(1, report, trackList);
        }

        if (invalidTracks.size() != 0) {
            return new ReportViewModel.MotoReportFailure(0, report, invalidTracks);
        } else {
            return new ReportViewModel.MotoReportSuccess(-1, report, trackList);
        }
    }

    public static ReportViewModel.MotoRow createMotoRow(Context cntx, DeviceModel point, boolean isCustomHost) {

        // Создаем новую строку
        ReportViewModel.MotoRow row = new ReportViewModel.MotoRow();

        // Записываем значение времени начала
        row.setBeginDate(point.getDate());
        row.setBeginTime(point.getTime());

        // Записываем значение координат начала
        row.setBeginLatitude(point.getLatitude());
        row.setBeginLongitude(point.getLongitude());

        // Генерируем адрес и ссылку
        row.setBeginAddress(ReportViewModel.getAddress(cntx, row.getBeginLatitude(), row.getBeginLongitude()));
        row.setBeginLink(ReportViewModel.getMapLink(cntx, row.getBeginLatitude(), row.getBeginLongitude(), isCustomHost));

        // Записываем значение времени и координат конца для начальной строки
        setMotoRowEndValues(row, point);

        // Сеттим максимальную скорость для первой записи
        row.setMaxSpeed(point.getSpeed());

        return row;
    }

    public static void setMotoRowEndValues(ReportViewModel.MotoRow row, DeviceModel point) {

        row.setEndDate(point.getDate());
        row.setEndTime(point.getTime());

        row.setEndLatitude(point.getLatitude());
        row.setEndLongitude(point.getLongitude());
    }

    public static void joinRows(ReportViewModel.MotoRow row, ReportViewModel.MotoRow lastRow) {

        // Переносим время и дату конца из row в lastRow
        // И массу промежуточных данных
        lastRow.setEndDate(row.getEndDate());
        lastRow.setEndTime(row.getEndTime());
        lastRow.setEndLatitude(row.getEndLatitude());
        lastRow.setEndLongitude(row.getEndLongitude());
        lastRow.setEndAddress(row.getEndAddress());
        lastRow.setEndLink(row.getEndLink());
        lastRow.setMotoTime(lastRow.getMotoTime() + row.getMotoTime());
        lastRow.setMoveTime(lastRow.getMoveTime() + row.getMoveTime());
        lastRow.setStopTime(lastRow.getStopTime() + row.getStopTime());
        // The stop value is rebuilt from the kept row's start plus the summed engine time. For
        // example, start 300000 plus motoTime 200000 plus 150000 gives 650000.
        lastRow.setStopMotoTime(lastRow.getStartMotoTime() + lastRow.getMotoTime());
        lastRow.setDistance(lastRow.getDistance() + row.getDistance());
        lastRow.setMaxSpeed(Math.max(lastRow.getMaxSpeed(), row.getMaxSpeed()));
        // The two averages are weighted by their measurement counts: 30 over two points and 60
        // over one give 40.
        int measCount = lastRow.getMeasCount() + row.getMeasCount();
        lastRow.setAvgSpeed(measCount != 0 ? (lastRow.getAvgSpeed() * lastRow.getMeasCount() + row.getAvgSpeed() * row.getMeasCount()) / measCount : 0);
        lastRow.setMeasCount(measCount);
    }

    /**
     * Ф-я генерации статистики посещения объектов.
     *
     * @param context - {@link Context} контекст запуска.
     * @param report - {@link Report} шаблон отчета.
     * @param trackList - {@link List} список треков
     * @param statObjects - {@link StatObjects}
     * @param reportResult - {@link HashMap} результат генерации.
     * @param logTag - тег для лога.
     * @param needCancel - признак отмены генерации.
     * @return - {@link ReportViewModel.ReportResult} структура резкльтата генерации.
     */
    public static ReportViewModel.ReportResult createStatReport(Context context, final Report report, final List<ReportViewModel.TrackData> trackList, final StatObjects statObjects,
                                                                HashMap<Commons.DeviceInfo, List<ReportViewModel.StatRow>> reportResult, String logTag, boolean needCancel) {

        Logger.v(logTag, "Generate stat report.", true);

        List<ReportViewModel.TrackData> invalidTracks = new ArrayList<>();

        String monitPlat = WebApi.getMonitoringPlatform(context, "");
        boolean isCustomHost = false;

        if (!monitPlat.equals("") && !WebApi.equalMainDomain(monitPlat)) {
            isCustomHost = true;
        }

        if (PreferenceManager.getDefaultSharedPreferences(context)
                .getString("pref_lgt_login", "").contains("*")) {
            isCustomHost = true;
        }

        Set<String> modeSet = new HashSet<>();
        List<StatObject> objectList = new ArrayList<>();

        if (report.getReportType() == Report.ReportType.STATS) {

            int stateMode = 0;
            // A missing setting reads as "" and keeps its default.
            String state = String.valueOf(report.getFields().getOrDefault("stat_report_type", ""));
            if (state != null && !state.isEmpty()) {
                // These parses are not wrapped in try, so a non-numeric stat_report_type,
                // stat_calc_type or stat_radius throws NumberFormatException out of this method.
                stateMode = Integer.parseInt(state);
            }

            int gcMode = 0;
            String gcStr = String.valueOf(report.getFields().getOrDefault("stat_calc_type", ""));
            if (gcStr != null && !gcStr.isEmpty()) {
                gcMode = Integer.parseInt(gcStr);
            }

            double geofenceRadius = 1.0;
            String geof_radius = String.valueOf(report.getFields().getOrDefault("stat_radius", ""));
            if (geof_radius != null && !geof_radius.isEmpty()) {
                geofenceRadius = Double.parseDouble(geof_radius);
            }

            String stParam = (String) report.getFields().get("stat_obj_assinged");
            if (stParam != null && !stParam.isEmpty()) {
                Gson gson = new Gson();
                try {
                    // Selected object ids are compared as strings against
                    // String.valueOf(obj.getId()). If the JSON cannot be read, gcMode switches to
                    // 1 and every object is reported.
                    modeSet = gson.fromJson(stParam, Set.class);
                } catch (Exception ex) {
                    Logger.e(logTag, "Error of load selected stat objects from json. Set all objects state mode.", true);
                    ex.printStackTrace();
                    gcMode = 1;
                }
            }

            if (statObjects != null && statObjects.getList() != null) {
                objectList.addAll(statObjects.getList());
            }

            for (ReportViewModel.TrackData track : trackList) {
                if (needCancel) {
                    break;
                }

                if (track == null) {
                    continue;
                }

                List<DeviceModel> trackPoints = track.getTrackPoints();
                Commons.DeviceInfo devInfo = track.getTracker();

                List<ReportViewModel.StatRow> statRows = new ArrayList<>();

                // Последняя точка координат
                // lastPoint starts at null for each track, so the first valid point of a track
                // has nothing before it.
                DeviceModel lastPoint = null;

                // Если точек трека не оказалось
                if (trackPoints == null || trackPoints.size() == 0) {
                    continue;
                }

                // Событие последнего пересечения
                ReportViewModel.StatEvent lastEvent = null;

                // Режим выбранной геозоны
                if (stateMode == 0) {

                    // Выбранные зоны
                    for (StatObject obj : objectList) {

                        // Режим выделения
                        if (gcMode == 0) {

                            // Првоеряем, что обрабатываем нужную нам геозону
                            for (String mode : modeSet) {
                                // gcMode 0 makes a row only for objects whose id is in modeSet.
                                // Any other value makes a row for every object.
                                if (mode.equals(String.valueOf(obj.getId()))) {
                                    ReportViewModel.StatRow row = new ReportViewModel.StatRow();
                                    row.setName(obj.getName());
                                    row.setLatitude(obj.getLat());
                                    row.setLongitude(obj.getLon());

                                    row.setAddress(ReportViewModel.getAddress(context, row.getLatitude(), row.getLongitude()));
                                    row.setLink(ReportViewModel.getMapLink(context, row.getLatitude(), row.getLongitude(), isCustomHost));

                                    row.setRadius(geofenceRadius);

                                    statRows.add(row);
                                    break;
                                }
                            }
                        } else {
                            // Всегда добавляем геозоны
                            ReportViewModel.StatRow row = new ReportViewModel.StatRow();
                            row.setName(obj.getName());
                            row.setLatitude(obj.getLat());
                            row.setLongitude(obj.getLon());

                            row.setAddress(ReportViewModel.getAddress(context, row.getLatitude(), row.getLongitude()));
                            row.setLink(ReportViewModel.getMapLink(context, row.getLatitude(), row.getLongitude(), isCustomHost));

                            row.setRadius(geofenceRadius);
                            statRows.add(row);
                        }
                    }

                    // Текущая строка отчета
                    for (DeviceModel point : trackPoints) {
                        if (needCancel) {
                            break;
                        }

                        // Проверяем нулевые координаты
                        if (point.getLatitude() == 0.0 && point.getLongitude() == 0.0) {
                            Logger.d(logTag, "Null coords. Point skipped", false);
                            continue;
                        }

                        // Each zone keeps its own events. An entry is recorded when this point is
                        // inside and the previous one was not. The null lastPoint case also marks
                        // the event as started inside.
                        for (ReportViewModel.StatRow row : statRows) {
                            // Если маркер в радиусе
                            if (isInRadius(row, point)) {

                                // Важно - создание нового события !!!
                                if (lastPoint == null) {
                                    lastEvent = row.createEvent();

                                    // Заменяем события начала
                                    lastEvent.setStartDate(point.getDate());
                                    lastEvent.setStartTime(point.getTime());

                                    // Заменяем координаты входа в зону
                                    lastEvent.setInputLat(point.getLatitude());
                                    lastEvent.setInputLon(point.getLongitude());

                                    // Устанавливаем адреса
                                    lastEvent.setInputAddress(ReportViewModel.getAddress(context, lastEvent.getInputLat(), lastEvent.getInputLon()));
                                    lastEvent.setInputLink(ReportViewModel.getMapLink(context, lastEvent.getInputLat(), lastEvent.getInputLon(), isCustomHost));

                                    // Маркер начал в радиусе
                                    lastEvent.setStartInRadius(true);

                                } else {
                                    // Случай, если маркер попал в радиус
                                    if (!isInRadius(row, lastPoint)) {
                                        lastEvent = row.createEvent();

                                        // Заменяем события начала
                                        lastEvent.setStartDate(point.getDate());
                                        lastEvent.setStartTime(point.getTime());

                                        // Заменяем координаты входа в зону
                                        lastEvent.setInputLat(point.getLatitude());
                                        lastEvent.setInputLon(point.getLongitude());

                                        // Устанавливаем адреса
                                        lastEvent.setInputAddress(ReportViewModel.getAddress(context, lastEvent.getInputLat(), lastEvent.getInputLon()));
                                        lastEvent.setInputLink(ReportViewModel.getMapLink(context, lastEvent.getInputLat(), lastEvent.getInputLon(), isCustomHost));
                                    }
                                }
                            } else {
                                // Дата и время конца, если маркер вышел из радиуса
                                if (lastPoint != null) {
                                    ReportViewModel.StatEvent ev = row.getLastEvent();
                                    // An exit closes only the zone's most recent event, and only
                                    // when the previous point was inside. timeInside is stop minus
                                    // start, so start 1000 and stop 61000 give 60000.
                                    if (ev != null && isInRadius(row, lastPoint)) {
                                        ev.setStopDate(point.getDate());
                                        ev.setStopTime(point.getTime());

                                        // Устанавливаем координаты
                                        ev.setOutputLat(point.getLatitude());
                                        ev.setOutputLon(point.getLongitude());

                                        // Записываем адреса и геоссылки
                                        ev.setOutputAddress(ReportViewModel.getAddress(context, ev.getOutputLat(), ev.getOutputLon()));
                                        ev.setOutputLink(ReportViewModel.getMapLink(context, ev.getOutputLat(), ev.getOutputLon(), isCustomHost));

                                        // Записываем время
                                        long firstDate = Commons.dateTimeToLong(ev.getStartDate(), ev.getStartTime());
                                        long lastDate = Commons.dateTimeToLong(ev.getStopDate(), ev.getStopTime());

                                        ev.setTimeInside(lastDate - firstDate);
                                    }
                                }
                            }
                        }

                        // Сохраняем прошлую точку координат
                        lastPoint = point;
                    }

                } else {
                    // This can never be true here, since empty tracks were skipped above.
                    if (trackPoints.size() == 0) {
                        continue;
                    }

                    // Строка отчета по устройству
                    ReportViewModel.StatRow timerRow = new ReportViewModel.StatRow();
                    timerRow.setName(devInfo.GetDeviceName());
                    timerRow.setImei(devInfo.getImei());

                    // Единственная геозона - запоминаем в "базу"
                    ReportViewModel.StatRow zoneRow = new ReportViewModel.StatRow();

                    // The inner break exits only the modeSet loop, so when several objects match,
                    // the last matching object in objectList becomes the zone.
                    for (StatObject obj : objectList) {
                        for (String mode : modeSet) {
                            if (mode.equals(String.valueOf(obj.getId()))) {

                                zoneRow.setName(obj.getName());
                                zoneRow.setLatitude(obj.getLat());
                                zoneRow.setLongitude(obj.getLon());

                                zoneRow.setAddress(ReportViewModel.getAddress(context, zoneRow.getLatitude(), zoneRow.getLongitude()));
                                zoneRow.setLink(ReportViewModel.getMapLink(context, zoneRow.getLatitude(), zoneRow.getLongitude(), isCustomHost));

                                zoneRow.setRadius(geofenceRadius);
                                break;
                            }
                        }
                    }

                    ReportViewModel.StatEvent timerEvent = null;

                    // This loop does not check needCancel. Cancellation is seen only at the next
                    // track.
                    for (DeviceModel point : trackPoints) {

                        // Проверяем нулевые координаты
                        if (point.getLatitude() == 0.0 && point.getLongitude() == 0.0) {
                            Logger.d(logTag, "Null coords. Point skipped", false);
                            continue;
                        }

                        // Если маркер в радиусе
                        if (isInRadius(zoneRow, point)) {

                            // Важно - создание нового события !!!
                            if (lastPoint == null) {
                                timerEvent = timerRow.createEvent();

                                // Заменяем события начала
                                timerEvent.setStartDate(point.getDate());
                                timerEvent.setStartTime(point.getTime());

                                // Заменяем координаты входа в зону
                                timerEvent.setInputLat(point.getLatitude());
                                timerEvent.setInputLon(point.getLongitude());

                                // Устанавливаем адреса
                                timerEvent.setInputAddress(ReportViewModel.getAddress(context, timerEvent.getInputLat(), timerEvent.getInputLon()));
                                timerEvent.setInputLink(ReportViewModel.getMapLink(context, timerEvent.getInputLat(), timerEvent.getInputLon(), isCustomHost));

                                // Маркер начал в радиусе
                                timerEvent.setStartInRadius(true);

                            } else {
                                // Случай, если маркер попал в радиус
                                if (!isInRadius(zoneRow, lastPoint)) {
                                    timerEvent = timerRow.createEvent();

                                    // Заменяем события начала
                                    timerEvent.setStartDate(point.getDate());
                                    timerEvent.setStartTime(point.getTime());

                                    // Заменяем координаты входа в зону
                                    timerEvent.setInputLat(point.getLatitude());
                                    timerEvent.setInputLon(point.getLongitude());

                                    // Устанавливаем адреса
                                    timerEvent.setInputAddress(ReportViewModel.getAddress(context, timerEvent.getInputLat(), timerEvent.getInputLon()));
                                    timerEvent.setInputLink(ReportViewModel.getMapLink(context, timerEvent.getInputLat(), timerEvent.getInputLon(), isCustomHost));
                                }
                            }
                        } else {
                            // Дата и время конца, если маркер вышел из радиуса
                            if (lastPoint != null) {
                                ReportViewModel.StatEvent ev = timerRow.getLastEvent();
                                if (ev != null && isInRadius(zoneRow, lastPoint)) {
                                    ev.setStopDate(point.getDate());
                                    ev.setStopTime(point.getTime());

                                    // Устанавливаем координаты
                                    ev.setOutputLat(point.getLatitude());
                                    ev.setOutputLon(point.getLongitude());

                                    // Записываем адреса и геоссылки
                                    ev.setOutputAddress(ReportViewModel.getAddress(context, ev.getOutputLat(), ev.getOutputLon()));
                                    ev.setOutputLink(ReportViewModel.getMapLink(context, ev.getOutputLat(), ev.getOutputLon(), isCustomHost));

                                    // Записываем время
                                    long firstDate = Commons.dateTimeToLong(ev.getStartDate(), ev.getStartTime());
                                    long lastDate = Commons.dateTimeToLong(ev.getStopDate(), ev.getStopTime());

                                    ev.setTimeInside(lastDate - firstDate);
                                }
                            }
                        }

                        // Сохраняем прошлую точку координат
                        lastPoint = point;
                    }

                    // In this mode each device gets a single row named after the device, and its
                    // events record visits to the one selected zone.
                    statRows.add(timerRow);
                }

                // Without device info the rows are built but not stored.
                if (devInfo != null) {
                    reportResult.put(devInfo, statRows);
                }
            }

            Logger.v(logTag, "Generate report finished", true);
        } else {
            Logger.v(logTag, "Stop generating stat report.", true);
            return new ReportViewModel.GeoReportFailure(1, report, trackList);
        }

        // Если существовали треки, которые нельзя обработать
        if (invalidTracks.size() != 0) {
            // invalidTracks is only read here. Entries make this a stats failure with code 1, the
            // same code as the wrong-type failure above.
            return new ReportViewModel.StatReportFailure(1, report, invalidTracks);
        } else {
            return new ReportViewModel.GeoReportSuccess(-1, report, trackList);
        }
    }

    // Проверка на вхождение в радиус (радиус строки в километрах)
    public static boolean isInRadius(ReportViewModel.StatRow row, DeviceModel point) {

        // The row radius is in kilometres: 1.0 becomes 1000 and 1.5 becomes 1500, compared against
        // distanceBetween. Points exactly on the boundary count as inside.
        float radius = (float)row.getRadius() * 1000;

        return (row != null && point != null)
                && (ReportViewModel.distanceBetween(point, row.getLatitude(), row.getLongitude()) <= radius);
    }

    public static ReportViewModel.ReportResult createParamReport(final Context mContext, final Report report, final List<ReportViewModel.TrackData> trackPointList, HashMap<Commons.DeviceInfo, List<ReportViewModel.ParamRow>> resultCache, final String Tag, boolean cancelReport) {
        Logger.v(Tag, "Generate param report.", true);
        final List<ReportViewModel.TrackData> errorTrackers = new ArrayList<>();
        List<String> listNames = new ArrayList<>();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        boolean isCustomHost;
        String monitoringPlatform = WebApi.getMonitoringPlatform(mContext, "");
        // Decides the flag passed to every getMapLink call. It is true for a non-empty platform
        // that is not the main domain, or for a login containing "*".
        if ((!monitoringPlatform.equals("") && !WebApi.equalMainDomain(monitoringPlatform)) || preferences.getString("pref_lgt_login", "").contains("*"))
            isCustomHost = true;
        else
            isCustomHost = false;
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
            int calcMethod = -1;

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
                        // field sets calcMethod only while it is still -1.
                        calcMethod = 2;
                    }
                }

                String minParameter = String.valueOf(report.getFields().get("param_min_value"));
                if (minParameter != null && !minParameter.isEmpty()) {
                    minParam = Integer.parseInt(minParameter);
                    if (!cbRange) {
                        if (calcMethod == -1)
                            calcMethod = 0;
                    }
                }
                String maxParameter = String.valueOf(report.getFields().get("param_max_value"));
                if (maxParameter != null && !maxParameter.isEmpty()) {
                    maxParam = Integer.parseInt(maxParameter);
                    if (!cbRange) {
                        if (calcMethod == -1)
                            calcMethod = 1;
                    }
                }

                String deviationParameter = String.valueOf(report.getFields().get("param_deviation"));
                if (deviationParameter != null && !deviationParameter.isEmpty()) {
                    deviationParam = Integer.parseInt(deviationParameter);
                    if (!cbRange) {
                        if (calcMethod == -1) {
                            calcMethod = 3;
                            // Deviation mode resets the group-mode settings to their defaults.
                            // Only the group branch reads them.
                            avgCheck = false;
                            interval = 300000L;
                        }
                    }
                }
            }
            for (ReportViewModel.TrackData trackData : trackPointList) {
                // cancelReport is a value parameter, fixed for the whole call. When true, no
                // tracker is processed and resultCache is left untouched.
                if (cancelReport) {
                    break;
                }
                // Each tracker starts without a previous point. It serves both the deviation
                // check and the group day-change test.
                DeviceModel previousData = null;
                if (trackData != null) {
                    List<DeviceModel> currentTrackerPoints = trackData.getTrackPoints();
                    Commons.DeviceInfo tracker = trackData.getTracker();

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
                                        if (calcMethod == 0) {
                                            double valueParam = 0;
                                            try {
                                                // A missing field reads as 0 and
                                                // is still compared against the limit.
                                                valueParam = getValueFromInputPort(data, stringParam, Tag);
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
                                                paramRow.setCalcMethod(calcMethod);
                                                paramRow.setCondition("Min < " + String.format("%.2f", (double) minParam));
                                                paramRow.setParamName(stringParam);
                                                paramRow.setParamValue(valueParam);
                                                paramRow.setDate(data.getDate());
                                                paramRow.setTime(data.getTime());
                                                paramRow.setLatitude(data.getLatitude());
                                                paramRow.setLongitude(data.getLongitude());
                                                paramRow.setAddress(ReportViewModel.getAddress(mContext, data.getLatitude(), data.getLongitude()));
                                                paramRow.setLink(ReportViewModel.getMapLink(mContext, data.getLatitude(), data.getLongitude(), isCustomHost));
                                                listCache.add(paramRow);
                                            }
                                        }
                                        if (calcMethod == 1) {
                                            double valueParam = 0;
                                            try {
                                                valueParam = getValueFromInputPort(data, stringParam, Tag);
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
                                                paramRow.setCalcMethod(calcMethod);
                                                paramRow.setCondition("Max > " + String.format("%.2f", (double) maxParam));
                                                paramRow.setParamName(stringParam);
                                                paramRow.setParamValue(valueParam);
                                                paramRow.setDate(data.getDate());
                                                paramRow.setTime(data.getTime());
                                                paramRow.setLatitude(data.getLatitude());
                                                paramRow.setLongitude(data.getLongitude());
                                                paramRow.setAddress(ReportViewModel.getAddress(mContext, data.getLatitude(), data.getLongitude()));
                                                paramRow.setLink(ReportViewModel.getMapLink(mContext, data.getLatitude(), data.getLongitude(), isCustomHost));
                                                listCache.add(paramRow);
                                            }
                                        }
                                        if (calcMethod == 2) {
                                            double valueParam = 0;
                                            try {
                                                valueParam = getValueFromInputPort(data, stringParam, Tag);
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
                                                paramRow.setCalcMethod(calcMethod);
                                                paramRow.setCondition(String.format("%.2f", (double) minParam) + " < V < " + String.format("%.2f", (double) maxParam));
                                                paramRow.setParamName(stringParam);
                                                paramRow.setParamValue(valueParam);
                                                paramRow.setDate(data.getDate());
                                                paramRow.setTime(data.getTime());
                                                paramRow.setLatitude(data.getLatitude());
                                                paramRow.setLongitude(data.getLongitude());
                                                paramRow.setAddress(ReportViewModel.getAddress(mContext, data.getLatitude(), data.getLongitude()));
                                                paramRow.setLink(ReportViewModel.getMapLink(mContext, data.getLatitude(), data.getLongitude(), isCustomHost));
                                                listCache.add(paramRow);
                                            }
                                        }
                                        if (calcMethod == 3) {
                                            double valueParam = 0;
                                            double previousValueParam = 0;
                                            try {
                                                valueParam = getValueFromInputPort(data, stringParam, Tag);
                                                // A point without the value is not compared, as before.
                                                if (previousData != null && data.getDiffFields().get(stringParam) != null) {
                                                    previousValueParam = getValueFromInputPort(previousData, stringParam, Tag);
                                                }
                                            } catch (NumberFormatException e) {
                                                Logger.e(Tag, "Error of converting param value.", true);
                                            } catch (NullPointerException e) {
                                                Logger.e(Tag, "Error of converting param value. Null pointer", true);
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
                                                paramRow.setCalcMethod(calcMethod);
                                                paramRow.setCondition("+/-" + String.format("%.2f", (double) deviationParam) + "%");
                                                paramRow.setParamName(stringParam);
                                                paramRow.setParamValue(valueParam);
                                                paramRow.setDate(data.getDate());
                                                paramRow.setTime(data.getTime());
                                                paramRow.setLatitude(data.getLatitude());
                                                paramRow.setLongitude(data.getLongitude());
                                                paramRow.setAddress(ReportViewModel.getAddress(mContext, data.getLatitude(), data.getLongitude()));
                                                paramRow.setLink(ReportViewModel.getMapLink(mContext, data.getLatitude(), data.getLongitude(), isCustomHost));
                                                listCache.add(paramRow);
                                            }
                                        }

                                        previousData = data;
                                    } else {
                                        Logger.d(Tag, "Null coords. Point skipped", false);
                                    }
                                }
                            } else {//Группа параметров
                                // sumArray is indexed in listNames order. nameIndex walks the names in
                                // that same order for each point.
                                int namesCount = listNames.size();
                                double[] sumArray = new double[namesCount];
                                if (listNames.size() != 0) {
                                    long previousValidFromField = 0;
                                    int counter = 0, i = 0;

                                    while (i < currentTrackerPoints.size()) {
                                        DeviceModel point = currentTrackerPoints.get(i);
                                        if (point.getLatitude() != 0 || point.getLongitude() != 0) {
                                            int nameIndex = 0;
                                            // Each emitting point adds one row per name, so a
                                            // group report holds namesCount rows per window.
                                            for (String s : listNames) {
                                                HashMap<String, Object> map = point.getDiffFields();
                                                if (map.containsKey(s.trim())) {//если содержится поле которое мы ищем
                                                    double paramValue = 0;
                                                    try {
                                                        paramValue = getValueFromInputPort(point, s.trim(), Tag);
                                                        if (avgCheck) {
                                                            sumArray[nameIndex] += paramValue;
                                                        }
                                                    } catch (NumberFormatException e) {
                                                        Logger.e(Tag, "Error of converting param value.", true);
                                                    }

                                                    // A row per name is emitted when a window starts
                                                    // (previousValidFromField is 0), when the interval
                                                    // since the window start has been reached, when the
                                                    // date differs from the previous point, or at the
                                                    // track's last point (index size - 1). Any other point
                                                    // only feeds the running sums.
                                                    if (previousValidFromField == 0 || (Commons.dateTimeToLong(point.getDate(), point.getTime()) - previousValidFromField) >= interval ||
                                                            (previousData != null && !previousData.getDate().equals(point.getDate())) || i == currentTrackerPoints.size() - 1) {
                                                        // On a date change, the row carries the previous
                                                        // point's date, time and position, so it closes the
                                                        // old day rather than opening the new one.
                                                        if (previousData != null && !previousData.getDate().equals(point.getDate())) {
                                                            ReportViewModel.ParamRow paramRow = new ReportViewModel.ParamRow();
                                                            paramRow.setReportType(currentType);
                                                            paramRow.setCalcMethod(calcMethod);
                                                            paramRow.setParamName(s);
                                                            // With averaging, the value is the mean of the values
                                                            // gathered for this name since the last reset: the
                                                            // counter points and this closing point. At a window
                                                            // start, or without averaging, the raw value of this
                                                            // point is used.
                                                            if (avgCheck && previousValidFromField != 0) {
                                                                paramRow.setParamValue(sumArray[nameIndex] / (counter + 1));
                                                            } else {
                                                                paramRow.setParamValue(paramValue);
                                                            }
                                                            paramRow.setDate(previousData.getDate());
                                                            paramRow.setTime(previousData.getTime());
                                                            paramRow.setLatitude(previousData.getLatitude());
                                                            paramRow.setLongitude(previousData.getLongitude());
                                                            paramRow.setAddress(ReportViewModel.getAddress(mContext, previousData.getLatitude(), previousData.getLongitude()));
                                                            paramRow.setLink(ReportViewModel.getMapLink(mContext, previousData.getLatitude(), previousData.getLongitude(), isCustomHost));
                                                            listCache.add(paramRow);
                                                        } else {
                                                            ReportViewModel.ParamRow paramRow = new ReportViewModel.ParamRow();
                                                            paramRow.setReportType(currentType);
                                                            paramRow.setCalcMethod(calcMethod);
                                                            paramRow.setParamName(s);
                                                            if (avgCheck && previousValidFromField != 0) {
                                                                paramRow.setParamValue(sumArray[nameIndex] / (counter + 1));
                                                            } else {
                                                                paramRow.setParamValue(paramValue);
                                                            }
                                                            paramRow.setDate(point.getDate());
                                                            paramRow.setTime(point.getTime());
                                                            paramRow.setLatitude(point.getLatitude());
                                                            paramRow.setLongitude(point.getLongitude());
                                                            paramRow.setAddress(ReportViewModel.getAddress(mContext, point.getLatitude(), point.getLongitude()));
                                                            paramRow.setLink(ReportViewModel.getMapLink(mContext, point.getLatitude(), point.getLongitude(), isCustomHost));
                                                            listCache.add(paramRow);
                                                        }
                                                    }
                                                } else {
                                                    if (previousValidFromField == 0 || (Commons.dateTimeToLong(point.getDate(), point.getTime()) - previousValidFromField) >= interval ||
                                                            (previousData != null && !previousData.getDate().equals(point.getDate())) || i == currentTrackerPoints.size() - 1) {
                                                        if (previousData != null && !previousData.getDate().equals(point.getDate())) {
                                                            ReportViewModel.ParamRow paramRow = new ReportViewModel.ParamRow();
                                                            paramRow.setReportType(currentType);
                                                            paramRow.setCalcMethod(calcMethod);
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
                                                            paramRow.setCalcMethod(calcMethod);
                                                            paramRow.setParamName(s);
                                                            paramRow.setDate(point.getDate());
                                                            paramRow.setTime(point.getTime());
                                                            paramRow.setPresent(false);
                                                            listCache.add(paramRow);
                                                        }
                                                    }
                                                }
                                                nameIndex++;
                                            }
                                            // This is the exact negation of the emission test
                                            // above. A point either extends the current window and
                                            // bumps counter, or closes the window and resets sums
                                            // and counter. Keep the two conditions in step.
                                            if (previousValidFromField != 0 && (Commons.dateTimeToLong(point.getDate(), point.getTime()) - previousValidFromField) < interval &&
                                                    (previousData == null || previousData.getDate().equals(point.getDate())) && i != currentTrackerPoints.size() - 1) {
                                                counter++;
                                            } else {
                                                // A date change closes the old day and reopens this
                                                // same point. Because previousData is set to this
                                                // point further down, the second visit sees no date
                                                // change and, with previousValidFromField at 0,
                                                // emits the opening row of the new day.
                                                if (previousData != null && !previousData.getDate().equals(point.getDate())) {
                                                    // Date changed: process the same point again as the start of a new day
                                                    i--;
                                                    for (int y = 0; y < namesCount; y++) {
                                                        sumArray[y] = 0;
                                                    }
                                                    previousValidFromField = 0;
                                                } else {
                                                    previousValidFromField = Commons.dateTimeToLong(point.getDate(), point.getTime());
                                                    for (int y = 0; y < namesCount; y++) {
                                                        sumArray[y] = 0;
                                                    }
                                                }
                                                // counter restarts in both branches, so every window
                                                // counts only its own points.
                                                counter = 0;
                                            }
                                            previousData = point;
                                        } else {
                                            Logger.d(Tag, "Null coords. Point skipped", false);
                                        }
                                        i++;
                                    }
                                }
                            }
                            // put replaces any earlier rows stored for the same tracker key.
                            if (tracker != null) {
                                resultCache.put(tracker, listCache);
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
        // A new cell has the workbook's shared default style, which stays as it is: the cell gets
        // a style with this font and alignment, an existing one where the workbook has it.
        Map<String, Object> style = new HashMap<>();
        style.put(CellUtil.FONT, tableTitleFont.getIndex());
        style.put(CellUtil.ALIGNMENT, textGravity);
        CellUtil.setCellStyleProperties(cell, style);
        cell.setCellValue(value);
    }
    /**
     * Same as the text overload, but stores a numeric cell value.
     */
    public static void setXlsCellMessage (XSSFRow row, XSSFFont tableTitleFont, int count, double value,HorizontalAlignment textGravity)
    {
        XSSFCell cell = row.createCell(count);
        // A new cell has the workbook's shared default style, which stays as it is: the cell gets
        // a style with this font and alignment, an existing one where the workbook has it.
        Map<String, Object> style = new HashMap<>();
        style.put(CellUtil.FONT, tableTitleFont.getIndex());
        style.put(CellUtil.ALIGNMENT, textGravity);
        CellUtil.setCellStyleProperties(cell, style);
        cell.setCellValue(value);
    }

    /**
     * Writes a statistics report for every device in statRows, in the format chosen by
     * report.getFileFormat(): 1 is CSV, 2 is XLSX and 0 is PDF. When getSaveReportType() is 1,
     * each device gets its own file, which is closed and passed to saveReportToDb inside the loop.
     * For any other value, all devices share one file that is created for the first device
     * written. That file is finished and recorded as a ReportFile after the loop. Returns false
     * when writing a file failed, and true otherwise, also for a null report.
     */
    public static boolean generateStatReportFile(Context context,
                                                 Report report,
                                                 HashMap<Commons.DeviceInfo, List<ReportViewModel.StatRow>> statRows,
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
        boolean result = true;

        sheetName = getSheetName(context, report);

        File reportFile = null;
        double inputLat = 0;
        double inputLon = 0;
        double outputLat = 0;
        double outputLon = 0;
        String inputAddress = "";
        String outputAddress = "";
        long timeOfEvent = 0;

        XSSFSheet xlsSheet = null;

        // statType keeps its value across devices. It is taken from the "stat_report_type" field.
        // A value of 0 selects the per-device layout, where a device header is followed by one
        // block per stat object. Any other value selects the per-object layout, where an object
        // header is followed by one block per tracker.
        int statType = 0;

        OutputStreamWriter streamWriter = null;
        Document document = null;
        // row is the next XLSX row index. Only a new per-device workbook resets it, so in
        // shared-file mode each device's block continues below the previous device's block.
        int row = 0;

        baseFont = getBaseFont(report);

        String appFolder = preferences.getString("pref_app_folder", "");
        // Set once the object header has been written to a shared PDF, so later devices do not
        // repeat it.
        boolean headerWrite = false;

        // HashMap iteration order is not defined, so the order of devices inside a shared file can
        // differ between runs with the same input.
        for (Map.Entry<Commons.DeviceInfo, List<ReportViewModel.StatRow>> statMap : statRows.entrySet()) {
            if (statMap != null) {
                Commons.DeviceInfo deviceInfo = statMap.getKey();
                List<ReportViewModel.StatRow> statRowList = statMap.getValue();

                // Only STATS reports produce output. For other types the loop writes nothing, and
                // the block after the loop records nothing because reportFile stays null.
                if (deviceInfo != null && statRowList != null && report != null && report.getReportType() == Report.ReportType.STATS) {
                    if (report.getFields().get("stat_report_type") != null) {
                        String fieldValue = String.valueOf(report.getFields().get("stat_report_type"));
                        if (fieldValue != null && !fieldValue.isEmpty()) {
                            try {
                                // If parsing fails, statType keeps its previous value, which is
                                // initially 0 and so selects the per-device layout.
                                statType = Integer.parseInt(fieldValue);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                    if (report.getFields().get("stat_calc_type") != null) {
                        String fieldValue = String.valueOf(report.getFields().get("stat_calc_type"));
                        if (fieldValue != null && !fieldValue.isEmpty()) {
                            try {
                                Integer.parseInt(fieldValue);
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
                                        // They hold only the last event's coordinates and address.
                                        inputLat = 0;
                                        inputLon = 0;
                                        outputLat = 0;
                                        outputLon = 0;
                                        inputAddress = "";
                                        outputAddress = "";
                                        timeOfEvent = 0;

                                        while (statEventIterator.hasNext()) {
                                            ReportViewModel.StatEvent statEvent = statEventIterator.next();

                                            // A coordinate of exactly 0 counts as missing, and
                                            // both lat and lon must be non-zero. A point with
                                            // either coordinate equal to 0 is therefore written as
                                            // the turn_on_inside placeholder. The XLSX and PDF
                                            // branches use the same test.
                                            if (statEvent.getInputLat() != 0 && statEvent.getInputLon() != 0) {
                                                inputLat = statEvent.getInputLat();
                                                inputLon = statEvent.getInputLon();
                                                // The CSV flattens newlines in addresses. The XLSX
                                                // and PDF branches keep them as they are.
                                                inputAddress = statEvent.getInputAddress().replace("\n", " ");
                                                colum = statEvent.getStartDate() + " " + statEvent.getStartTime() +
                                                        ";" + inputLat + " " + inputLon +
                                                        ";" + inputAddress;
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
                                                outputLat = statEvent.getOutputLat();
                                                outputLon = statEvent.getOutputLon();
                                                outputAddress = statEvent.getOutputAddress().replace("\n", " ");
                                                colum += ";" + statEvent.getStopDate() + " " + statEvent.getStopTime() +
                                                        ";" + outputLat + " " + outputLon +
                                                        ";" + outputAddress;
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

                                        inputLat = 0;
                                        inputLon = 0;
                                        outputLat = 0;
                                        outputLon = 0;
                                        inputAddress = "";
                                        outputAddress = "";
                                        timeOfEvent = 0;

                                        while (statEventIterator.hasNext()) {
                                            ReportViewModel.StatEvent statEvent = statEventIterator.next();

                                            if (statEvent.getInputLat() != 0 && statEvent.getInputLon() != 0) {
                                                inputLat = statEvent.getInputLat();
                                                inputLon = statEvent.getInputLon();
                                                inputAddress = statEvent.getInputAddress().replace("\n", " ");
                                                colum = statEvent.getStartDate() + " " + statEvent.getStartTime() +
                                                        ";" + inputLat + " " + inputLon +
                                                        ";" + inputAddress;
                                            } else {
                                                colum = context.getString(R.string.turn_on_inside) + ";;";
                                            }
                                            colum += ";" + statEvent.getInputLink();

                                            if (statEvent.getOutputLat() != 0 && statEvent.getOutputLon() != 0) {
                                                outputLat = statEvent.getOutputLat();
                                                outputLon = statEvent.getOutputLon();
                                                outputAddress = statEvent.getOutputAddress().replace("\n", " ");
                                                colum += ";" + statEvent.getStopDate() + " " + statEvent.getStopTime() +
                                                        ";" + outputLat + " " + outputLon +
                                                        ";" + outputAddress;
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
                            result = false;
                        }
                    }

                    // A per-device workbook names its sheet after the report type. The shared
                    // workbook uses getSheetName, which is computed once before the loop.
                    if (report.getFileFormat() == 2) {
                        if (report.getSaveReportType() == 1) {
                            reportFile = ReportMethods.createReportFile(report, appFolder, ".xlsx", deviceInfo, reportDates, Tag);
                            row = 0;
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

                                            inputLat = 0;
                                            inputLon = 0;
                                            outputLat = 0;
                                            outputLon = 0;
                                            inputAddress = "";
                                            outputAddress = "";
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
                                                    inputLat = statEvent.getInputLat();
                                                    inputLon = statEvent.getInputLon();
                                                    setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, (inputLat + ";" + inputLon), HorizontalAlignment.CENTER);
                                                    valueCol++;
                                                    // The address is written as-is, newlines included.
                                                    inputAddress = statEvent.getInputAddress();
                                                    setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, inputAddress, HorizontalAlignment.CENTER);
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
                                                    outputLat = statEvent.getOutputLat();
                                                    outputLon = statEvent.getOutputLon();
                                                    setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, (outputLat + ";" + outputLon), HorizontalAlignment.CENTER);
                                                    valueCol++;
                                                    outputAddress = statEvent.getOutputAddress();
                                                    setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, outputAddress, HorizontalAlignment.CENTER);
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

                                            inputLat = 0;
                                            inputLon = 0;
                                            outputLat = 0;
                                            outputLon = 0;
                                            inputAddress = "";
                                            outputAddress = "";
                                            timeOfEvent = 0;

                                            while (statEventIterator.hasNext()) {
                                                ReportViewModel.StatEvent statEvent = statEventIterator.next();
                                                int valueCol = 0;
                                                row++;
                                                XSSFRow xlsRowValue = xlsSheet.createRow(row);

                                                if (statEvent.getInputLat() != 0 && statEvent.getInputLon() != 0) {
                                                    setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, statEvent.getStartDate() + " " + statEvent.getStartTime(), HorizontalAlignment.CENTER);
                                                    valueCol++;
                                                    inputLat = statEvent.getInputLat();
                                                    inputLon = statEvent.getInputLon();
                                                    setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, (inputLat + ";" + inputLon), HorizontalAlignment.CENTER);
                                                    valueCol++;
                                                    inputAddress = statEvent.getInputAddress();
                                                    setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, inputAddress, HorizontalAlignment.CENTER);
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
                                                    outputLat = statEvent.getOutputLat();
                                                    outputLon = statEvent.getOutputLon();
                                                    setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, (outputLat + ";" + outputLon), HorizontalAlignment.CENTER);
                                                    valueCol++;
                                                    outputAddress = statEvent.getOutputAddress();
                                                    setXlsCellMessage(xlsRowValue, reportFontTitle, valueCol, outputAddress, HorizontalAlignment.CENTER);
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
                                                inputLat = 0;
                                                inputLon = 0;
                                                outputLat = 0;
                                                outputLon = 0;
                                                inputAddress = "";
                                                outputAddress = "";
                                                timeOfEvent = 0;

                                                while (statEventIterator.hasNext()) {
                                                    ReportViewModel.StatEvent statEvent = statEventIterator.next();

                                                    if (statEvent.getInputLat() != 0 && statEvent.getInputLon() != 0) {
                                                        inputLat = statEvent.getInputLat();
                                                        inputLon = statEvent.getInputLon();
                                                        inputAddress = statEvent.getInputAddress();
                                                        setCellMessage(fontTable, table, (statEvent.getStartDate() + " " + statEvent.getStartTime()));
                                                        setCellMessage(fontTable, table, (inputLat + ";" + inputLon));
                                                        setCellMessage(fontTable, table, inputAddress);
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
                                                        outputLat = statEvent.getOutputLat();
                                                        outputLon = statEvent.getOutputLon();
                                                        outputAddress = statEvent.getOutputAddress();
                                                        setCellMessage(fontTable, table, (statEvent.getStopDate() + " " + statEvent.getStopTime()));
                                                        setCellMessage(fontTable, table, (outputLat + ";" + outputLon));
                                                        setCellMessage(fontTable, table, outputAddress);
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
                                                String titleMessage = context.getString(R.string.stat_object_no_events);
                                                Paragraph paragraphTitle = new Paragraph(titleMessage, fontTable);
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
                                                inputLat = 0;
                                                inputLon = 0;
                                                outputLat = 0;
                                                outputLon = 0;
                                                inputAddress = "";
                                                outputAddress = "";
                                                timeOfEvent = 0;

                                                while (statEventIterator.hasNext()) {
                                                    ReportViewModel.StatEvent statEvent = statEventIterator.next();

                                                    if (statEvent.getInputLat() != 0 && statEvent.getInputLon() != 0) {
                                                        inputLat = statEvent.getInputLat();
                                                        inputLon = statEvent.getInputLon();
                                                        inputAddress = statEvent.getInputAddress();
                                                        setCellMessage(fontTable, table, (statEvent.getStartDate() + " " + statEvent.getStartTime()));
                                                        setCellMessage(fontTable, table, (inputLat + ";" + inputLon));
                                                        setCellMessage(fontTable, table, inputAddress);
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
                                                        outputLat = statEvent.getOutputLat();
                                                        outputLon = statEvent.getOutputLon();
                                                        outputAddress = statEvent.getOutputAddress();
                                                        setCellMessage(fontTable, table, (statEvent.getStopDate() + " " + statEvent.getStopTime()));
                                                        setCellMessage(fontTable, table, (outputLat + ";" + outputLon));
                                                        setCellMessage(fontTable, table, outputAddress);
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
                                                String titleMessage = context.getString(R.string.stat_object_no_events);
                                                Paragraph paragraphTitle = new Paragraph(titleMessage, fontTable);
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
                                        String titleMessage = context.getString(R.string.stat_object_no_trackers);
                                        Paragraph paragraphTitle = new Paragraph(titleMessage, fontTable);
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
                                result = false;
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
                    result = false;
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

        // False when a write failed for any device.
        return result;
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


    // Метод формирования отчета геозон
    public static boolean generateGeozoneReportFile(Context context, Report report, HashMap<Commons.DeviceInfo,
            List<ReportViewModel.GeoRow>> model, String reportDates, String requestedStartDate,
                                             String requestedEndDate, String Tag) {

        // Writes the geozone report for every device in the model. With save type 1 each device
        // gets its own file, which is finished and recorded right after that device's block is
        // written. With any other save type all devices share one file: it is created for the
        // first device, reused through f, and finished after the loop, where a single ReportFile
        // record is saved. Returns false when writing a file failed, and true otherwise, also
        // when there is no report.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (report == null) return true;
        boolean result = true;

        // Current output file. In shared-file mode, a non-null f is how later devices know the
        // file was already created. After the loop, it decides whether a ReportFile record is
        // saved at all.
        File f = null;
        String sheetName = getSheetName(context, report);
        BaseFont bf = getBaseFont(report);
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
                if (devItem != null && items != null && report != null) {
                    // Only GEOZONE reports produce output; for any other type nothing is written
                    // and f stays null.
                    if (report.getReportType() == Report.ReportType.GEOZONE) {

                        //Тип отчета по геозонам: полный или краткий
                        if (report.getFields().get("geo_format_type") != null) {
                            String formatTypeStr = String.valueOf(report.getFields().get("geo_format_type"));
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
                        if (report.getFields().get("geo_sort_type") != null) {
                            String sortTypeStr = String.valueOf(report.getFields().get("geo_sort_type"));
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
                        if (report.getFileFormat() == 1) {
                            File repFile = f;
                            try {
                                if (report.getSaveReportType() == 1) {
                                    repFile = createReportFile(report, appFolder, ".csv", devItem, reportDates, Tag);
                                    FileOutputStream fop = new FileOutputStream(repFile);
                                    // CP1251 is used for the CSV text; characters the code page
                                    // cannot represent are written as replacement characters by
                                    // OutputStreamWriter.
                                    osw = new OutputStreamWriter(fop, "CP1251");
                                } else {
                                    // Shared-file mode opens the writer once, for the first
                                    // device; later devices append to the same writer and file.
                                    if (f == null && osw == null) {
                                        repFile = createReportFile(report, appFolder, ".csv", devItem, reportDates, Tag);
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
                                if (report.getSaveReportType() == 1) {
                                    try {
                                        osw.close();
                                        saveReportToDb(report, repFile, devItem, requestedStartDate, requestedEndDate, Tag);
                                        osw = null;
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        result = false;
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                result = false;
                            }
                            // In shared-file mode this is the file later devices reuse; in
                            // per-device mode it is just the last file written.
                            f = repFile;
                        }
                        //Конец CSV-формата отчета

                        //Начало формирования XLS-формата отчета
                        if (report.getFileFormat() == 2) {
                            File repFile = null;
                            // Per-device mode uses a fresh workbook whose sheet is named after the
                            // report type. Shared mode uses one workbook for all devices, created
                            // for the first device, with the sheet named by getSheetName. The
                            // default column width of 30 is in characters.
                            if (report.getSaveReportType() == 1) {
                                repFile = createReportFile(report, appFolder, ".xlsx", devItem, reportDates, Tag);
                                xlsRowIndex = 0;
                                xlsWb = new XSSFWorkbook();
                                workSheet = xlsWb.createSheet(report.getReportTypeToString(context));
                                workSheet.setDefaultColumnWidth(30);
                            } else {
                                if (f == null && xlsWb == null) {
                                    repFile = createReportFile(report, appFolder, ".xlsx", devItem, reportDates, Tag);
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
                                                    XSSFCellStyle firstCellStyle = xlsWb.createCellStyle();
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
                                                    XSSFCellStyle firstCellStyle = xlsWb.createCellStyle();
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
                                                    XSSFCellStyle firstCellStyle = xlsWb.createCellStyle();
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
                                                    XSSFCellStyle firstCellStyle = xlsWb.createCellStyle();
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
                                                    //Заполнение таблицы по конкретной геозоне
                                                    if (!timeInZone[0].isEmpty() && !timeInZone[1].isEmpty()) {
                                                        XSSFRow cellDataRow = workSheet.createRow(rowCounter++); //Строка с данными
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
                                if (report.getSaveReportType() == 1) {
                                    saveXlsReport(repFile, xlsWb);
                                    saveReportToDb(report, repFile, devItem, requestedStartDate, requestedEndDate, Tag);
                                }
                                f = repFile;
                            }
                        }
                        //Конец формирования XLS-формата отчета

                        //Начало формирования PDF-формата отчета
                        if (report.getFileFormat() == 0) {
                            //pdf
                            File repFile = null;
                            // PDF output. Per-device mode creates a file for each device; shared
                            // mode creates one for the first device and reuses it.
                            if (report.getSaveReportType() == 1) {
                                repFile = createReportFile(report, appFolder, ".pdf", devItem, reportDates, Tag);
                            } else {
                                if (f == null) {
                                    repFile = createReportFile(report, appFolder, ".pdf", devItem, reportDates, Tag);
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
                                if (report.getSaveReportType() == 1) {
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
                                if (report.getSaveReportType() == 1) {
                                    // The document is closed before recording, so the record
                                    // points at a finished file. Setting it to null makes the next
                                    // device open its own document.
                                    document.close();
                                    saveReportToDb(report, f, devItem, requestedStartDate, requestedEndDate, Tag);
                                    document = null;
                                }
                            } catch (DocumentException | IOException | NullPointerException e) {
                                e.printStackTrace();
                                result = false;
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
        if (report.getSaveReportType() != 1) {
            if (report.getFileFormat() == 0) {
                if (document != null && document.isOpen()) document.close();
            }

            if (report.getFileFormat() == 2) {
                // The workbook is written only if a file was created for it.
                if (xlsWb != null && f != null) {
                    saveXlsReport(f, xlsWb);
                }
            }

            if (report.getFileFormat() == 1) {
                if (osw != null) {
                    try {
                        osw.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        result = false;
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
                if (!report.getReportName().isEmpty())
                    reportFile.setReportName(report.getReportName());
                else
                    reportFile.setReportName(f.getName());
                reportFile.setFilePath(f.getAbsolutePath());

                reportFile.setAssignedTrackers(getAssignedTrackersImei(context, report.getAssignedTrackers()));
                reportFile.setReportId(report.getId());
                ReportViewModel.saveReportFile(reportFile, Tag);
            }
        }

        // False when a write failed for any device; the failure itself is printed and logged.
        return result;
    }


    /**
     * Writes one report for every device entry in movementRows. File format 0 is PDF, 1 is CSV and
     * 2 is XLSX. Save type 1 gives each device its own file, which is finished and recorded right
     * after that device. Any other save type puts every device into one shared file, which is
     * closed and recorded once after the loop. Returns false when writing failed for a device
     * (the error is caught and logged, and the loop goes on), and true otherwise. A null report
     * writes nothing and returns true.
     */
    public static boolean generateMoveReportFile(Context context, Report report,
            HashMap<Commons.DeviceInfo, List<ReportViewModel.MovementRow>> movementRows, String reportDates,
            String startDate, String endDate, String Tag) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Checked before any file work, so a null report never creates a file.
        if (report == null) {
            return true;
        }
        boolean result = true;

        BaseFont baseFont = getBaseFont(report);
        // An unset folder preference gives an empty string, which is passed on unchanged to
        // createReportFile.
        String appFolder = preferences.getString("pref_app_folder", "");
        Document pdfDoc = null;

        String SheetName = getSheetName(context, report);
        XSSFWorkbook wb = null;
        XSSFSheet sheet = null;
        // The next free sheet row. Only a new per-device workbook resets it, so in a shared
        // workbook each device's block starts below the one before it.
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
                                                outFile.append(mRows.get(i).getLatitude() + "," + mRows.get(i).getLongitude() + ";");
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
                                    result = false;
                                }
                            }

                            // XLSX follows the same per-device versus shared rule as CSV, with wb
                            // and sheet kept across devices when the file is shared.
                            if (report.getFileFormat() == 2) { //xlsx report
                                if (report.getSaveReportType() == 1) {
                                    reportFile = createReportFile(report, appFolder, ".xlsx", deviceInfo, reportDates, Tag);
                                    Rownum = 0;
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
                                                setXlsCellMessage(row, tableFont, 4, mRows.get(i).getLatitude() + ";" + mRows.get(i).getLongitude(), HorizontalAlignment.LEFT);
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
                                        XSSFCellStyle style = wb.createCellStyle();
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
                                                        setCellMessage(rowTitleFont, table, mRows.get(i).getLatitude() + ";" + mRows.get(i).getLongitude());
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
                                            result = false;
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
                                    result = false;
                                }
                            }

                            if (report.getFileFormat() == 2) { //xlsx report
                                if (report.getSaveReportType() == 1) {
                                    reportFile = createReportFile(report, appFolder, ".xlsx", deviceInfo, reportDates, Tag);
                                    Rownum = 0;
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
                                        XSSFCellStyle style = wb.createCellStyle();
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
                                                        // Seeded from the row that starts the new day, so a day
                                                        // whose only movement row is its first still has it.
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
                                            result = false;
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
                    result = false;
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
        return result;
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

    /**
     * Builds motor-hours report files in CSV, XLSX or PDF from per-device row lists. getFileFormat()
     * picks the format: 1 is CSV, 2 is XLSX and 0 is PDF. getSaveReportType() picks the layout: 1
     * writes and registers one file per device, and any other value appends every device to one shared
     * file that is finished after the loop.
     *
     * Returns false when writing a file failed, and true otherwise; a null report returns true
     * before any file is touched. Devices with a null key, a null row list or a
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
        boolean result = true;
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
                double summaryMaxSpeed = 0;
                double summaryAvgSpeed = 0;
                double summaryFuelLoss = 0;
                double summaryDistance = 0;
                long summaryMotoTime = 0;
                long summaryMoveTime = 0;
                long summaryStopTime = 0;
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

                            summaryMotoTime += row.getMotoTime();
                            summaryMoveTime += row.getMoveTime();
                            summaryStopTime += row.getStopTime();
                            summaryDistance += row.getDistance() / 1000;
                            summaryMaxSpeed = Math.max(summaryMaxSpeed, row.getMaxSpeed());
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

                        String footerContent = context.getString(R.string.moto_footer, Commons.getDurationBreakdown(context, summaryMotoTime), Commons.getDurationBreakdown(context, summaryMoveTime), Commons.getDurationBreakdown(context, summaryStopTime),
                                String.format("%.2f", summaryDistance), String.format("%.2f", summaryMaxSpeed), String.format("%.2f", summaryAvgSpeed), String.format("%.2f", summaryFuelLoss) + " %");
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
                    result = false;
                }
            }

            // XLSX
            if (report.getFileFormat() == 2) {
                double summaryMaxSpeed = 0;
                double summaryAvgSpeed = 0;
                double summaryFuelLoss = 0;
                double summaryDistance = 0;
                long summaryMotoTime = 0;
                long summaryMoveTime = 0;
                long summaryStopTime = 0;
                int sensorLossCounter = 0;
                // In per-device mode each device gets a new workbook whose sheet is named by the
                // report type. In shared mode the workbook, and the sheet named by getSheetName,
                // are created once and reused.
                if (report.getSaveReportType() == 1) {
                    reportFile = createReportFile(report, mAppDirectory, ".xlsx", device, reportDates, TAG);
                    reportRowCounter = 0;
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

                            summaryMotoTime += row.getMotoTime();
                            summaryMoveTime += row.getMoveTime();
                            summaryStopTime += row.getStopTime();
                            summaryDistance += row.getDistance() / 1000;
                            summaryMaxSpeed = Math.max(summaryMaxSpeed, row.getMaxSpeed());
                            summaryAvgSpeed += row.getAvgSpeed();
                            summaryFuelLoss += row.getProduce();
                            if (row.getProduce() != 0) {
                                sensorLossCounter++;
                            }
                        }
                    } else {
                        summaryAvgSpeed = 0;
                        summaryDistance = 0;
                        summaryMaxSpeed = 0;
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

                    String footerContent = context.getString(R.string.moto_footer, Commons.getDurationBreakdown(context, summaryMotoTime), Commons.getDurationBreakdown(context, summaryMoveTime), Commons.getDurationBreakdown(context, summaryStopTime),
                            String.format("%.2f", summaryDistance), String.format("%.2f", summaryMaxSpeed), String.format("%.2f", summaryAvgSpeed), String.format("%.2f", summaryFuelLoss) + " %");

                    // Each footer line gets its own row, with the text in column 0.
                    String[] footerRows = footerContent.split("\n");
                    for (String footerRow : footerRows) {
                        XSSFRow row = Sheet.createRow(reportRowCounter++);
                        Cell cell = row.createCell(0);
                        CellStyle h1_style = wb.createCellStyle();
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
                double summaryMaxSpeed = 0;
                double summaryDistance = 0;
                long summaryMotoTime = 0;
                long summaryMoveTime = 0;
                long summaryStopTime = 0;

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

                                summaryMotoTime += row.getMotoTime();
                                summaryMoveTime += row.getMoveTime();
                                summaryStopTime += row.getStopTime();
                                summaryDistance += row.getDistance() / 1000;
                                summaryMaxSpeed = Math.max(summaryMaxSpeed, row.getMaxSpeed());
                                summaryAvgSpeed += row.getAvgSpeed();
                                summaryFuelLoss += row.getProduce();
                                if (row.getProduce() != 0) {
                                    sensorLossCounter++;
                                }
                            }
                        } else {
                            summaryAvgSpeed = 0;
                            summaryDistance = 0;
                            summaryMaxSpeed = 0;
                        }

                        // The table is added only after all rows are in it, so the footer follows
                        // the whole table.
                        pdfDoc.add(table);

                        if (reportRows.size() != 0) {
                            summaryAvgSpeed /= reportRows.size();
                            if (sensorLossCounter != 0)
                                summaryFuelLoss /= sensorLossCounter;
                        }

                        String footerContent = context.getString(R.string.moto_footer, Commons.getDurationBreakdown(context, summaryMotoTime), Commons.getDurationBreakdown(context, summaryMoveTime), Commons.getDurationBreakdown(context, summaryStopTime),
                                String.format("%.2f", summaryDistance), String.format("%.2f", summaryMaxSpeed), String.format("%.2f", summaryAvgSpeed), String.format("%.2f", summaryFuelLoss) + " %");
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
                        result = false;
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
                        result = false;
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
        return result;
    }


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

        boolean result = true;

        if (report == null){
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
                            String param = context.getString(R.string.report_param_title, rows.get(0).getParamName(), rows.get(0).getCondition()) + "\n";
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
                    xlsRowIndex = 0;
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
                        String param = context.getString(R.string.report_param_title, rows.get(0).getParamName(), rows.get(0).getCondition());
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
                                String param = context.getString(R.string.report_param_title, rows.get(0).getParamName(), rows.get(0).getCondition());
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
                        result = false;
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


   
  /**
   * Builds the oil sensor report in CSV (format 1), XLSX (format 2) or PDF (format 0). Save type 1
   * writes and records one file per device. Any other save type writes all devices into one shared
   * file, which is only finished and recorded after the loop. Write failures are printed or
   * logged and make the result false; otherwise, and for a null report, it is true.
   */
  public static boolean generateOilSensorReportFile(Context context, Report report, HashMap<Commons.DeviceInfo, List<ReportViewModel.OilSensorRow>> generatedReport,
                                                    String dates, String startDate, String endDate, String Tag, LineChart lineChart) {

      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      if (report == null) {
         return true;
      }
      boolean result = true;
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

                  String[] header = context.getResources().getStringArray(R.array.report_oil_sensor_col_header);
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
                                   + String.format("%.2f", oilRows.get(i).getAfterVol()) + ";" + String.format("%.2f", oilRows.get(i).getDistance() / 1000) + ";"
                                   + oilRows.get(i).getAddress() + "\n";
                        } else {
                           // Four empty fields keep the distance in the same column as on event
                           // rows.
                           content += ";;;;" + String.format("%.2f", oilRows.get(i).getDistance() / 1000) + ";\n";

                        }
                        outputStreamWriter.append(content);
                     }

                     content = "\n" + context.getString(R.string.oil_sensor_footer,String.format("%.2f", oilRows.get(0).getVol()),
                             String.format("%.2f", oilRows.get(oilRows.size() - 1).getVol()),
                             oilRows.get(0).getMetric(),
                             String.format("%.2f", totalVolume),
                             String.format("%.2f", oilRows.get(oilRows.size() - 1).getDistance() / 1000))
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
                  result = false;
               }

            }

            if (report.getFileFormat() == 2) {
               if (report.getSaveReportType() == 1) {
                  reportFile = createReportFile(report, appFolder, ".xlsx",
                          info, dates, Tag);
                  rowCount = 0;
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
                  // The first data row of this device's block; its chart ranges below start here.
                  firstTableRow = table_row_offset + 4;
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
                        setXlsCellMessage(row, table_cell_font, 7, oilRows.get(i).getDistance() / 1000, HorizontalAlignment.LEFT);
                        setCellNumericFormat(row, 7, oilCellDataStyle);
                        setXlsCellMessage(row, table_cell_font, 8, oilRows.get(i).getAddress(), HorizontalAlignment.LEFT);
                     } else {
                        // Empty cells keep columns 4 to 8 present on rows without an event.
                        setXlsCellMessage(row, table_cell_font, 4, "", HorizontalAlignment.LEFT);
                        setXlsCellMessage(row, table_cell_font, 5, "", HorizontalAlignment.LEFT);
                        setXlsCellMessage(row, table_cell_font, 6, "", HorizontalAlignment.LEFT);
                        setXlsCellMessage(row, table_cell_font, 7, oilRows.get(i).getDistance() / 1000, HorizontalAlignment.LEFT);
                        setCellNumericFormat(row, 7, oilCellDataStyle);
                        setXlsCellMessage(row, table_cell_font, 8, "", HorizontalAlignment.LEFT);
                     }
                  }

               }


               if(sheet != null) {

                  // rowCount moves past the data rows plus one blank row, and the footer starts
                  // there.
                  rowCount = table_row_offset + 4 + oilRows.size() + 1;
                  // A device without rows gets no footer and no chart.
                  if (oilRows.size() != 0) {
                     data = context.getString(R.string.oil_sensor_footer,
                             String.format("%.2f", oilRows.get(0).getVol()),
                             String.format("%.2f", oilRows.get(oilRows.size() - 1).getVol()),
                             oilRows.get(0).getMetric(),
                             String.format("%.2f", totalVolume),
                             String.format("%.2f", oilRows.get(oilRows.size() - 1).getDistance() / 1000)).split("\n");

                     for (String s : data) {
                        row = sheet.createRow(rowCount++);

                        Cell cell = row.createCell(0);
                        CellStyle tagCellStyle = workbook.createCellStyle();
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
                  }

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
                           setCellMessage(report_text_font, table, String.format("%.2f", oilRows.get(i).getDistance() / 1000));
                           setCellMessage(report_text_font, table, oilRows.get(i).getAddress());
                        } else {
                           setCellMessage(report_text_font, table, "");
                           setCellMessage(report_text_font, table, "");
                           setCellMessage(report_text_font, table, "");
                           setCellMessage(report_text_font, table, "");
                           setCellMessage(report_text_font, table, String.format("%.2f", oilRows.get(i).getDistance() / 1000));
                           setCellMessage(report_text_font, table, "");
                        }
                     }

                  }

                  // The footer is built first but added to the document only after the table. A
                  // device without rows gets no footer.
                  content = oilRows.size() == 0 ? "" : context.getString(R.string.oil_sensor_footer, String.format("%.2f", oilRows.get(0).getVol()),
                          String.format("%.2f", oilRows.get(oilRows.size() - 1).getVol()),
                          oilRows.get(0).getMetric(),
                          String.format("%.2f", totalVolume),
                          String.format("%.2f", oilRows.get(oilRows.size() - 1).getDistance() / 1000));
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
                     }
                     fileOutputStream.close();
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
                  result = false;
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
               result = false;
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

      return result;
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

        int rowIndex = 0;
        int xlsRow = 0;
        String header = "";
        String tableTitle = "";
        String prevItemDeviceName = "";
        String prevItemImei = "";
        String prevItemDate = "";
        boolean firstInGroup = false;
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
                            if (rowIndex == 0) {
                                firstInGroup = true;
                                prevItemDeviceName = rr.getDeviceName();
                                prevItemImei = rr.getImei();
                            } else {
                                // A new tracker group starts when the device name or the IMEI
                                // differs from the previous row.
                                if (!prevItemDeviceName.equals(rr.getDeviceName()) || !prevItemImei.equals(rr.getImei())) {
                                    // Per-tracker mode closes and records the finished group's
                                    // file before the next group's file is opened.
                                    if (report.getSaveReportType() == 1) {
                                        csvReport.close();
                                        csvReport = null;
                                        saveReportToDb(report, reportFile, prevItemImei, beginDate, endDate, Tag);
                                    }
                                    prevItemDeviceName = rr.getDeviceName();
                                    prevItemImei = rr.getImei();
                                    firstInGroup = true;
                                    prevItemDate = "";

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
                            // The rowIndex == 0 test forces one for the very first row; a new tracker
                            // group empties prevItemDate, so each group starts with a caption.
                            if (rowIndex == 0 || !prevItemDate.equals(rr.getDate())) {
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


                        } catch (IOException e) {
                            e.printStackTrace();
                            result = false;
                        }
                    }


                    // The XLSX branch uses the same grouping rules as the CSV branch, with rows
                    // tracked by the xlsRow counter.
                    if (report.getFileFormat() == 2) {// xlsx file

                        if (rowIndex == 0) {
                            prevItemDeviceName = rr.getDeviceName();
                            prevItemImei = rr.getImei();
                            firstInGroup = true;
                        } else {
                            if (!prevItemDeviceName.equals(rr.getDeviceName()) || !prevItemImei.equals(rr.getImei())) {
                                // Per-tracker mode writes and records the finished group's
                                // workbook before the next group's workbook is started.
                                if (report.getSaveReportType() == 1) {
                                    saveXlsReport(reportFile, xlsReport);
                                    saveReportToDb(report, reportFile, prevItemImei, beginDate, endDate, Tag);
                                }
                                prevItemDeviceName = rr.getDeviceName();
                                prevItemImei = rr.getImei();
                                firstInGroup = true;
                                prevItemDate = "";
                            }
                        }


                        // If grouping by tracker, then create file for report
                        if (firstInGroup) {
                            if (report.getSaveReportType() == 1) {
                                xlsRow = 0;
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

                            if (rowIndex == 0 || !prevItemDate.equals(rr.getDate())) {
                                prevItemDate = rr.getDate();
                                XSSFRow row = sheet.createRow(xlsRow);
                                XSSFCell objCell = row.createCell(0);
                                XSSFCellStyle dataStyle = xlsReport.createCellStyle();
                                dataStyle.setFont(tableTitleFont);
                                dataStyle.setAlignment(HorizontalAlignment.CENTER);
                                objCell.setCellStyle(dataStyle);
                                tableTitle = context.getString(R.string.geo_zone_date_title, prevItemDate);
                                objCell.setCellValue(tableTitle);
                                // The caption merge runs from column 0 to the last title's
                                // column. Example: six titles give columns 0 to 5.
                                int end = titles.length - 1;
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
                        }

                    }

                    if (report.getFileFormat() == 0) {//pdf

                        if (rowIndex == 0) {
                            prevItemDeviceName = rr.getDeviceName();
                            prevItemImei = rr.getImei();
                            firstInGroup = true;
                        } else {
                            if (!prevItemDeviceName.equals(rr.getDeviceName()) || !prevItemImei.equals(rr.getImei())) {
                                // Per-tracker mode closes and records the finished group's PDF
                                // before the next group's file is created.
                                if (report.getSaveReportType() == 1 && pdfReport != null) {
                                    pdfReport.close();
                                    pdfReport = null;
                                    saveReportToDb(report, reportFile, prevItemImei, beginDate, endDate, Tag);
                                }
                                prevItemDeviceName = rr.getDeviceName();
                                prevItemImei = rr.getImei();
                                firstInGroup = true;
                                prevItemDate = "";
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
                                if (report.getSaveReportType() == 1 && pdfReport == null) {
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

                                if (rowIndex == 0 || !prevItemDate.equals(rr.getDate())) {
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

                            } catch (DocumentException | IOException | NullPointerException e) {
                                e.printStackTrace();
                                result = false;
                                Logger.e(Tag, "Error of create pdf document with exception " + e.getMessage(), true);
                            }


                        }
                    }

                }
            }
            // Counts every element, including null ones, so rowIndex == 0 is true only for the first
            // element of the list.
            rowIndex++;

        }
        //================= Read elements of array

        // Per-tracker mode finishes and records the last group's file, as the group change does
        // for the others.
        if (report.getSaveReportType() == 1 && reportFile != null) {
            try {
                if (report.getFileFormat() == 0 && pdfReport != null && pdfReport.isOpen()) {
                    pdfReport.close();
                }
                if (report.getFileFormat() == 2 && xlsReport != null) {
                    saveXlsReport(reportFile, xlsReport);
                }
                if (report.getFileFormat() == 1 && csvReport != null) {
                    csvReport.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            }
            saveReportToDb(report, reportFile, prevItemImei, beginDate, endDate, Tag);
        }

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
                    result = false;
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

        return result;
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
