package com.app.rtt.reports;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.app.rtt.viewer.Commons;
import com.app.rtt.viewer.DeviceModel;
import com.app.rtt.viewer.GeoZone;
import com.lib.customtools.WebApi;
import com.lib.logger.Logger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ReportMethods {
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

            DeviceModel prev = null;
            ReportViewModel.GeoRow geoRow = null;
            for (ReportViewModel.TrackData trackData: data) {
                if(isCancel) break;
                if(trackData != null)
                {
                    List<DeviceModel> chunk = trackData.getTrackPoints();
                    Commons.DeviceInfo deviceInfo = trackData.getTracker();
                    GeoZone trackerZones = null;
                    boolean contained_zones = false;
                    List<ReportViewModel.GeoRow> deviceRows = new ArrayList<>();
                    //searching available zones
                    if(zones != null && zones.size() != 0)
                    {
                        // Every entry is checked, so the last entry with at least one available
                        // zone decides which zones are used.
                        for (ReportViewModel.TrackerZones tZones: zones) {
                            if(tZones != null && tZones.getZones() != null)
                            {
                                if(tZones.getZones().getZone1().isAvailabe() || tZones.getZones().getZone2().isAvailabe() ||
                                   tZones.getZones().getZone3().isAvailabe() || tZones.getZones().getZone4().isAvailabe())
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
            if(zones.getZone1() != null && zones.getZone1().isAvailabe())
            {
                // The bounds are strict, so a point exactly on an edge counts as outside. Latitude
                // is checked between right and left, and longitude between top and bottom.
                if(point.getLatitude() < zones.getZone1().getLeft() && point.getLatitude() > zones.getZone1().getRight() &&
                        point.getLongitude() > zones.getZone1().getTop() && point.getLongitude() < zones.getZone1().getBottom())
                    result = 1;
            }
            // Zones are tested in order and later matches overwrite earlier ones, so where zones
            // overlap the highest number wins.
            if(zones.getZone2() != null && zones.getZone2().isAvailabe())
            {
                if(point.getLatitude() < zones.getZone2().getLeft() && point.getLatitude() > zones.getZone2().getRight() &&
                        point.getLongitude() > zones.getZone2().getTop() && point.getLongitude() < zones.getZone2().getBottom())
                    result = 2;
            }
            if(zones.getZone3() != null && zones.getZone3().isAvailabe())
            {
                if(point.getLatitude() < zones.getZone3().getLeft() && point.getLatitude() > zones.getZone3().getRight() &&
                        point.getLongitude() > zones.getZone3().getTop() && point.getLongitude() < zones.getZone3().getBottom())
                    result = 3;
            }
            if(zones.getZone4() != null && zones.getZone4().isAvailabe())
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

}
