/*
 * Carries the details of one written report file, which saveReportFile turns into a row of the
 * report files table. Its fields are mutable and start as 0, empty strings and an empty set, never
 * null.
 */
package com.app.rtt.reports;

import java.util.HashSet;
import java.util.Set;

/** The record of one written report file. */
public class ReportFile {

    /**
     * 0 until set.
     */
    private long reportId;
    private String reportName = "";
    private String filePath = "";
    private String beginDate = "";
    private String endDate = "";
    private Set<String> assignedTrackers = new HashSet<>();

    public long getReportId() {
        return reportId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(String beginDate) {
        this.beginDate = beginDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    /** The IMEIs of the file's trackers; never null. */
    public Set<String> getAssignedTrackers() {
        return assignedTrackers;
    }

    public void setAssignedTrackers(Set<String> assignedTrackers) {
        // The set is copied, so later changes to the caller's set do not reach this record. A null
        // argument throws NullPointerException, which keeps the getter's never-null rule.
        this.assignedTrackers = new HashSet<>(assignedTrackers);
    }
}
