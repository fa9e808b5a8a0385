/*
 * Groups the value types that report generation passes around. These are the per-tracker track
 * data, whose period goes to the server and whose lists get filled from it; zone sets; results,
 * whose Success or Failure subclass tells the outcome; and one row class per report type that the
 * builders fill and the file writers read. String fields of the rows start as empty strings and
 * numbers at zero, so a writer reading a partly filled row meets no null text. Static helpers at
 * the end measure distance, look up addresses and map links, and decide whether an engine port
 * value means running. They also map group types to intervals and record written files in the
 * database.
 */
package com.app.rtt.reports;

import android.content.ContentValues;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.DeviceModel;
import com.app.rtt.viewer.GeoZone;
import com.app.rtt.viewer.TrackPath;
import com.app.sqlwrapper.SQL_DataBaseHelper;
import com.app.sqlwrapper.SQL_DataBaseManager;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The report rows, the loaded data and the results of report generation, with their helpers. */
public class ReportViewModel {

    /** The points of one tracker for the report's period. */
    public static class TrackData {
        /**
         * Outcome codes of loading one track. ReportActivity lists every track whose code is not
         * RESULT_OK.
         */
        public static final int RESULT_OK = 0;
        public static final int RESULT_NO_INTERNET = 1;
        public static final int RESULT_NO_TRACK = 2;
        public static final int RESULT_NO_END_DATA = 3;

        /**
         * The map is exposed mutable through getTrackParams, so callers can add request parameters
         * beside from and to.
         */
        private final Map<String, String> trackParams = new HashMap<>();
        /**
         * Both lists start empty and are filled in place through their getters; the list
         * references never change.
         */
        private final List<TrackPath.TrackInfo> trackInfoList = new ArrayList<>();
        private final List<DeviceModel> trackPoints = new ArrayList<>();
        /**
         * Null until setTracker is called.
         */
        private Commons.DeviceInfo tracker;
        /**
         * Starts as RESULT_NO_END_DATA, so a track that is never given a result still reads as not
         * OK.
         */
        private int result = RESULT_NO_END_DATA;

        /** The period goes to the server as "from" and "to" in Commons.DATE_TIME_FORMAT. */
        public TrackData(Calendar start, Calendar stop) {
            // Locale.US keeps the formatted digits ASCII whatever the device locale, since the
            // text goes to the server.
            SimpleDateFormat format = new SimpleDateFormat(Commons.DATE_TIME_FORMAT, Locale.US);
            trackParams.put("from", format.format(start.getTime()));
            trackParams.put("to", format.format(stop.getTime()));
        }

        public Map<String, String> getTrackParams() {
            return trackParams;
        }

        public List<TrackPath.TrackInfo> getTrackInfoList() {
            return trackInfoList;
        }

        public List<DeviceModel> getTrackPoints() {
            return trackPoints;
        }

        public Commons.DeviceInfo getTracker() {
            return tracker;
        }

        public void setTracker(Commons.DeviceInfo tracker) {
            this.tracker = tracker;
        }

        public int getResult() {
            return result;
        }

        public void setResult(int result) {
            this.result = result;
        }
    }

    /** The zones of one tracker; zoneStat 1 loaded, 2 or 3 refused by the server, 4 no answer. */
    public static class TrackerZones {
        private final Commons.DeviceInfo tracker;
        private final GeoZone zones;
        private final int zoneStat;

        /**
         * Holds the tracker together with the zones loaded for it and the load status described
         * above, as given.
         */
        public TrackerZones(Commons.DeviceInfo tracker, GeoZone zones, int zoneStat) {
            this.tracker = tracker;
            this.zones = zones;
            this.zoneStat = zoneStat;
        }

        public Commons.DeviceInfo getTracker() {
            return tracker;
        }

        public GeoZone getZones() {
            return zones;
        }
    }

    /** What one report generation ended with: a code (-1 for success), the template and its data. */
    public static class ReportResult {
        private final int code;
        private final Report report;
        private final List<TrackData> trackDatas;

        /**
         * The template and track list are kept with the code, so a result can be handed on with
         * the data it came from.
         */
        public ReportResult(int code, Report report, List<TrackData> trackDatas) {
            this.code = code;
            this.report = report;
            this.trackDatas = trackDatas;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * The Success and Failure subclasses add nothing but their type. ReportActivity tells the
     * outcome from the Failure suffix of the class's simple name, not from the code.
     */
    public static class EventReportSuccess extends ReportResult {
        public EventReportSuccess(int code, Report report, List<TrackData> trackDatas) {
            super(code, report, trackDatas);
        }
    }

    public static class EventReportFailure extends ReportResult {
        public EventReportFailure(int code, Report report, List<TrackData> trackDatas) {
            super(code, report, trackDatas);
        }
    }

    public static class OilReportSuccess extends ReportResult {
        public OilReportSuccess(int code, Report report, List<TrackData> trackDatas) {
            super(code, report, trackDatas);
        }
    }

    public static class OilReportFailure extends ReportResult {
        public OilReportFailure(int code, Report report, List<TrackData> trackDatas) {
            super(code, report, trackDatas);
        }
    }

    public static class GeoReportSuccess extends ReportResult {
        public GeoReportSuccess(int code, Report report, List<TrackData> trackDatas) {
            super(code, report, trackDatas);
        }
    }

    public static class GeoReportFailure extends ReportResult {
        public GeoReportFailure(int code, Report report, List<TrackData> trackDatas) {
            super(code, report, trackDatas);
        }
    }

    public static class MotoReportSuccess extends ReportResult {
        public MotoReportSuccess(int code, Report report, List<TrackData> trackDatas) {
            super(code, report, trackDatas);
        }
    }

    public static class MotoReportFailure extends ReportResult {
        public MotoReportFailure(int code, Report report, List<TrackData> trackDatas) {
            super(code, report, trackDatas);
        }
    }

    public static class StatReportFailure extends ReportResult {
        public StatReportFailure(int code, Report report, List<TrackData> trackDatas) {
            super(code, report, trackDatas);
        }
    }

    public static class ParamReportSuccess extends ReportResult {
        public ParamReportSuccess(int code, Report report, List<TrackData> trackDatas) {
            super(code, report, trackDatas);
        }
    }

    public static class ParamReportFailure extends ReportResult {
        public ParamReportFailure(int code, Report report, List<TrackData> trackDatas) {
            super(code, report, trackDatas);
        }
    }

    /** One movement or stop of a tracker. */
    public static class MovementRow {
        /**
         * Start and end are kept as separate date and time strings, each empty until set.
         */
        private String beginDate = "";
        private String beginTime = "";
        private String endDate = "";
        private String endTime = "";
        private double latitude;
        private double longitude;
        private int eventType;
        private long eventTime;
        /**
         * distance, the speeds and oilRate default to 0.0, so an unfilled row shows zeros.
         */
        private double distance;
        private double maxSpeed;
        private double avgSpeed;
        private double oilRate;
        /**
         * address and mapLink stay empty until filled. getMapLink with a row writes its link here
         * from the row's own position.
         */
        private String address = "";
        private String mapLink = "";

        public String getBeginDate() {
            return beginDate;
        }

        public void setBeginDate(String beginDate) {
            this.beginDate = beginDate;
        }

        public String getBeginTime() {
            return beginTime;
        }

        public void setBeginTime(String beginTime) {
            this.beginTime = beginTime;
        }

        public String getEndDate() {
            return endDate;
        }

        public void setEndDate(String endDate) {
            this.endDate = endDate;
        }

        public String getEndTime() {
            return endTime;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public int getEventType() {
            return eventType;
        }

        public void setEventType(int eventType) {
            this.eventType = eventType;
        }

        public long getEventTime() {
            return eventTime;
        }

        public void setEventTime(long eventTime) {
            this.eventTime = eventTime;
        }

        public double getDistance() {
            return distance;
        }

        public void setDistance(double distance) {
            this.distance = distance;
        }

        public double getMaxSpeed() {
            return maxSpeed;
        }

        public void setMaxSpeed(double maxSpeed) {
            this.maxSpeed = maxSpeed;
        }

        public double getAvgSpeed() {
            return avgSpeed;
        }

        public void setAvgSpeed(double avgSpeed) {
            this.avgSpeed = avgSpeed;
        }

        public double getOilRate() {
            return oilRate;
        }

        public void setOilRate(double oilRate) {
            this.oilRate = oilRate;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getMapLink() {
            return mapLink;
        }

        public void setMapLink(String mapLink) {
            this.mapLink = mapLink;
        }
    }

    /** One fuel reading, refuel or drain. */
    public static class OilSensorRow {
        /**
         * date and time are the pair that ChartDrawable turns into the row's moment through
         * Commons.dateTimeToLong.
         */
        private String date = "";
        private String time = "";
        private double latitude;
        private double longitude;
        /**
         * vol is the value ChartDrawable plots on the y axis, scaled against the largest vol of
         * the rows.
         */
        private double vol;
        private int event;
        /**
         * eventVol, beforeVol and afterVol default to 0 until a builder sets them; event defaults
         * to 0 as well.
         */
        private double eventVol;
        private double beforeVol;
        private double afterVol;
        private double distance;
        private String address = "";
        private String metric = "";

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public double getVol() {
            return vol;
        }

        public void setVol(double vol) {
            this.vol = vol;
        }

        public int getEvent() {
            return event;
        }

        public void setEvent(int event) {
            this.event = event;
        }

        public double getEventVol() {
            return eventVol;
        }

        public void setEventVol(double eventVol) {
            this.eventVol = eventVol;
        }

        public double getBeforeVol() {
            return beforeVol;
        }

        public void setBeforeVol(double beforeVol) {
            this.beforeVol = beforeVol;
        }

        public double getAfterVol() {
            return afterVol;
        }

        public void setAfterVol(double afterVol) {
            this.afterVol = afterVol;
        }

        public double getDistance() {
            return distance;
        }

        public void setDistance(double distance) {
            this.distance = distance;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getMetric() {
            return metric;
        }

        public void setMetric(String metric) {
            this.metric = metric;
        }
    }

    /** One entry into or exit from a zone. */
    public static class GeoRow {
        /**
         * zone holds the zone object itself and is null until set, next to zoneName and zoneNum
         * kept as plain values.
         */
        private GeoZone.ZoneD zone;
        private String zoneName = "";
        private int zoneNum;
        private String date = "";
        private String time = "";
        private int eventType;
        private int eventComment;
        private int reportEventMode;
        private double latitude;
        private double longitude;
        private String address = "";
        private String link = "";
        /**
         * timeInside is a long that starts at 0; calcTime and shown start false.
         */
        private long timeInside;
        private boolean calcTime;
        private boolean shown;

        public GeoZone.ZoneD getZone() {
            return zone;
        }

        public void setZone(GeoZone.ZoneD zone) {
            this.zone = zone;
        }

        public String getZoneName() {
            return zoneName;
        }

        public void setZoneName(String zoneName) {
            this.zoneName = zoneName;
        }

        public int getZoneNum() {
            return zoneNum;
        }

        public void setZoneNum(int zoneNum) {
            this.zoneNum = zoneNum;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public int getEventType() {
            return eventType;
        }

        public void setEventType(int eventType) {
            this.eventType = eventType;
        }

        public int getEventComment() {
            return eventComment;
        }

        public void setEventComment(int eventComment) {
            this.eventComment = eventComment;
        }

        public int getReportEventMode() {
            return reportEventMode;
        }

        public void setReportEventMode(int reportEventMode) {
            this.reportEventMode = reportEventMode;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }

        public long getTimeInside() {
            return timeInside;
        }

        public void setTimeInside(long timeInside) {
            this.timeInside = timeInside;
        }

        public boolean isCalcTime() {
            return calcTime;
        }

        public void setCalcTime(boolean calcTime) {
            this.calcTime = calcTime;
        }

        public boolean isShown() {
            return shown;
        }

        public void setShown(boolean shown) {
            this.shown = shown;
        }
    }

    /** One run of the engine. */
    public static class MotoRow {
        /**
         * Each end of the run has its own date, time, position, address and link, set
         * independently of the other end.
         */
        private String beginDate = "";
        private String beginTime = "";
        private double beginLatitude;
        private double beginLongitude;
        private String beginAddress = "";
        private String beginLink = "";
        private String endDate = "";
        private String endTime = "";
        private double endLatitude;
        private double endLongitude;
        private String endAddress = "";
        private String endLink = "";
        /**
         * The durations and moments are longs that start at 0 until a builder sets them.
         */
        private long motoTime;
        private long moveTime;
        private long stopTime;
        private long startMotoTime;
        private long stopMotoTime;
        private long timeBetween;
        private double distance;
        /**
         * distance and both speeds default to 0.0.
         */
        private double maxSpeed;
        private double avgSpeed;
        private int measCount;
        private double produce;

        public String getBeginDate() {
            return beginDate;
        }

        public void setBeginDate(String beginDate) {
            this.beginDate = beginDate;
        }

        public String getBeginTime() {
            return beginTime;
        }

        public void setBeginTime(String beginTime) {
            this.beginTime = beginTime;
        }

        public double getBeginLatitude() {
            return beginLatitude;
        }

        public void setBeginLatitude(double beginLatitude) {
            this.beginLatitude = beginLatitude;
        }

        public double getBeginLongitude() {
            return beginLongitude;
        }

        public void setBeginLongitude(double beginLongitude) {
            this.beginLongitude = beginLongitude;
        }

        public String getBeginAddress() {
            return beginAddress;
        }

        public void setBeginAddress(String beginAddress) {
            this.beginAddress = beginAddress;
        }

        public String getBeginLink() {
            return beginLink;
        }

        public void setBeginLink(String beginLink) {
            this.beginLink = beginLink;
        }

        public String getEndDate() {
            return endDate;
        }

        public void setEndDate(String endDate) {
            this.endDate = endDate;
        }

        public String getEndTime() {
            return endTime;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }

        public double getEndLatitude() {
            return endLatitude;
        }

        public void setEndLatitude(double endLatitude) {
            this.endLatitude = endLatitude;
        }

        public double getEndLongitude() {
            return endLongitude;
        }

        public void setEndLongitude(double endLongitude) {
            this.endLongitude = endLongitude;
        }

        public String getEndAddress() {
            return endAddress;
        }

        public void setEndAddress(String endAddress) {
            this.endAddress = endAddress;
        }

        public String getEndLink() {
            return endLink;
        }

        public void setEndLink(String endLink) {
            this.endLink = endLink;
        }

        public long getMotoTime() {
            return motoTime;
        }

        public void setMotoTime(long motoTime) {
            this.motoTime = motoTime;
        }

        public long getMoveTime() {
            return moveTime;
        }

        public void setMoveTime(long moveTime) {
            this.moveTime = moveTime;
        }

        public long getStopTime() {
            return stopTime;
        }

        public void setStopTime(long stopTime) {
            this.stopTime = stopTime;
        }

        public long getStartMotoTime() {
            return startMotoTime;
        }

        public void setStartMotoTime(long startMotoTime) {
            this.startMotoTime = startMotoTime;
        }

        public long getStopMotoTime() {
            return stopMotoTime;
        }

        public void setStopMotoTime(long stopMotoTime) {
            this.stopMotoTime = stopMotoTime;
        }

        public long getTimeBetween() {
            return timeBetween;
        }

        public void setTimeBetween(long timeBetween) {
            this.timeBetween = timeBetween;
        }

        public double getDistance() {
            return distance;
        }

        public void setDistance(double distance) {
            this.distance = distance;
        }

        public double getMaxSpeed() {
            return maxSpeed;
        }

        public void setMaxSpeed(double maxSpeed) {
            this.maxSpeed = maxSpeed;
        }

        public double getAvgSpeed() {
            return avgSpeed;
        }

        public void setAvgSpeed(double avgSpeed) {
            this.avgSpeed = avgSpeed;
        }

        /** The number of speed measurements that avgSpeed is the mean of. */
        public int getMeasCount() {
            return measCount;
        }

        public void setMeasCount(int measCount) {
            this.measCount = measCount;
        }

        public double getProduce() {
            return produce;
        }
    }

    /** One visit to a stat object. */
    public static class StatEvent {
        /**
         * A visit has an input side and an output side, each with its own position, address and
         * link, plus start and stop date and time strings.
         */
        private String startDate = "";
        private String startTime = "";
        private String stopDate = "";
        private String stopTime = "";
        private double inputLat;
        private double inputLon;
        private String inputAddress = "";
        private String inputLink = "";
        private double outputLat;
        private double outputLon;
        private String outputAddress = "";
        private String outputLink = "";
        /**
         * timeInside is a long that starts at 0.
         */
        private long timeInside;
        private boolean startInRadius;

        public String getStartDate() {
            return startDate;
        }

        public void setStartDate(String startDate) {
            this.startDate = startDate;
        }

        public String getStartTime() {
            return startTime;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public String getStopDate() {
            return stopDate;
        }

        public void setStopDate(String stopDate) {
            this.stopDate = stopDate;
        }

        public String getStopTime() {
            return stopTime;
        }

        public void setStopTime(String stopTime) {
            this.stopTime = stopTime;
        }

        public double getInputLat() {
            return inputLat;
        }

        public void setInputLat(double inputLat) {
            this.inputLat = inputLat;
        }

        public double getInputLon() {
            return inputLon;
        }

        public void setInputLon(double inputLon) {
            this.inputLon = inputLon;
        }

        public String getInputAddress() {
            return inputAddress;
        }

        public void setInputAddress(String inputAddress) {
            this.inputAddress = inputAddress;
        }

        public String getInputLink() {
            return inputLink;
        }

        public void setInputLink(String inputLink) {
            this.inputLink = inputLink;
        }

        public double getOutputLat() {
            return outputLat;
        }

        public void setOutputLat(double outputLat) {
            this.outputLat = outputLat;
        }

        public double getOutputLon() {
            return outputLon;
        }

        public void setOutputLon(double outputLon) {
            this.outputLon = outputLon;
        }

        public String getOutputAddress() {
            return outputAddress;
        }

        public void setOutputAddress(String outputAddress) {
            this.outputAddress = outputAddress;
        }

        public String getOutputLink() {
            return outputLink;
        }

        public void setOutputLink(String outputLink) {
            this.outputLink = outputLink;
        }

        public long getTimeInside() {
            return timeInside;
        }

        public void setTimeInside(long timeInside) {
            this.timeInside = timeInside;
        }

        public void setStartInRadius(boolean startInRadius) {
            this.startInRadius = startInRadius;
        }
    }

    /** One value of a parameter. */
    public static class ParamRow {
        /** The value at the previous point, where a writer shows it. */
        public Double prevValue;

        /**
         * The field is a boxed Double, so this returns null while no previous value was set, and
         * callers must check before unboxing.
         */
        public Double getPrevValue() {
            return prevValue;
        }

        /**
         * reportType and calcMethod are plain ints that default to 0.
         */
        private int reportType;
        private int calcMethod;
        private String condition = "";
        private String paramName = "";
        private double paramValue;
        private String date = "";
        private String time = "";
        private double latitude;
        private double longitude;
        private String address = "";
        private String link = "";
        /**
         * present starts true, unlike the other flags in these rows, so a row counts as present
         * until set otherwise.
         */
        private boolean present = true;

        public int getReportType() {
            return reportType;
        }

        public void setReportType(int reportType) {
            this.reportType = reportType;
        }

        public void setCalcMethod(int calcMethod) {
            this.calcMethod = calcMethod;
        }

        public String getCondition() {
            return condition;
        }

        public void setCondition(String condition) {
            this.condition = condition;
        }

        public String getParamName() {
            return paramName;
        }

        public void setParamName(String paramName) {
            this.paramName = paramName;
        }

        public double getParamValue() {
            return paramValue;
        }

        public void setParamValue(double paramValue) {
            this.paramValue = paramValue;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }

        public boolean isPresent() {
            return present;
        }

        public void setPresent(boolean present) {
            this.present = present;
        }
    }

    /** One event of a tracker. */
    public static class EventRow {
        /**
         * Two date and time pairs are kept, date with time and eventDate with eventTime, each
         * empty until set.
         */
        private String imei = "";
        private String deviceName = "";
        private String date = "";
        private String time = "";
        private String eventDate = "";
        private String eventTime = "";
        private String description = "";
        /**
         * event defaults to 0 and the coordinates to 0.0 until set.
         */
        private int event;
        private double latitude;
        private double longitude;
        private String address = "";
        private String link = "";

        public String getImei() {
            return imei;
        }

        public void setImei(String imei) {
            this.imei = imei;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public void setEventDate(String eventDate) {
            this.eventDate = eventDate;
        }

        public void setEventTime(String eventTime) {
            this.eventTime = eventTime;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public int getEvent() {
            return event;
        }

        public void setEvent(int event) {
            this.event = event;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }
    }

    /** One stat object, or one tracker, and its visits. */
    public static class StatRow {
        /**
         * The visit list is created once and grows only through createEvent; getEventList exposes
         * it directly.
         */
        private final List<StatEvent> eventList = new ArrayList<>();
        /**
         * name and imei both start empty; a row for a stat object or for a tracker fills the ones
         * that apply.
         */
        private String name = "";
        private String imei = "";
        private double latitude;
        private double longitude;
        /**
         * radius defaults to 0.0 until set.
         */
        private double radius;
        private String address = "";
        private String link = "";

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getImei() {
            return imei;
        }

        public void setImei(String imei) {
            this.imei = imei;
        }

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        public double getRadius() {
            return radius;
        }

        public void setRadius(double radius) {
            this.radius = radius;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getLink() {
            return link;
        }

        public void setLink(String link) {
            this.link = link;
        }

        /** Starts a new visit and returns it. */
        public StatEvent createEvent() {
            // The visit is added before it is returned, so getLastEvent gives it back until the
            // next createEvent.
            StatEvent event = new StatEvent();
            eventList.add(event);
            return event;
        }

        /** The latest visit, null before the first. */
        public StatEvent getLastEvent() {
            // Null on an empty list lets the caller test whether a visit has been started.
            return eventList.isEmpty() ? null : eventList.get(eventList.size() - 1);
        }

        public List<StatEvent> getEventList() {
            return eventList;
        }

        /**
         * Equals the number of createEvent calls on this row, since nothing here removes visits.
         */
        public int getEventsCount() {
            return eventList.size();
        }
    }

    /** Distance in metres from the point to lat, lon. */
    public static double distanceBetween(DeviceModel point, double lat, double lon) {
        // Location.distanceBetween writes the distance into the first slot of the array, so one
        // slot is enough. The float result is widened to double.
        float[] result = new float[1];
        Location.distanceBetween(point.getLatitude(), point.getLongitude(), lat, lon, result);
        return result[0];
    }

    /** The address the host's geocoder gives for the position, "" when it has none. */
    public static String getAddress(Context context, double lat, double lon) {
        // Devices without a geocoder service get an empty address without any lookup.
        if (!Geocoder.isPresent()) {
            return "";
        }
        try {
            // Asks for at most one result and uses the first. The lookup blocks, so it runs on a
            // background thread such as the one ReportActivity starts.
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(lat, lon, 1);
            if (addresses == null || addresses.isEmpty()) {
                return "";
            }
            Address address = addresses.get(0);
            StringBuilder text = new StringBuilder();
            // getMaxAddressLineIndex is -1 when the address has no lines, so the loop adds nothing
            // and the result is empty. Otherwise lines are joined with a comma and space, so two
            // lines become "line0, line1".
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                text.append(i == 0 ? "" : ", ").append(address.getAddressLine(i));
            }
            return text.toString();
        } catch (IOException | IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * The map link of the position: on the monitoring platform when customHost is set, else on
     * the server's own address.
     */
    public static String getMapLink(Context context, double lat, double lon, boolean customHost) {
        // The coordinates are appended as Java's default double text, so latitude 55.75 and
        // longitude 37.62 give coo=55.75,37.62.
        String base = customHost ? WebApi.getHttpMonitoringPlatform(context) : WebApi.getHttpsDomainPath(context);
        return base + "/default.php?ch=maps&coo=" + lat + "," + lon + "&z=13&t=osm";
    }

    /** Sets the row's map link to its position. */
    public static void getMapLink(Context context, MovementRow row, boolean customHost) {
        // Builds the link from the row's own latitude and longitude and stores it on the row
        // instead of returning it.
        row.setMapLink(getMapLink(context, row.getLatitude(), row.getLongitude(), customHost));
    }

    /**
     * True when the port value means the engine runs: the value of engine on, or with an
     * alternative signal set (not -1), any value above it. The value of engine off never does.
     */
    public static boolean isEngineStart(int onValue, int offValue, int moreValue, double value) {
        // The off value is tested first, so it wins even where it equals onValue or exceeds
        // moreValue. With onValue 1, offValue 0 and moreValue -1, only 1 means running. With
        // moreValue 10, 12 also means running but 10 does not, as the comparison is strict. The
        // int values widen to double, so 1.0 matches onValue 1 but 1.5 does not.
        if (value == offValue) {
            return false;
        }
        return value == onValue || (moreValue != -1 && value > moreValue);
    }

    /** The group interval in ms for param_report_group_type: 5, 10, 15, 30 or 60 minutes. */
    public static long getInterval(int groupType) {
        // Types 0 to 4 pick an entry, and any other value, negative ones included, falls back to 5
        // minutes. Type 2 gives 15 * 60000 = 900000 ms. The long literal keeps the product in long
        // arithmetic.
        int[] minutes = {5, 10, 15, 30, 60};
        return (groupType >= 0 && groupType < minutes.length ? minutes[groupType] : 5) * 60000L;
    }

    /** Records a written report file in the app's database. */
    public static void saveReportFile(ReportFile file, String tag) {
        ContentValues values = new ContentValues();
        values.put("report_id", file.getReportId());
        values.put("report_name", file.getReportName());
        values.put("file_path", file.getFilePath());
        values.put("begin_date", file.getBeginDate());
        values.put("end_date", file.getEndDate());
        // Tracker ids are stored as one comma-joined string in HashSet iteration order, which is
        // unspecified. An empty set stores an empty string.
        values.put("trackers", String.join(",", file.getAssignedTrackers()));
        try {
            // The insert runs between openDatabase and a closeDatabase in finally, so the manager
            // is released even when insert throws. The log line runs only when no exception was
            // thrown.
            SQL_DataBaseManager.getInstance().openDatabase().insert(SQL_DataBaseHelper.TABLE_REPORT_FILES, null, values);
            Logger.v(tag, "Report file saved: " + file.getFilePath(), true);
        } finally {
            SQL_DataBaseManager.getInstance().closeDatabase();
        }
    }
}
