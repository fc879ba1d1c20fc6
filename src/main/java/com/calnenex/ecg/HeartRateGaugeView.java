/*
 * Draws a dial bitmap with a rotating needle bitmap and moves the needle by how much each new
 * index differs from the previous one. onIndex computes the percent change against the last value,
 * setValue caps it at maxValue and scales it to 0 to 180 degrees, setDegree shifts that to a -90
 * to 90 rotation, and updateNeedle rebuilds the needle matrix that onDraw uses. onLayout centers
 * the dial and re-anchors the needle whenever the size changes.
 */
package com.calnenex.ecg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.calnenex.osdk.R;
import com.velraria.session.Listeners;

/**
 * Needle-gauge view showing the relative change between consecutive values,
 * capped at {@link #maxValue} percent across a 180-degree sweep.
 */
public final class HeartRateGaugeView extends View implements Listeners.IndexListener {
    private Bitmap dialBitmap;
    private Bitmap needleBitmap;
    private Rect dialRect = new Rect();
    private Rect needleRect = new Rect();
    private final float pivotX = 0.5f;
    /**
     * Rotation pivot as fractions of the needle bitmap: centered horizontally, 14/15 of the way
     * down.
     */
    private final float pivotY = 14f / 15f;
    public static final int maxValue = 24;
    public static final int minValue = 0;
    /** Outer bounds of the view, recomputed on layout. */
    private Rect bounds = new Rect();
    private int percent = 0;
    /**
     * Current rotation in degrees, -90 to 90; setDegree stores the requested angle minus 90.
     */
    private int degree = -90;
    /**
     * -1 marks that no value has been seen yet, so the first onIndex only records a baseline.
     */
    private float lastValue = -1.0F;
    private Matrix needleMatrix = new Matrix();
    private Paint paint = new Paint();

    public HeartRateGaugeView(Context context) {
        this(context, null, (byte) 0);
    }

    public HeartRateGaugeView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, (byte) 0);
    }

    private HeartRateGaugeView(Context context, AttributeSet attributeSet, byte ignored) {
        super(context, attributeSet, 0);
        dialBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.heart_rate_dial);
        needleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.heart_rate_needle);
        // reset runs before layout, so the needle matrix is first built against an empty dial
        // rectangle and rebuilt in onLayout.
        reset();
    }

    private void restart() {
        reset();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            bounds.set(0, 0, getWidth(), getHeight());
            // Centers the dial; e.g. a 400 px wide view and a 300 px dial give a left offset of
            // 50.
            int dialTx = (getWidth() - dialBitmap.getWidth()) / 2;
            int dialTy = (getHeight() - dialBitmap.getHeight()) / 2;
            dialRect.set(dialTx, dialTy, dialTx + dialBitmap.getWidth(), dialTy + dialBitmap.getHeight());
            needleRect.set(0, 0, needleBitmap.getWidth(), needleBitmap.getHeight());
            updateNeedle();
        }
    }

    /**
     * Recomputes the dial and needle placement against the current view size
     * and re-anchors the needle matrix.
     */
    private void updateLayoutRects() {
        bounds.set(0, 0, getWidth(), getHeight());
        int dialTx = (getWidth() - dialBitmap.getWidth()) / 2;
        int dialTy = (getHeight() - dialBitmap.getHeight()) / 2;
        dialRect.set(dialTx, dialTy, dialTx + dialBitmap.getWidth(), dialTy + dialBitmap.getHeight());
        needleRect.set(0, 0, needleBitmap.getWidth(), needleBitmap.getHeight());
        updateNeedle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(Color.BLACK);
        if (dialBitmap != null) {
            canvas.drawBitmap(dialBitmap, dialRect.left, dialRect.top, null);
        }
        if (needleBitmap != null) {
            canvas.drawBitmap(needleBitmap, needleMatrix, null);
        }
    }

    /**
     * Resets the gauge to zero and clears the percent-based tracking state.
     */
    private void reset() {
        value = 0;
        lastPercent = 0;
        lastValue = -1.0F;
        percent = 0;
        setValue(percent);
    }

    /**
     * Recycles and drops the dial and needle bitmaps.
     */
    private void recycleBitmaps() {
        if (dialBitmap != null) {
            dialBitmap.recycle();
            dialBitmap = null;
        }
        if (needleBitmap != null) {
            needleBitmap.recycle();
            needleBitmap = null;
        }
    }

    /**
     * Sets the needle angle, 0 to 180 degrees; other values are ignored.
     */
    public void setDegree(int deg) {
        if (deg >= 0 && deg <= 180) {
            degree = deg - 90;
            updateNeedle();
        }
    }

    private void updateNeedle() {
        // After rotation the pivot is moved onto the dial's bottom center; above 30 degrees the
        // needle shifts 5 px left and below -30 it shifts 5 px right.
        float px = needleBitmap.getWidth() * pivotX;
        float py = needleBitmap.getHeight() * pivotY;
        needleMatrix.setRotate(degree, px, py);
        if (degree > 30) {
            needleMatrix.postTranslate(dialRect.centerX() - px - 5.0f, dialRect.bottom - py);
        } else if (degree < -30) {
            needleMatrix.postTranslate((dialRect.centerX() - px) + 5.0f, dialRect.bottom - py);
        } else {
            needleMatrix.postTranslate(dialRect.centerX() - px, dialRect.bottom - py);
        }
        // postInvalidate schedules a redraw and may be called off the UI thread.
        postInvalidate();
    }

    private int value = 0;

    private int lastPercent = 0;

    @Override
    public void onIndex(int index) {
        // Values of 10000 or more reset the gauge instead of being shown.
        if (index >= 10000) {
            reset();
            return;
        }

        this.value = index;
        lastPercent = (int) lastValue;
        
        if (lastValue > 0) {
            // E.g. a previous 80 and a new 90 give round(12.5) = 13 percent, which setValue turns
            // into 97 degrees (rotation 7); the lastValue > 0 test also avoids dividing by zero.
            int p = Math.round((Math.abs(index - lastValue) / lastValue) * 100);
            if (p != percent) {
                percent = p;
                setValue(percent);
            }
        }
        lastValue = index;
    }

    private void setValue(int val) {
        if (val > maxValue) {
            val = maxValue;
        }
        // Each percent is 7.5 degrees, so the cap of 24 reaches exactly 180; the int cast drops
        // half degrees.
        setDegree((int) (val * 7.5F));
    }
}
