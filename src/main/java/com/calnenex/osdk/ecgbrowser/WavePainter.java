/*
 * Turns ECG samples into canvas geometry. X positions are left + i * xStep, and the result is
 * cached by array length in xCoordCache. Y positions are the baseline minus the sample times
 * valueScale, so larger values are drawn higher. Samples can come from a RingBuffer, read through
 * get so its linear flag is applied, or from a plain int array. They are drawn as a single path,
 * as clipped paths or line segments limited to an x window, or as a smoothed cubic curve. Static
 * helpers draw a calibration marker and a text label.
 */
package com.calnenex.osdk.ecgbrowser;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

public class WavePainter {

    /**
     * Scratch points reused on every drawSmoothCurve call instead of allocating new ones for each
     * sample.
     */
    private PointF ctrlPoint1 = new PointF();
    private PointF midPoint = new PointF();
    private PointF ctrlPoint2 = new PointF();
    /**
     * A tension of 0.5 places interpolated points halfway between neighbouring samples.
     */
    private float tensionEnd = 0.5f;
    private float tensionStart = 0.5f;
    /**
     * Pixels per sample unit; scaleValue multiplies by it and the result is subtracted from baseY.
     */
    float valueScale = 3.662f;
    /**
     * Serves both as the first index drawn and as the offset subtracted in scaleValue; with 0 it
     * changes nothing.
     */
    public static final int START_INDEX = 0;
    public static final int MAX_SAMPLE_COUNT = 16000;
    float xStep = 1f;
    int[] xCoordCache;


    public WavePainter() {
        super();
        tensionEnd = 0.5f;
        tensionStart = 0.5f;
    }

    void setValueScale(float scale) {
        valueScale = scale;
    }

    void setXStep(float xStep) {
        this.xStep = xStep;
    }

    private void resetTension() {
        tensionEnd = 0.5f;
        tensionStart = 0.5f;
    }

    /**
     * Example: value 100 with the default scale of 3.662 gives 366.2, so baseY 500 yields y =
     * 133.8.
     */
    final float scaleValue(int value) {
        return (value - START_INDEX) * valueScale;
    }

    /**
     * The cache is rebuilt only when the requested length changes; a different left or xStep with
     * the same length returns the earlier coordinates.
     */
    final int[] getXCoords(int numValues, int left) {
        if (xCoordCache == null) {
            xCoordCache = new int[numValues];
            fillXCoords(xCoordCache, left);
        } else if (xCoordCache.length != numValues) {
            xCoordCache = new int[numValues];
            fillXCoords(xCoordCache, left);
        }
        return xCoordCache;
    }

    private void fillXCoords(int[] xs, int left) {
        for (int ii = 0; ii < xs.length; ++ii) {
            // The cast truncates: left 10, xStep 1.5 and ii 3 give 14.5, stored as 14.
            xs[ii] = (int) (left + (ii * xStep));
        }
    }

    private void drawWaveform(Canvas cn, RingBuffer buff, int left, int baseY, Paint paint) {
        // The cache is sized to the whole ring, so each stored sample gets one x position.
        int[] xs = getXCoords(buff.buffer.length, left);
        paint.setStrokeWidth(2f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        Path mPath = new Path();
        // The path starts at sample 0, so the first lineTo has zero length.
        mPath.moveTo(xs[START_INDEX], baseY - scaleValue(buff.get(START_INDEX)));
        for (int ii = START_INDEX; ii < buff.buffer.length; ++ii) {
            mPath.lineTo(xs[ii], baseY - scaleValue(buff.get(ii)));
        }
        cn.drawPath(mPath, paint);
    }

    private void drawWaveformSegments(Canvas cn, RingBuffer buff, int xMin, int xMax, int left,
                                      int baseY, Paint paint) {
        paint.setStrokeWidth(2f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Converts the pixel window to sample indices: xMin 50, left 10 and xStep 2 give 20, and
        // xMax 250 gives 120.
        int xi_start = (int) ((xMin - left) / xStep);
        int xi_end = (int) ((xMax - left) / xStep);
        int xi_min = xi_start < 0 ? 0 : xi_start;
        // Capped at length - 1 because each segment also reads sample ii + 1; with 100 samples,
        // 120 becomes 99.
        int xi_max = xi_end > buff.buffer.length - 1 ? buff.buffer.length - 1 : xi_end;
        // drawLines takes 4 floats per segment (x0, y0, x1, y1), one segment for each index from
        // xi_min up to xi_max.
        float[] seg = new float[ Math.abs( xi_min - xi_max ) * 4 ];
        int x;
        for (int ii = xi_min; ii < xi_max; ++ii) {
            int xi = ii - xi_min;
            x = (int) (left + (ii * xStep));
            // The truncated x can still land outside the window, so it is checked again before the
            // segment is filled in.
            if (x > xMax || x < xMin) {
                continue;
            }
            seg[ xi * 4 ] = x;
            seg[ xi * 4 + 1 ] = baseY - scaleValue( buff.get( ii ) );
            seg[ xi * 4 + 2 ] = left + ((ii + 1) * xStep);
            seg[ xi * 4 + 3 ] = baseY - scaleValue( buff.get( ii + 1 ) );
        }
        cn.drawLines( seg, paint );
    }

    private void drawClippedPath(Canvas dc, RingBuffer buff, int xMin, int xMax, int left,
                                 int baseY, Paint paint)
    {
        boolean moved = false;
        Path mPath = new Path();
        // Here the pixel offsets are used directly as sample indices, without dividing by xStep.
        int xi_start = xMin - left;
        int xi_end = xMax - left;

        int xi_min = xi_start < 0 ? 0 : xi_start;
        // The upper limit is the full length, since this loop reads only sample ii and never ii +
        // 1.
        int xi_max = xi_end > buff.buffer.length ? buff.buffer.length : xi_end;
        int x;
        float y;
        for (int ii = xi_min; ii < xi_max; ++ii)
        {
            x = (int) (left + (ii * xStep));
            y = baseY - scaleValue(buff.get(ii));
            if (x > xMax || x < xMin)
                continue;
            // The first sample inside the window starts the path with moveTo, so no line is drawn
            // from the path's origin.
            if (!moved)
            {
                mPath.moveTo( x, y );
                moved = true;
            }
            mPath.lineTo( x, baseY - scaleValue( buff.get( ii ) ) );
        }
        dc.drawPath( mPath, paint );
    }

    void drawClippedSegments(Canvas cn, RingBuffer buff, int xMin, int xMax, int left, int baseY, Paint paint) {

        paint.setStrokeWidth(2f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Same window-to-index conversion and 4-float segment layout as drawWaveformSegments; this
        // version is package-visible.
        int xi_start = (int) ((xMin - left) / xStep);
        int xi_end = (int) ((xMax - left) / xStep);
        int xi_min = xi_start < 0 ? 0 : xi_start;
        int xi_max = xi_end > buff.buffer.length - 1 ? buff.buffer.length - 1 : xi_end;
        float[] seg = new float[ Math.abs( xi_min - xi_max ) * 4 ];
        int x;
        for (int ii = xi_min; ii < xi_max; ++ii) {
            int xi = ii - xi_min;
            x = (int) (left + (ii * xStep));
            if (x > xMax || x < xMin) {
                continue;
            }
            seg[ xi * 4 ] = x;
            seg[ xi * 4 + 1 ] = baseY - scaleValue( buff.get( ii ) );
            seg[ xi * 4 + 2 ] = left + ((ii + 1) * xStep);
            seg[ xi * 4 + 3 ] = baseY - scaleValue( buff.get( ii + 1 ) );
        }
        cn.drawLines( seg, paint );
    }

    /**
     * Uses caller-supplied x positions, which must have at least as many entries as the ring.
     */
    private void drawSamplePath(Canvas cn, int[] xs, RingBuffer buff, int baseY, final Paint paint)
    {
        paint.setStrokeWidth( 2f );
        paint.setStrokeJoin( Paint.Join.ROUND );
        paint.setStrokeCap( Paint.Cap.ROUND );
        paint.setAntiAlias( true );
        Path mPath = new Path();
        mPath.moveTo( xs[START_INDEX], baseY - scaleValue( buff.get( START_INDEX ) ) );
        for (int ii = START_INDEX; ii < buff.buffer.length; ++ii)
        {
            mPath.lineTo( xs[ii], baseY - scaleValue( buff.get( ii ) ) );
        }
        cn.drawPath( mPath, paint );
    }

    private void drawValuesPath(Canvas cn, int[] vals, Paint paint, int left, int baseY)
    {
        // Shares xCoordCache with the RingBuffer methods, so a different length here rebuilds the
        // cache for them too.
        int[] xCoords = getXCoords(vals.length, left);
        final float[] y = new float[vals.length];
        for (int ii = 0; ii < vals.length; ++ii) {
            y[ii] = baseY - scaleValue(vals[ii]);
        }
        drawPolyline(cn, xCoords, y, paint);
    }

    private static void drawSegments(Canvas cn, int[] xCoords, final float[] y, Paint paint)
    {
        int ii = 0;
        // Draws one line per pair of neighbours; with fewer than two y values nothing is drawn.
        final int num = y.length - 1;
        while (ii < num) {
            cn.drawLine(xCoords[ii], y[ii], xCoords[ii + 1], y[ii + 1], paint);
            ++ii;
        }
    }

    private static void drawPolyline(Canvas cn, int[] xCoords, final float[] y, Paint paint) {
        Path mPath = new Path();
        // Reads index 0 before looping, so an empty array throws ArrayIndexOutOfBoundsException.
        mPath.moveTo(xCoords[START_INDEX], y[START_INDEX]);
        int ii = START_INDEX;
        for (final int numValues = y.length; ii < numValues; ++ii) {
            mPath.lineTo(xCoords[ii], y[ii]);
        }
        cn.drawPath(mPath, paint);
    }

    private void drawSmoothCurve(Canvas cn, int[] xs, float[] y, Paint paint)
    {
        Path mPath = new Path();
        mPath.moveTo( xs[START_INDEX], y[START_INDEX] );
        // Each cubic uses the next sample as its middle control point and ends at the tension
        // point between the next two samples. Example: xs 0, 10, 20, y 0, 10, 0 and tension 0.5
        // give control (5, 5), control (10, 10), end (15, 5). Near the end the indices are
        // clamped, so the last curves collapse onto the final sample.
        for (int ii = START_INDEX; ii < y.length; ++ii)
        {
            final int x2index = ( ii + 1 < y.length ) ? ii + 1 : ii;
            final int x3index = ( ii + 2 < y.length ) ? ii + 2 : x2index;
            interpolatePoint( xs, y, ctrlPoint1, ii, x2index, tensionStart );
            midPoint.set( xs[x2index], y[x2index] );
            interpolatePoint( xs, y, ctrlPoint2, x2index, x3index, tensionEnd );
            mPath.cubicTo( ctrlPoint1.x, ctrlPoint1.y, midPoint.x, midPoint.y, ctrlPoint2.x,
                    ctrlPoint2.y );
        }
        cn.drawPath( mPath, paint );
    }

    private static void interpolatePoint(int[] xs, float[] y, PointF target, int index, int nextIndex,
                                         float weight)
    {
        // Moves from point index toward nextIndex by weight: 0 returns the first point, 1 the
        // second, and 0.5 the midpoint.
        final float x = xs[index];
        final float x2 = xs[nextIndex];
        final float delx = ( x2 - x ) * weight;
        final float yv = y[index];
        final float y2 = y[nextIndex];
        final float dely = ( y2 - yv ) * weight;
        target.set( x + delx, yv + dely );
    }

    /**
     * Computes array of y values from input.
     *
     * @param s        Input values to convert to display pixels.
     * @param baseLine Baseline y coordinate the scaled values are subtracted from
     * @return offset y coordinates calculated from the provided input sample array
     */
    private float[] computeYCoords(final int[] s, final int baseLine) {
        float[] yVal = new float[s.length];
        for (int index = 0; index < s.length; ++index) {
            yVal[index] = baseLine - scaleValue(s[index]);
        }
        return yVal;
    }

    public static void drawMarker(Canvas cn, final Paint paint, int xTick, int yBase, double tickSize)
    {
        final double height = yBase - tickSize;
        final float yTop = ( float ) height;
        // Changes the caller's paint style, and the change stays after this call returns.
        paint.setStyle( Paint.Style.FILL );
        cn.drawRect( xTick - 2, yTop, xTick + 2, yBase, paint );
        cn.drawLine( xTick - 3, yTop, xTick + 3, yTop, paint );
        cn.drawLine( xTick - 3, yBase, xTick + 3, yBase, paint );
    }

    public static void drawLabel(Canvas cn, final Paint paint, final int xTick, final int yBase,
                                 final String label, final double tickSize, final int color, final float textSize)
    {
        final double height = yBase - tickSize;
        final float yTop = ( float ) height;
        // Sets style, size, colour and alignment on the caller's paint; they stay set afterwards.
        paint.setStyle( Paint.Style.FILL_AND_STROKE );
        paint.setTextSize( textSize );
        paint.setColor( color );
        paint.setTextAlign( Paint.Align.LEFT );
        // The baseline is placed textSize below yTop, so the text hangs down from the top of the
        // tick.
        cn.drawText( label, xTick, yTop + textSize, paint );
    }

    @Deprecated
    private static void interpolateFloatPoint(float[] xy, PointF p2, int index, int nextIndex,
                                              float weight) {
        final float x = xy[index];
        final float x2 = xy[nextIndex];
        final float delx = (x2 - x) * weight;
        // xy is interleaved, so index and nextIndex point at x entries and the matching y values
        // sit one slot later.
        final int ypos = index + 1;
        final float yv = xy[ypos];
        final float y2 = xy[nextIndex + 1];
        final float dely = (y2 - yv) * weight;
        p2.set(x + delx, yv + dely);
    }

    /**
     * Draws a curve between points using an array of pairs of x-y coordinates, much like drawLines takes pts.
     */
    @Deprecated
    private void drawSmoothFloatCurve(Canvas cn, float[] xy, Paint paint) {
        Path mPath = new Path();
        mPath.moveTo(xy[0], xy[1]);
        // Steps by 2 so index always lands on an x entry of the interleaved pairs.
        for (int index = START_INDEX; index < xy.length; index += 2) {
            final int x2index = (index + 2 < xy.length) ? index + 2 : index;
            final int x3index = (index + 4 < xy.length) ? index + 4 : x2index;
            interpolateFloatPoint(xy, ctrlPoint1, index, x2index, tensionStart);
            midPoint.set(xy[x2index], xy[x2index + 1]);
            interpolateFloatPoint(xy, ctrlPoint2, x2index, x3index, tensionEnd);
            mPath.cubicTo(ctrlPoint1.x, ctrlPoint1.y, midPoint.x, midPoint.y, ctrlPoint2.x,
                    ctrlPoint2.y);
        }
        cn.drawPath(mPath, paint);
    }

    /**
     * Computes array of x,y values from input.
     *
     * @param aval         Input values to convert to display pixels.
     * @param left         X axis 0, to offset the x coordinate calculated from the provided input sample array
     * @param bottomMargin Baseline y coordinate the scaled values are subtracted from
     * @return offset x,y coordinates calculated from the provided input sample array
     */
    @Deprecated
    private float[] computeFloatCoords(final int[] aval, final int left, final int bottomMargin) {
        float[] xyVal = new float[aval.length * 2];
        for (int index = 0; index < aval.length; ++index) {
            final int xindex = index * 2;
            // Gives one pixel per sample starting at left; xStep is not used here.
            xyVal[xindex] = left + index;
            xyVal[xindex + 1] = bottomMargin - scaleValue(aval[index]);
        }
        return xyVal;
    }
}
