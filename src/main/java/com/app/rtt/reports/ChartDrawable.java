/*
 * Renders a fixed 1000 by 400 pixel line chart of fuel volume against time for a list of oil
 * sensor rows. getBitmap builds a fresh bitmap on every call. It first paints the background white
 * and draws the two axes inside a 40 pixel margin. One pass over the rows then finds the time
 * range and the largest volume, and a second pass scales each row into the plot area and joins the
 * points into one path. The rows list is held by reference, so changes made to it between calls
 * show up in the next bitmap.
 */
package com.app.rtt.reports;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.app.rtt.viewer.Commons;

import java.util.List;

/** Draws the fuel volume of the rows over time, for the PDF of the fuel-by-sensor report. */
public class ChartDrawable {

    /**
     * The plot area is what lies inside MARGIN on every side, which with these values is 920
     * pixels wide and 320 high.
     */
    private static final int WIDTH = 1000;
    private static final int HEIGHT = 400;
    private static final int MARGIN = 40;

    private final List<ReportViewModel.OilSensorRow> rows;

    public ChartDrawable(Context context, List<ReportViewModel.OilSensorRow> rows) {
        this.rows = rows;
    }

    /** The chart on a white bitmap: axes, and the volume as a line from the first to the last row. */
    public Bitmap getBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        Paint axis = new Paint(Paint.ANTI_ALIAS_FLAG);
        axis.setColor(Color.BLACK);
        axis.setStrokeWidth(3);
        canvas.drawLine(MARGIN, MARGIN, MARGIN, HEIGHT - MARGIN, axis);
        canvas.drawLine(MARGIN, HEIGHT - MARGIN, WIDTH - MARGIN, HEIGHT - MARGIN, axis);

        // With no rows only the empty axes are returned, which also keeps the bounds below from
        // staying at their Long sentinels.
        if (rows == null || rows.isEmpty()) {
            return bitmap;
        }
        // The first row always replaces both sentinels. maxVol starts at 0, so if no volume is
        // above zero it stays 0.
        long firstTime = Long.MAX_VALUE, lastTime = Long.MIN_VALUE;
        double maxVol = 0;
        for (ReportViewModel.OilSensorRow row : rows) {
            long time = Commons.dateTimeToLong(row.getDate(), row.getTime());
            firstTime = Math.min(firstTime, time);
            lastTime = Math.max(lastTime, time);
            maxVol = Math.max(maxVol, row.getVol());
        }
        // A span of at least 1 ms keeps one row, or rows all at the same moment, from dividing by
        // zero, and such points all land on the left axis. volSpan falls back to 1 when no volume
        // is above zero.
        double timeSpan = Math.max(lastTime - firstTime, 1);
        double volSpan = maxVol <= 0 ? 1 : maxVol;

        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setColor(Color.BLUE);
        line.setStrokeWidth(4);
        line.setStyle(Paint.Style.STROKE);
        Path path = new Path();
        for (int i = 0; i < rows.size(); i++) {
            ReportViewModel.OilSensorRow row = rows.get(i);
            // Time maps linearly onto the plot width, using the same conversion as the first pass
            // so the bounds match. A row halfway between firstTime and lastTime gets x = 40 + 0.5
            // * 920 = 500.
            float x = (float) (MARGIN + (Commons.dateTimeToLong(row.getDate(), row.getTime()) - firstTime) / timeSpan * (WIDTH - 2 * MARGIN));
            // Canvas y grows downward, so the scaled volume is subtracted from the bottom edge.
            // With maxVol 100, a volume of 50 gives y = 400 - 40 - 0.5 * 320 = 200, and maxVol
            // itself reaches the top margin at y = 40.
            float y = (float) (HEIGHT - MARGIN - row.getVol() / volSpan * (HEIGHT - 2 * MARGIN));
            // Points are joined in list order, not sorted by time. The first row opens the path
            // and each later row extends it.
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        canvas.drawPath(path, line);
        return bitmap;
    }
}
