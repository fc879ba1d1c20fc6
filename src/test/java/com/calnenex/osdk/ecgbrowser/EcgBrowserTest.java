/*
 * Renders the two ECG chart views off-screen at 800 by 480 with Robolectric's native graphics and
 * checks pixels of the bitmaps they draw. Expected positions are millimetres turned into pixels
 * with density, with speeds in mm/s and gains in mm/mV. RealTimeEcgBrowser is fed frames through
 * ecgPackage, while DataSourceEcgBrowser reads a synthetic record through a DataSourceReader and
 * is drawn by two checkOnDrawing ticks. The touch helper builds multi-pointer MotionEvents for the
 * drag and pinch tests.
 */
package com.calnenex.osdk.ecgbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EcgBrowserTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /* px per mm of the default display */
    private final float density = context.getResources().getDisplayMetrics().xdpi / 25.4f;

    /**
     * Every expected y assumes this exact size: the two leads' baselines sit at 120 and 360.
     */
    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 480);
    }

    /** Whether a pixel near (x, y) has the given colour's hue. */
    private static boolean near(Bitmap b, int x, int y, int color) {
        // Scans the five pixels x-2 to x+2 on row y; a hit must be nearly opaque and within 60 of
        // the colour on each channel, so a pixel of (230, 30, 30) counts as red. An x within 2 of
        // an edge is out of the bitmap.
        for (int i = x - 2; i <= x + 2; i++) {
            int p = b.getPixel(i, y);
            if (Color.alpha(p) > 200 && Math.abs(Color.red(p) - Color.red(color)) < 60
                    && Math.abs(Color.green(p) - Color.green(color)) < 60 && Math.abs(Color.blue(p) - Color.blue(color)) < 60) {
                return true;
            }
        }
        return false;
    }

    private static MotionEvent touch(int action, float... xy) {
        // Each x, y pair becomes one pointer with ids 0, 1 and so on; an odd trailing value is
        // ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A 500 Hz, two-lead record with a 0.8 mV (lead 2: -0.8 mV) spike at each whole second. */
    private static DataSourceEcgBrowser.DataSourceReader record(final int seconds) {
        return new DataSourceEcgBrowser.DataSourceReader() {
            // 500 frames per second, so 60 seconds is 30000 frames, indices 0 to 29999.
            public long getPackageNum() { return seconds * 500L; }
            public ArrayList read(long from, int length) {
                ArrayList frames = new ArrayList();
                for (long i = from; i < from + length; i++) {
                    // Only frames at multiples of 500 spike: read(499, 3) gives frames 499, 500
                    // and 501, of which only 500 is {800, -800}.
                    int v = i % 500 == 0 ? 800 : 0;
                    frames.add(new int[] { v, -v });
                }
                return frames;
            }
            public void updateIndex(int packageIndex) { }
            public int getSample() { return 500; }
            public long getDataStartTime() { return 0; }
        };
    }

    /** Two ticks of the frame loop: the first load learns the lead count, the second reloads. */
    private static Bitmap frame(DataSourceEcgBrowser view) {
        view.checkOnDrawing();
        view.checkOnDrawing();
        return view.getDrawingEcgImage();
    }

    @Test
    public void liveChartScrollsFramesAtTheSetSpeedAndGain() {
        RealTimeEcgBrowser view = new RealTimeEcgBrowser(context);
        layout(view);
        view.setSpeedAndGain(Scale.SPEED_50MM_S, Scale.GAIN_20MM_MV);
        view.setEcgColor(Color.RED);
        // the device's 500 Hz, given after layout; the next frame's check resizes the page
        view.getScale().setResolution(500);
        view.checkOnDrawing();
        // 800 px over 50 mm/s times density px/mm gives the seconds on screen, times 500 Hz gives
        // frames: at a density of 6.3 that is 800 / 315 * 500, about 1270.
        int width = (int) view.getNewChannelWidth();
        assertEquals(800 / (50 * density) * 500, width, 1);
        // Feeds width + 51 frames, with spikes at frames width - 500 and width, so 50 zero frames
        // follow the last spike.
        for (int i = 0; i <= width + 50; i++) {
            view.ecgPackage(i == width || i == width - 500 ? new int[] { 500, -500 } : new int[] { 0, 0 });
        }
        Bitmap b = view.getDrawingEcgImage();
        // 50 frames after the last spike at 500 Hz and 50 mm/s: 5 mm left of the right edge; its
        // beat 1 s earlier 50 mm further left.
        int x = Math.round(800 - 51 * 0.1f * density);
        int earlier = Math.round(x - 50 * density);
        // 0.5 mV at 20 mm/mV reaches 10 mm above lead 1's baseline (y 120) and below lead 2's (y 360).
        assertTrue(near(b, x, (int) (120 - 9 * density), Color.RED));
        assertTrue(near(b, x, (int) (360 + 9 * density), Color.RED));
        assertTrue(near(b, earlier, (int) (120 - 9 * density), Color.RED));
        // 11 mm is above the 10 mm spike, and the midpoint between the two spikes shows only
        // baseline.
        assertFalse(near(b, x, (int) (120 - 11 * density), Color.RED));
        assertFalse(near(b, (x + earlier) / 2, (int) (120 - 9 * density), Color.RED));
    }

    @Test
    public void recordBrowserDrawsTracesRulerAndThumbAndFollowsADrag() {
        DataSourceEcgBrowser view = new DataSourceEcgBrowser(context);
        layout(view);
        view.setStandLineColor(Color.BLUE);
        view.setDataSourceReader(record(60));
        view.setOffsetTimeTo(10);
        Bitmap before = frame(view);
        // The test assumes 25 mm of screen per second of record.
        float secondPx = 25 * density;
        // At a density of 6.3, secondPx is 157.5, left is 10 - 2.54 = about 7.46 s, and the 11 s
        // spike falls near x 557.
        float left = 10 - 400 / secondPx; // seconds at the left edge: the window is centred on 10 s
        int spike = Math.round((11 - left) * secondPx);
        // The trace colour is never set here, so green is what the view draws by default; 4 mm
        // above baseline lies inside the spike.
        assertTrue(near(before, spike, (int) (120 - 4 * density), Color.GREEN));
        assertTrue(near(before, Math.round((12 - left) * secondPx), (int) (120 - 4 * density), Color.GREEN));
        // the ruler's line and its tick at 11 s
        int line = Math.round(480 - 2.5f * density);
        assertTrue(near(before, 400, line, Color.BLUE));
        assertTrue(near(before, spike, line - 2, Color.BLUE));
        // the thumb covers 8.7 s to 11.3 s of the 60 s record
        int thumb = before.getPixel(Math.round(800 * 9 / 60f), 1);
        assertTrue(Color.red(thumb) > 240 && Color.green(thumb) < 220);

        // Dragging from x 600 to 200 moves the record 400 px left, so every spike moves 400 /
        // secondPx seconds left.
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 600, 240));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 240));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 200, 240));
        Bitmap after = frame(view);
        float shift = 400 / secondPx; // the record moved 400 px to the left
        assertTrue(near(after, Math.round((12 - left - shift) * secondPx), (int) (120 - 4 * density), Color.GREEN));
        assertFalse(near(after, spike, (int) (120 - 4 * density), Color.GREEN));
        assertEquals(Color.WHITE, after.getPixel(Math.round(800 * 9 / 60f), 1));
    }

    @Test
    public void anotherRecordReplacesTheShownOne() {
        DataSourceEcgBrowser view = new DataSourceEcgBrowser(context);
        layout(view);
        view.setDataSourceReader(record(60));
        // the spike at 1 s of the record shown from its start
        int second = Math.round(25 * density);
        assertTrue(near(frame(view), second, (int) (120 - 4 * density), Color.GREEN));
        // A 1-second record has only its frame-0 spike, so the 1 s spike must be gone.
        view.setDataSourceReader(record(1));
        assertFalse(near(frame(view), second, (int) (120 - 4 * density), Color.GREEN));
    }

    @Test
    public void dragStopsAtTheRecordsEnds() {
        DataSourceEcgBrowser view = new DataSourceEcgBrowser(context);
        layout(view);
        view.setDataSourceReader(record(60));
        // Both far moves are clamped: the target stops at frame 29999 of 60 s at 500 Hz, then at
        // 0, and moveX still returns true.
        assertTrue(view.moveX(100000));
        assertEquals(60 * 500 - 1, view.targetPackage.get());
        assertTrue(view.moveX(-100000));
        assertEquals(0, view.targetPackage.get());
    }

    @Test
    public void emptyBrowserStillDrawsTheRuler() {
        // With no reader set, a frame is still drawn, with the ruler at the centre x 400.
        DataSourceEcgBrowser view = new DataSourceEcgBrowser(context);
        layout(view);
        view.setStandLineColor(Color.BLUE);
        Bitmap b = frame(view);
        assertNotNull(b);
        assertTrue(near(b, 400, Math.round(480 - 2.5f * density), Color.BLUE));
    }

    @Test
    public void zoomStepsSpeedAndGainWithinTheirSteps() {
        RealTimeEcgBrowser view = new RealTimeEcgBrowser(context);
        layout(view);
        final int[] reported = new int[2];
        view.setEcgBrowserInteractive(new EcgBrowserInteractive() {
            public void onChangeGainAndSpeed(int gain, int speed) {
                reported[0] = gain;
                reported[1] = speed;
            }
        });
        float width = view.getNewChannelWidth();
        // two fingers spreading horizontally
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 240));
        // The second finger goes down 200 px from the first, then both spread to 210 px apart; the
        // speed stays at 50 mm/s while the channel width halves.
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300, 240, 500, 240));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 295, 240, 505, 240));
        assertEquals(Scale.SPEED_50MM_S, view.getScale().speed, 0);
        assertEquals(width / 2, view.getNewChannelWidth(), 1);
        // Zooming in at 50 mm/s leaves the speed there; three steps out end at 12.5 mm/s.
        view.zoomInHorizontal();
        assertEquals(Scale.SPEED_50MM_S, view.getScale().speed, 0);
        view.zoomOutHorizontal();
        view.zoomOutHorizontal();
        view.zoomOutHorizontal();
        assertEquals(Scale.SPEED_12_5MM_S, view.getScale().speed, 0);
        // Two steps in end at 20 mm/mV gain; three steps out end at 5 mm/mV.
        view.zoomInVertical();
        view.zoomInVertical();
        assertEquals(Scale.GAIN_20MM_MV, view.getScale().gain, 0);
        view.zoomOutVertical();
        view.zoomOutVertical();
        view.zoomOutVertical();
        assertEquals(Scale.GAIN_5MM_MV, view.getScale().gain, 0);
        // The listener last received gain 5 and speed 12, its int form of 12.5 mm/s.
        assertEquals(5, reported[0]);
        assertEquals(12, reported[1]);
    }
}
