package com.calnenex.ecg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HeartRateGaugeViewTest {

    /** Whether the red needle covers (x, y) in the drawn view. */
    private static boolean needleAt(View view, int x, int y) {
        Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        int p = b.getPixel(x, y);
        return Color.red(p) > 150 && Color.green(p) < 80;
    }

    @Test
    public void indexTurnsTheNeedleAndResetReturnsIt() {
        HeartRateGaugeView view = new HeartRateGaugeView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 200);
        // the 200x100 dial is centred, so the needle turns about (150, 150); at rest it points left
        assertTrue(needleAt(view, 110, 149));
        view.onIndex(80);
        view.onIndex(90); // a 13% change: 97 degrees, just right of upright
        assertTrue(needleAt(view, 157, 90));
        assertFalse(needleAt(view, 110, 149));
        view.onIndex(120); // 33%, capped at 24%: 180 degrees
        assertTrue(needleAt(view, 190, 149));
        view.onIndex(10000);
        assertTrue(needleAt(view, 110, 149));
        assertFalse(needleAt(view, 190, 149));
    }
}
