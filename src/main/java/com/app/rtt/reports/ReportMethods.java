package com.app.rtt.reports;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.DeviceModel;
import com.app.rtt.viewer.GeoZone;
import com.app.rtt.viewer.TrackPath;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.app.sqlwrapper.SQL_DataBaseWrapper;
import com.lib.customtools.CustomTools;
import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

                    if ((trackPoints != null) && (trackPoints.size() > 1)) {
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
                        c.close();
                    }

                }
                Logger.v(Tag, "Count of stat objects is " + staticObjectList.size(), true);
            } catch (Exception e) {
                e.printStackTrace();
            }

            SQL_DataBaseManager.getInstance().closeDatabase();


            if (staticObjectList.size() != 0) {
                Logger.v(Tag, "Add stat obnjects from local repository " +
                        staticObjectList.size(), true);
                return new StatObjects(1000, staticObjectList.size(), staticObjectList);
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
}
