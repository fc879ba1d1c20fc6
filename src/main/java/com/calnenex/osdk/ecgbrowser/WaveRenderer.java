package com.calnenex.osdk.ecgbrowser;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
*  draw the background rectangle and the highlighted wave.
*
*/
public final class WaveRenderer {
	int totalCount=0;
	int startIndex=0;
	int endIndex=0;
	int padding=0;
	Rect bounds = new Rect();   //the bounds rectangle

	int highlightColor = Color.WHITE;
	int backgroundColor = Color.BLACK;
	Paint highlightPaint = new Paint();
	Paint backgroundPaint = new Paint();
	
	public WaveRenderer(){
		// The highlight color carries a low alpha, so the background shows through the highlighted
		// segment.
		setColors(0x40000000,0xcccccccc);
	}
	
	
	/**
	 * draw the wave
	 * @param canvas
	 */
	private void drawWave(Canvas canvas) {
		// The background is painted first so the highlighted segment lands on top of it.
		canvas.drawRect(bounds,backgroundPaint);
		// The highlight rectangle is recomputed on every draw from the current layout and range,
		// so it always reflects the latest values.
		Rect rectWave = computeSegment(bounds, totalCount, startIndex, endIndex,padding);
		if (rectWave != null) {
			canvas.drawRect(rectWave,highlightPaint);
		}
	}
	
	/**
	 * set the layout and its margin
	 * @param bounds
	 * @param totalCount
	 * @param margin
	 */
	private void setLayout(Rect bounds,int totalCount,int margin){
		this.bounds.set(bounds);
		this.totalCount=totalCount;
		this.padding=margin;
	}
	
	/**
	 * set the range of the highlighted wave
	 * @param startIndex
	 * @param endIndex
	 */
	private void setRange(int startIndex,int endIndex){
		this.startIndex=startIndex;
		this.endIndex=endIndex;
	}
	
	/**
	 * set the colors:the highlighted wave piece & background rectangle
	 * @param highlightColor:highlighted color
	 * @param backgroundColor:background color
	 */
	public final void setColors(int highlightColor,int backgroundColor){
		this.highlightColor=highlightColor;
		this.backgroundColor=backgroundColor;
		highlightPaint.setColor(highlightColor);
		backgroundPaint.setColor(backgroundColor);
	}
	
	
	/**
	 * get the rectangle bounds of the given segment of wave,in pixels
	 * @param bounds
	 * @param totalCount
	 * @param startIndex
	 * @param endIndex
	 * @param margin
	 * @return the segment rectangle, or null if totalCount is not positive
	 */
	private static Rect computeSegment(Rect bounds,int totalCount,int startIndex,int endIndex, int margin) {
		if (totalCount <= 0)
			return null;
		// Only the outer edges are clamped; a start past the end still yields a rectangle with
		// right below left.
		endIndex= Math.min(totalCount, endIndex);
		startIndex= Math.max(0, startIndex);
		// Pixels per sample across the inner width, e.g. width 520, margin 10, 500 samples gives
		// 1.0 pixel each.
		float samplePixel=(float)(bounds.width()-margin-margin)/(float)totalCount;
		return new Rect((int)(bounds.left+margin+startIndex*samplePixel), bounds.top+margin,
				(int) (bounds.left+margin+endIndex*samplePixel),bounds.bottom-margin);
	}
}
