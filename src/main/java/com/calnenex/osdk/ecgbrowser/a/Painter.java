/*
 * Base type for objects that paint themselves onto a given Canvas.
 */
package com.calnenex.osdk.ecgbrowser.a;

import android.graphics.Canvas;

public abstract class Painter {
    abstract void draw(Canvas c);
}
