/*
 * Holds one report template as a serializable value that ReportActivity reads from an Intent
 * extra. All fields are final and set once by the constructor. The constructor copies the fields
 * map and tracker set into its own HashMap and HashSet, so later changes to the caller's
 * collections do not reach the template. The getters, however, hand out those internal copies
 * directly. A null name is stored as an empty string.
 */
package com.app.rtt.reports;

import android.content.Context;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A report template: its type, file format (0 PDF, 1 CSV, 2 XLSX), save type (1 one file per
 * tracker, else one shared file), settings and the hide codes of its trackers.
 */
public class Report implements Serializable {

    /**
     * Each template type carries a fixed English title, and getReportTypeToString returns that
     * title as it is.
     */
    public enum ReportType {
        MOVEMENT("Movement"),
        OIL("Fuel"),
        GEOZONE("Geozones"),
        MOTO_HOURS("Moto-hours"),
        STATS("Stat objects"),
        PARAMS("Parameters"),
        EVENTS("Events");

        private final String title;

        ReportType(String title) {
            this.title = title;
        }
    }

    private final long id;
    private final String reportName;
    private final ReportType reportType;
    private final int fileFormat;
    private final int saveReportType;
    private final HashMap<String, Object> fields;
    private final HashSet<String> assignedTrackers;
    private final boolean ignoreLbs;

    public Report(long id, String reportName, ReportType reportType, int fileFormat, int saveReportType,
                  Map<String, Object> fields, Set<String> assignedTrackers, boolean ignoreLbs) {
        this.id = id;
        this.reportName = reportName == null ? "" : reportName;
        this.reportType = reportType;
        this.fileFormat = fileFormat;
        this.saveReportType = saveReportType;
        // Copying gives the template its own HashMap and HashSet whatever Map or Set type the
        // caller passed. A null map or set throws NullPointerException here.
        this.fields = new HashMap<>(fields);
        this.assignedTrackers = new HashSet<>(assignedTrackers);
        this.ignoreLbs = ignoreLbs;
    }

    public long getId() {
        return id;
    }

    /** The name the user gave, "" for none. */
    public String getReportName() {
        return reportName;
    }

    public ReportType getReportType() {
        return reportType;
    }

    public int getFileFormat() {
        return fileFormat;
    }

    public int getSaveReportType() {
        return saveReportType;
    }

    /**
     * Returns the internal map itself, so changes made through it alter the template.
     */
    public Map<String, Object> getFields() {
        return fields;
    }

    /**
     * Returns the internal set itself; ReportActivity matches tracker hide codes against it.
     */
    public Set<String> getAssignedTrackers() {
        return assignedTrackers;
    }

    /** True when points without a GPS fix are left out. */
    public boolean isIgnoreLbs() {
        return ignoreLbs;
    }

    public String getReportTypeToString(Context context) {
        return reportType.title;
    }
}
