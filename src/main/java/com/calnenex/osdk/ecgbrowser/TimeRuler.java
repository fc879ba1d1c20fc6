package com.calnenex.osdk.ecgbrowser;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 *  the time ruler
 */
final public class TimeRuler {
	float textSize = 0f; 	//text size in pixel
	int textColor=0;    //text color
	int lineColor = 0;   //color of the ruler line and ticks
	float barHalfHeight = 0;   //half thickness of the horizontal line
	float baseOffset = 0;   //baseline from the bottom
	float scale = 0;  //pixels per ruler unit
	float tickHeight = 0;  //half height of the ticks
	private Paint textPaint= new Paint();
	private Paint barPaint = new Paint();

	private float getTextSize() {
		return textSize;
	}

	private void setTextSize(float textSize) {
		this.textSize = textSize;
	}

	private int getTextColor() {
		return textColor;
	}

	private void setTextColor(int textColor) {
		this.textColor = textColor;
	}

	private int getLineColor() {
		return lineColor;
	}

	private void setLineColor(int lineColor) {
		this.lineColor = lineColor;
	}

	private float getBarHalfHeight() {
		return barHalfHeight;
	}

	private void setBarHalfHeight(float barHalfHeight) {
		this.barHalfHeight = barHalfHeight;
	}

	private float getBaseOffset() {
		return baseOffset;
	}

	private void setBaseOffset(float baseOffset) {
		this.baseOffset = baseOffset;
	}

	private float getScale() {
		return scale;
	}

	private void setScale(float scale) {
		this.scale = scale;
	}

	private float getTickHeight() {
		return tickHeight;
	}

	private void setTickHeight(float tickHeight) {
		this.tickHeight = tickHeight;
	}

	private Paint getTextPaint() {
		return textPaint;
	}

	private void setTextPaint(Paint textPaint) {
		this.textPaint = textPaint;
	}

	private Paint getBarPaint() {
		return barPaint;
	}

	private void setBarPaint(Paint barPaint) {
		this.barPaint = barPaint;
	}
	
	/**
	 * draw the time ruler
	 * @param canvas
	 * @param bounds:ruler bounds
	 * @param shiftPixels:horizontal shifting offset
	 */
	public void drawRuler(Canvas canvas, Rect bounds, float shiftPixels) {
		
		//text paint
		textPaint.setColor(textColor);
		textPaint.setTextSize(textSize);
		textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		// Labels are spaced so a three-digit label plus 20 px of gap fits between ticks; scale
		// must be positive or the step is not finite.
		int sampleInterval=(int) Math.ceil((textPaint.measureText("000")+20)/scale);
	
		barPaint.setColor(lineColor);
		barPaint.setStyle(Paint.Style.FILL);
		//horizontal line
		canvas.drawRect(bounds.left, bounds.bottom-baseOffset-barHalfHeight,bounds.right,bounds.bottom-baseOffset+barHalfHeight, barPaint);
		
		// Visible index range extended by one on each side so partly visible ticks at the edges
		// are still drawn; the first tick is the multiple of the interval at or before it.
		int ellipseLeft=(int) (-shiftPixels/scale)-1;
		int ellipseRight=Math.round((-shiftPixels+bounds.width())/scale)+1;
		for(int i=Math.floorDiv(ellipseLeft,sampleInterval)*sampleInterval;i<ellipseRight;i+=sampleInterval){
			//the tick
			float xPos=i*scale+shiftPixels+bounds.left;
			canvas.drawRect(xPos-1,bounds.bottom-baseOffset-tickHeight,xPos+1,bounds.bottom-baseOffset+tickHeight, barPaint);
			
			//the text
			canvas.drawText(formatNumber(i), xPos, bounds.bottom, textPaint);
		}
		
		bounds.centerX();
		
	}

	/**
	 * format the number
	 * @param i
	 * @return
	 */
	private static String formatNumber(long i) {
		return String.valueOf(i);
	}

}
