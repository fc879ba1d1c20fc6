/*
 * Holds the two endpoints of one straight segment, which the grid stores and draws.
 */
package com.calnenex.osdk.ecgbrowser.a;

public final class Line {

    //起始点坐标
    public float startX;
    public float startY;
    //结束点坐标
    public float endX;
    public float endY;

    public Line(float startX, float startY, float endX, float endY) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }
}
