/*
 * Holds a tracker's four rectangular zones with their names, plus integer tracker and per-zone
 * alarm settings, and offers a static request that fetches them from the server. getAlarm returns
 * the raw answer without parsing it, and a GeoZone is filled only through its setters, one value
 * at a time. A new GeoZone has four unset zones, empty names and every setting at 0. ZoneD values
 * are immutable, so changing a zone means setting a whole new rectangle.
 */
package com.app.rtt.viewer;

import android.content.Context;

import com.lib.customtools.HttpTools;
import com.lib.customtools.WebApi;

import java.util.Map;

/** The four zones of a tracker and its alarm settings, as the server keeps them. */
public class GeoZone {

    /** Hide code of the demo tracker, whose zones cannot be changed. */
    public static final String robotCode = "robot";

    /**
     * A rectangle: latitude between right (south) and left (north), longitude between top (west)
     * and bottom (east). Made without bounds, it is not set.
     */
    public static class ZoneD {
        private final double left;
        private final double top;
        private final double right;
        private final double bottom;
        /**
         * This flag, not the bounds, tells a set zone from an unset one: a zone at 0, 0, 0, 0 made
         * with the four-bound constructor still counts as available.
         */
        private final boolean available;

        public ZoneD() {
            // An unset zone has all bounds at zero, and those bounds mean nothing; only
            // isAvailable tells it apart from a real rectangle.
            this(0, 0, 0, 0, false);
        }

        public ZoneD(double left, double top, double right, double bottom) {
            // The bounds are stored as given, with no check that left lies north of right or top
            // lies west of bottom.
            this(left, top, right, bottom, true);
        }

        private ZoneD(double left, double top, double right, double bottom, boolean available) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.available = available;
        }

        public boolean isAvailable() {
            return available;
        }

        public double getLeft() {
            return left;
        }

        public double getTop() {
            return top;
        }

        public double getRight() {
            return right;
        }

        public double getBottom() {
            return bottom;
        }
    }

    /**
     * Each zone starts unset, so a zone the server answer never filled reads back as not available
     * rather than null.
     */
    private ZoneD zone1 = new ZoneD();
    private ZoneD zone2 = new ZoneD();
    private ZoneD zone3 = new ZoneD();
    private ZoneD zone4 = new ZoneD();
    /**
     * Names start empty, so a getter returns "" for a zone that was never named.
     */
    private String zoneName1 = "";
    private String zoneName2 = "";
    private String zoneName3 = "";
    private String zoneName4 = "";
    /**
     * Tracker settings, stored exactly as given with no range check and no getters.
     */
    private int trackerTurnOn;
    private int trackerTypeOn;
    private int trackerTurnOff;
    private int trackerTypeOff;
    private int trackerSleep;
    private int trackerSleepType;
    private int trackerTimeOff;
    /**
     * Per-zone state and alarm values, numbered like zone1 to zone4, each stored as given.
     */
    private int stateObjectZone1;
    private int stateObjectZone2;
    private int stateObjectZone3;
    private int stateObjectZone4;
    private int alarmZoneOn1;
    private int alarmZoneOn2;
    private int alarmZoneOn3;
    private int alarmZoneOn4;
    private int alarmZoneType1;
    private int alarmZoneType2;
    private int alarmZoneType3;
    private int alarmZoneType4;

    /**
     * No field is set here, so every zone, name and setting keeps the default from its
     * declaration.
     */
    public GeoZone(Context context) {
    }

    /**
     * Asks the server for the zones of the tracker with this hide code. Returns the raw answer,
     * null on failure.
     */
    public static String getAlarm(Context context, String code) {
        // The same request pattern as Commons.getTrackerEvents: the login form plus the tracker's
        // hide code, posted to the alarm script path.
        Map<String, String> form = WebApi.loginForm(context);
        form.put("code", code);
        return HttpTools.get_https_post_response(context, WebApi.getAlarmPhpPath(context), form);
    }

    public ZoneD getZone1() {
        return zone1;
    }

    public void setZone1(ZoneD zone) {
        // The given ZoneD is kept as it is, so passing null makes getZone1 return null instead of
        // an unset zone; the other zone setters behave the same way.
        this.zone1 = zone;
    }

    public String getZoneName1() {
        return zoneName1;
    }

    public void setZoneName1(String name) {
        // A null name is kept as null and replaces the "" default; the other name setters behave
        // the same way.
        this.zoneName1 = name;
    }

    public ZoneD getZone2() {
        return zone2;
    }

    public void setZone2(ZoneD zone) {
        this.zone2 = zone;
    }

    public String getZoneName2() {
        return zoneName2;
    }

    public void setZoneName2(String name) {
        this.zoneName2 = name;
    }

    public ZoneD getZone3() {
        return zone3;
    }

    public void setZone3(ZoneD zone) {
        this.zone3 = zone;
    }

    public String getZoneName3() {
        return zoneName3;
    }

    public void setZoneName3(String name) {
        this.zoneName3 = name;
    }

    public ZoneD getZone4() {
        return zone4;
    }

    public void setZone4(ZoneD zone) {
        this.zone4 = zone;
    }

    public String getZoneName4() {
        return zoneName4;
    }

    public void setZoneName4(String name) {
        this.zoneName4 = name;
    }

    public void setTrackerTurnOn(int trackerTurnOn) {
        this.trackerTurnOn = trackerTurnOn;
    }

    public void setTrackerTypeOn(int trackerTypeOn) {
        this.trackerTypeOn = trackerTypeOn;
    }

    public void setTrackerTurnOff(int trackerTurnOff) {
        this.trackerTurnOff = trackerTurnOff;
    }

    public void setTrackerTypeOff(int trackerTypeOff) {
        this.trackerTypeOff = trackerTypeOff;
    }

    public void setTrackerSleep(int trackerSleep) {
        this.trackerSleep = trackerSleep;
    }

    public void setTrackerSleepType(int trackerSleepType) {
        this.trackerSleepType = trackerSleepType;
    }

    public void setTrackerTimeOff(int trackerTimeOff) {
        this.trackerTimeOff = trackerTimeOff;
    }

    public void setStateObjectZone1(int stateObjectZone1) {
        this.stateObjectZone1 = stateObjectZone1;
    }

    public void setStateObjectZone2(int stateObjectZone2) {
        this.stateObjectZone2 = stateObjectZone2;
    }

    public void setStateObjectZone3(int stateObjectZone3) {
        this.stateObjectZone3 = stateObjectZone3;
    }

    public void setStateObjectZone4(int stateObjectZone4) {
        this.stateObjectZone4 = stateObjectZone4;
    }

    public void setAlarmZoneOn1(int alarmZoneOn1) {
        this.alarmZoneOn1 = alarmZoneOn1;
    }

    public void setAlarmZoneOn2(int alarmZoneOn2) {
        this.alarmZoneOn2 = alarmZoneOn2;
    }

    public void setAlarmZoneOn3(int alarmZoneOn3) {
        this.alarmZoneOn3 = alarmZoneOn3;
    }

    public void setAlarmZoneOn4(int alarmZoneOn4) {
        this.alarmZoneOn4 = alarmZoneOn4;
    }

    public void setAlarmZoneType1(int alarmZoneType1) {
        this.alarmZoneType1 = alarmZoneType1;
    }

    public void setAlarmZoneType2(int alarmZoneType2) {
        this.alarmZoneType2 = alarmZoneType2;
    }

    public void setAlarmZoneType3(int alarmZoneType3) {
        this.alarmZoneType3 = alarmZoneType3;
    }

    public void setAlarmZoneType4(int alarmZoneType4) {
        this.alarmZoneType4 = alarmZoneType4;
    }
}
