/*
 * Builds and draws a paper-style background grid of horizontal and vertical segments, with minor
 * lines at every step and major lines at every fifth step. Changing the bounds or steps rebuilds
 * both line lists. Colors are only read when drawing, so setColors needs no rebuild. draw paints
 * every minor line as a hairline first, then every major line two pixels wide on top of them.
 */
package com.calnenex.osdk.ecgbrowser.a;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.Iterator;

public final class EcgGrid extends Painter {


    public int width;
    public int height;
    public int top;
    public int bottom;
    /**
     * Spacing in pixels between neighbouring minor lines; major lines use five times this spacing.
     */
    public float stepX = 0;
    public float stepY = 0;
    public ArrayList minorLines = new ArrayList();
    public ArrayList majorLines = new ArrayList();
    public Paint paint = new Paint();
    public int minorColor = 0;
    public int majorColor = 0;


    /**
     * Rebuilds only when at least one value differs, so repeating the same size costs nothing.
     */
    public void setBounds(int width, int height, int top, int bottom) {
        if (this.width != width || this.height != height || this.top != top || this.bottom != bottom) {
            this.width = width;
            this.height = height;
            this.top = top;
            this.bottom = bottom;
            rebuildLines();
        }
    }

    public void setSteps(float stepX, float stepY) {
        if (this.stepX != stepX || this.stepY != stepY) {
            this.stepX = stepX;
            this.stepY = stepY;
            rebuildLines();
        }
    }

    public void setColors(int minorColor, int majorColor) {
        this.minorColor = minorColor;
        this.majorColor = majorColor;
    }

    public final void rebuildLines() {
        buildMinorLines();
        buildMajorLines();
    }

    private void buildMinorLines() {
        synchronized (minorLines) {
            minorLines.clear();
            // The counts truncate toward zero, e.g. height 500 and stepY 10 give 50 rows at top+10
            // through top+500.
            int rowCount = (int) (height / stepY);
            int columnCount = (int) (width / stepX);
            for (int i = 1; i <= rowCount; i++) {
                float posy = top + i * stepY;
                // Rows that fall below bottom are dropped, so a bottom smaller than top+height
                // trims the horizontal lines.
                if (posy >= top && posy <= bottom) {
                    Line line = new Line(
                            0,
                            posy,
                            width,
                            posy);
                    minorLines.add(line);
                }
            }
            // Columns start at stepX, not 0, and run the full top-to-bottom span with no range
            // check; width 800 and stepX 10 give 80 columns.
            for (int i = 1; i <= columnCount; i++) {
                float posx = i * stepX;
                Line line = new Line(
                        posx,
                        top,
                        posx,
                        bottom);
                minorLines.add(line);
            }
        }
    }

    private void buildMajorLines() {
        synchronized (majorLines) {
            majorLines.clear();
            int rowCount = (int) (height / stepY);
            int columnCount = (int) (width / stepX);
            // 50 minor rows give 10 major rows at top+50 through top+500; the minor list also
            // holds these positions, so both lines are drawn there.
            for (int i = 1; i <= rowCount / 5; i++) {
                float posy = top + i * 5 * stepY;
                if (posy >= top && posy <= bottom) {
                    Line line = new Line(
                            0,
                            posy,
                            width,
                            posy);
                    majorLines.add(line);
                }
            }
            for (int i = 1; i <= columnCount / 5; i++) {
                float posx = i * 5 * stepX;
                Line line = new Line(
                        posx,
                        top,
                        posx,
                        bottom);
                majorLines.add(line);
            }
        }
    }

    @Override
    public final void draw(Canvas c) {
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // In Android a stroke width of 0 draws a hairline, one pixel wide at any canvas scale.
        paint.setStrokeWidth(0);
        paint.setColor(minorColor);
        Iterator minor = minorLines.iterator();

        Line line;
        while (minor.hasNext()) {
            line = (Line) minor.next();
            c.drawLine(line.startX, line.startY, line.endX, line.endY, paint);
        }

        // Major lines are drawn after the minor ones, so where both share a position the major
        // color shows.
        paint.setColor(majorColor);
        paint.setStrokeWidth(2);
        Iterator major = majorLines.iterator();
        while (major.hasNext()) {
            line = (Line) major.next();
            c.drawLine(line.startX, line.startY, line.endX, line.endY, paint);
        }
    }


}
