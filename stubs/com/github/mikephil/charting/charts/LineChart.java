// Stand-in for MPAndroidChart's LineChart, which no registry here serves. ReportMethods only names
// it as a parameter type of generateOilSensorReportFile; the PDF chart is drawn by ChartDrawable.
package com.github.mikephil.charting.charts;

/**
 * Empty here, unlike MPAndroidChart's LineChart, an Android view that draws line data.
 */
public class LineChart {
}
