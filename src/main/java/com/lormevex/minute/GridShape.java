/*
 * Draws the heat grid onto a canvas: a header row of day labels, then one row per app with its
 * title in the first column and one coloured, labelled cell per day. Cell size comes from
 * splitting the width evenly between a label column and one column per header. The constructor
 * uses that size to work out how tall the drawing must be, so the hosting view can size itself.
 * Rows are re-keyed by display title and drawn in title order.
 */
package com.lormevex.minute;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.shapes.Shape;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

public class GridShape extends Shape {

    private int margin = 5;
    private int drawingHeight = 0;

    private final Context context;
    private final GridData data;
    private final int width;
    private final int height;

    public GridShape(Context context, final GridData data, int width, int height) {
        Preconditions.checkNotNull(data);
        this.context = context;
        this.data = data;
        this.width = width;
        this.height = height;

        // This is the height needed for every row, plus half a cell for the headers and a margin
        // on each side, and it is never less than the given height. For example, 5 rows with
        // 123-pixel cells give 10 + floor(5.5 × 123) = 686. It relies on data and width being
        // assigned above, because cellDimension reads them.
        this.drawingHeight = Math.max(
                this.margin * 2 + (int) Math.floor((data.getContent().size() + 0.5) * cellDimension()), height);
    }

    /**
     * The extra column on the left holds the app titles.
     */
    private int itemPerRow() {
        return data.getHeaders().size() + 1;
    }

    /**
     * Integer pixel size of a square cell. With width 1000, margin 5 and 7 headers it is (1000 -
     * 10) / 8 = 123.
     */
    private int cellDimension() {
        return (width - margin * 2) / itemPerRow();
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        final int CELL = cellDimension();

        // This top offset centres the grid vertically in the given height, but never places it
        // above the margin when the grid is taller than that height.
        int y = (int) Math.max(margin, Math.floor(0.5 * (this.height - (data.getContent().size() + 0.5) * CELL)));

        // Starts half a cell in, and each header advances a full cell before drawing. The first
        // centred header therefore sits at margin + 1.5 cells, the middle of the first day column.
        int x = margin + CELL / 2;

        Iterator<String> headerItr = data.getHeaders().iterator();
        while (headerItr.hasNext()) {
            String text = headerItr.next();
            x += CELL;

            paint.setColor(Color.BLACK);
            paint.setTextSize(CELL / 6);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, x, CELL / 2 + y - margin * 4, paint);
        }

        y += CELL / 2;
        // A TreeMap keyed by title sorts the rows alphabetically. Two packages with the same title
        // share one entry, and the one iterated later keeps its counts.
        final SortedMap<String, List<Integer>> dataMap = Maps.newTreeMap();

        Iterator<Map.Entry<String, List<Integer>>> itr = data.getContent().entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, List<Integer>> row = itr.next();
            String appTitle = AppRegistry.getTitle(row.getKey(), this.context);
            dataMap.put(appTitle, row.getValue());
        }

        Iterator<Map.Entry<String, List<Integer>>> orderedItr = dataMap.entrySet().iterator();
        while (orderedItr.hasNext()) {
            Map.Entry<String, List<Integer>> row = orderedItr.next();
            x = margin;

            paint.setColor(Color.BLACK);
            paint.setTextSize(CELL / 6);
            paint.setTextAlign(Paint.Align.CENTER);
            String labelText = row.getKey();
            // Titles longer than 10 characters keep their first 9 characters plus "...", so a
            // 12-character title becomes 9 characters and the ellipsis.
            if (labelText.length() > 10) {
                labelText = labelText.substring(0, 9) + "...";
            }
            canvas.drawText(labelText, CELL / 2 + x, CELL / 2 + y, paint);

            Iterator<Integer> dayItr = row.getValue().iterator();

            while (dayItr.hasNext()) {
                int rawValue = dayItr.next();
                x += CELL;
                GridData.Severity severity = GridData.Severity.fromUsage(rawValue);

                // Each cell is a rounded fill with a 3-pixel white square outline drawn over it.
                // The stroke width and style are reset afterwards for the text.
                RectF rect = new RectF(x, y, x + CELL, y + CELL);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(severity.getValue(this.context));
                canvas.drawRoundRect(rect, 10, 10, paint);

                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3);
                paint.setColor(Color.WHITE);
                canvas.drawRect(rect, paint);

                paint.setStrokeWidth(0);
                paint.setStyle(Paint.Style.FILL);
                // Cells at level SIX or above get white text, and lower levels get black text.
                if (severity.ordinal() >= GridData.Severity.SIX.ordinal()) {
                    paint.setColor(Color.WHITE);
                } else {
                    paint.setColor(Color.BLACK);
                }

                paint.setTextSize(CELL / 6);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(this.getRectLabel(rawValue), CELL / 2 + x, CELL / 2 + y + margin, paint);
            }
            y += CELL;
        }
    }

    private String getRectLabel(int rawValue) {
        // Converts a count into minutes and hours by how many units fit into each. With a 5-second
        // unit, minUnit is 12 and hourUnit is 720. A count of 10 gives an empty label, 300 gives
        // "25m", and 800 gives "1h+6m" (800 / 720 = 1 hour, and the remainder 80 / 12 = 6
        // minutes).
        final int minUnit = 60 / data.getUnitInSeconds();
        final int hourUnit = 3600 / data.getUnitInSeconds();

        String rectLabel;
        if (rawValue / minUnit < 1) {
            rectLabel = "";
        } else if (rawValue / hourUnit < 1) {
            rectLabel = Math.round(rawValue / minUnit) + "m";
        } else {
            int singleHours = rawValue / hourUnit;
            rectLabel = singleHours + "h+" + Math.round((rawValue % hourUnit) / minUnit) + "m";
        }

        return rectLabel;
    }

    public int getDrawingHeight() {
        return drawingHeight;
    }

}
