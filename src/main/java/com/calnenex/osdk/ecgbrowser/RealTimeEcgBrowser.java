/*
 * A real-time ECG view that scrolls each lead's waveform across a millimetre grid at the current
 * speed and gain. Incoming packets go through ecgPackage into a ring buffer per lead, and
 * drawFrame reads those buffers on every frame. The buffer holds one screen width of samples: the
 * rect width times samplesPerPixel. rebuildChannels recreates it whenever the layout, density,
 * speed or lead count changes. Before the first layout the size is 0 and no buffer exists, so
 * packets that arrive then are dropped. Touch events go to the gesture handler, whose callbacks
 * change the scale, while a single-finger drag is reported through onScrolled.
 */
package com.calnenex.osdk.ecgbrowser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.calnenex.osdk.ecgbrowser.a.EcgGrid;

import java.util.Arrays;

/**
 * 实时心电浏览控件：按设定的走速和增益，在心电网格上滚动绘制每个导联的波形
 */
public class RealTimeEcgBrowser extends BaseEcgSurfaceView implements EcgBrowserInterface, ViewActionListener {

	/* 毫米到像素的换算 */
	MmInchConverter dpiConverter = new MmInchConverter();
	/* 走速与增益 */
	private Scale scale;
	private EcgGrid grid = new EcgGrid();
	private WavePainter wavePainter = new WavePainter();
	private TouchGestureHandler gestureHandler = new TouchGestureHandler();
	private EcgBrowserInteractive ecgBrowserInteractive;
	/* 每个导联一个环形缓冲，长度为一屏宽度的采样数 */
	private ChannelBuffer channels;
	/**
	 * Only grows: ecgPackage raises it when a wider packet arrives, and nothing shown lowers it.
	 */
	private int leadCount = 1;
	/* 波形区域 */
	private Rect rect = new Rect();
	/* 导联行的纵向偏移 */
	int yOffset = 0;
	/* 一个导联行的高度，0 为平分高度 */
	private int samplePixels = 0;
	private boolean openTouch = true;
	/**
	 * The last x of a single-pointer event, or NaN after a multi-pointer event, so the first move
	 * after a pinch does not scroll.
	 */
	private float dragX = Float.NaN;

	private Paint wavePaint = new Paint();
	private Paint standPaint = new Paint();
	private int leadTagColor = Color.WHITE;
	private boolean gridVisible = true;
	private boolean speedGainVisible = true;
	private boolean standRectVisible = true;
	/* 字体大小，单位毫米 */
	private float speedGainFontSize = 2.5f;

	public RealTimeEcgBrowser(Context context) {
		this(context, null, 0);
	}

	public RealTimeEcgBrowser(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RealTimeEcgBrowser(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Horizontal dpi is the starting value; setScreenDPI replaces it.
		dpiConverter.setDpi(getResources().getDisplayMetrics().xdpi);
		scale = new Scale(dpiConverter.getXPixelsPerMm());
		gestureHandler.setListener(this);
		wavePaint.setAntiAlias(true);
		setEcgColor(Color.GREEN);
		setStandLineColor(Color.YELLOW);
		setGridColor(0xFF884444, 0xFF442222);
		paint.setAntiAlias(true);
	}

	@Override
	public void setScreenDPI(float screenDPI) {
		dpiConverter.setDpi(screenDPI);
		scale.setDensity(dpiConverter.getXPixelsPerMm());
		// A new density changes samplesPerPixel, so the buffer width may change too.
		rebuildChannels();
	}

	@Override
	public void setScreenDPI(float screenDPI, int is_land, int screenSize) {
		// The orientation and screen-size arguments are ignored.
		setScreenDPI(screenDPI);
	}

	@Override
	public void setSpeedAndGain(float speed, float gain) {
		scale.setGainAndSpeed(gain, speed);
		rebuildChannels();
	}

	public Scale getScale() {
		return scale;
	}

	@Override
	public void setEcgBrowserInteractive(EcgBrowserInteractive ecgBrowserInteractive) {
		this.ecgBrowserInteractive = ecgBrowserInteractive;
	}

	@Override
	public void setSample(int pixels) {
		samplePixels = pixels;
		// Row height sets the scroll range, so the old offset is reset to the top.
		yOffset = 0;
	}

	@Override
	public void setOpenTouch(boolean bool) {
		openTouch = bool;
	}

	@Override
	public void setEcgColor(int colorInt) {
		wavePaint.setColor(colorInt);
	}

	@Override
	public void setTagColor(int colorInt) {
		leadTagColor = colorInt;
	}

	public int getLeadTagColor() {
		return leadTagColor;
	}

	@Override
	public void setGridColor(int largeGridColor, int smallGridColor) {
		// EcgGrid takes the small colour first, the reverse of this method's order.
		grid.setColors(smallGridColor, largeGridColor);
	}

	@Override
	public void ecgPackage(int[] packet) {
		// Example: with one lead, a 3-value packet sets leadCount to 3, and the rebuild replaces
		// the buffer, so earlier samples are lost.
		if (packet.length > leadCount) {
			leadCount = packet.length;
			rebuildChannels();
		}
		ChannelBuffer buffer = channels;
		if (buffer != null) {
			// 导联数不足的包（如基准线）补 0
			buffer.pushSamples(packet.length < buffer.channels.length
					? Arrays.copyOf(packet, buffer.channels.length) : packet);
		}
	}

	@Override
	public void showFps(boolean bool) {
		setShowFPS(bool);
	}

	@Override
	public void clearEcg() {
		ChannelBuffer buffer = channels;
		if (buffer != null) {
			buffer.resetAll();
		}
	}

	@Override
	public void setSpeedGainVisible(boolean bool) {
		speedGainVisible = bool;
	}

	@Override
	public void setSpeedGainFontSize(float fontSize) {
		speedGainFontSize = fontSize;
	}

	public float getSpeedGainFontSize() {
		return speedGainFontSize;
	}

	@Override
	public void setStandRectVisible(boolean bool) {
		standRectVisible = bool;
	}

	@Override
	public void setStandLineColor(int color) {
		standPaint.setColor(color);
	}

	public int getStandLineColor() {
		return standPaint.getColor();
	}

	@Override
	public void setGridVisible(boolean bool) {
		gridVisible = bool;
	}

	@Override
	public void setSavePower(boolean bool) {
		// Power saving halves the frame rate from 50 to 25.
		setFPS(bool ? 25 : 50);
	}

	/**
	 * 一屏宽度能容纳的采样数，布局前为 0
	 */
	public float getNewChannelWidth() {
		ChannelBuffer buffer = channels;
		return buffer == null ? 0 : buffer.bufferSize;
	}

	public Rect getRect() {
		return rect;
	}

	/**
	 * 宽度、走速或导联数改变时重建缓冲
	 */
	private void rebuildChannels() {
		// The cast truncates; a 1000 px wide rect with samplesPerPixel 0.5 gives 500 samples.
		int size = (int) (rect.width() * scale.samplesPerPixel);
		ChannelBuffer buffer = channels;
		// An unchanged size and lead count keep the existing buffer and its data, and a size of 0
		// before layout leaves channels as it is.
		if (size <= 0 || (buffer != null && buffer.bufferSize == size && buffer.channels.length == leadCount)) {
			return;
		}
		buffer = new ChannelBuffer(leadCount, size);
		// 滚动显示：最早的采样在左，最新的在右
		buffer.setAllLinear(false);
		channels = buffer;
		onChannelChanged();
	}

	private float getRowHeight(int leads) {
		// A fixed row height wins; otherwise rows split the height evenly, e.g. 600 px over 3
		// leads gives 200.
		return samplePixels > 0 ? samplePixels : (float) rect.height() / leads;
	}

	/**
	 * The offset stays between 0 and the negative overflow; with fixed 300 px rows, 3 leads and a
	 * 600 px view, yOffset - dy must stay within -300 to 0.
	 */
	boolean canScroll(float dy) {
		ChannelBuffer buffer = channels;
		float y = yOffset - dy;
		return buffer != null && y <= 0
				&& y >= rect.height() - getRowHeight(buffer.channels.length) * buffer.channels.length;
	}

	void checkOnDrawing() {
		// the page follows a rate set through getScale()
		rebuildChannels();
	}

	/**
	 * 重新装载数据的钩子
	 */
	protected void reloadPackages() {
	}

	protected void onChannelChanged() {
	}

	protected void onScrolled(float dx) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!openTouch) {
			// With touch off the base view handles the event and no gestures or drags are
			// reported.
			return super.onTouchEvent(event);
		}
		gestureHandler.handleTouch(event);
		// 单指横向拖动
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !Float.isNaN(dragX)) {
			// dx is positive when the finger moves left.
			onScrolled(dragX - event.getX());
		}
		// Updated on every event, so each move is measured from the previous one.
		dragX = event.getPointerCount() == 1 ? event.getX() : Float.NaN;
		return true;
	}

	@Override
	public void onLeftTap() {
	}

	@Override
	public void onCenterTap() {
	}

	@Override
	public void zoomInHorizontal() {
		scale.increaseSpeed();
		onScaleChanged();
	}

	@Override
	public void zoomOutHorizontal() {
		scale.decreaseSpeed();
		onScaleChanged();
	}

	@Override
	public void zoomInVertical() {
		scale.increaseGain();
		onScaleChanged();
	}

	@Override
	public void zoomOutVertical() {
		scale.decreaseGain();
		onScaleChanged();
	}

	private void onScaleChanged() {
		rebuildChannels();
		if (ecgBrowserInteractive != null) {
			// The int casts drop any fractional part of gain and speed.
			ecgBrowserInteractive.onChangeGainAndSpeed((int) scale.gain, (int) scale.speed);
		}
	}

	@Override
	public void surfaceCreated() {
	}

	@Override
	public void changeSize() {
		changeLayout();
	}

	@Override
	public void changeLayout() {
		rect.set(0, 0, getWidth(), getHeight());
		gestureHandler.bounds.set(rect);
		rebuildChannels();
	}

	@Override
	public void surfaceDestroyed() {
	}

	@Override
	public void drawFrame(Canvas canvas) {
		// Clears to transparent so the previous frame does not remain under the new one.
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		if (gridVisible) {
			// Grid cells are 1 mm in pixels on both axes.
			float step = dpiConverter.toPixel(1f);
			grid.setSteps(step, step);
			grid.setBounds(rect.width(), rect.height(), rect.top, rect.bottom);
			grid.draw(canvas);
		}
		ChannelBuffer buffer = channels;
		if (buffer == null) {
			return;
		}
		wavePainter.setValueScale((float) scale.gainPixelsScaled);
		wavePainter.setXStep(scale.pixelsPerSample);
		float textSize = dpiConverter.toPixel(speedGainFontSize);
		paint.setTextSize(textSize);
		paint.setColor(leadTagColor);
		paint.setTextAlign(Paint.Align.LEFT);
		float rowHeight = getRowHeight(buffer.channels.length);
		for (int i = 0; i < buffer.channels.length; i++) {
			// Each baseline sits mid-row: with top 0, offset 0 and 200 px rows, lead 2 is at 300.
			int baseY = (int) (rect.top + yOffset + rowHeight * i + rowHeight / 2);
			wavePainter.drawClippedSegments(canvas, buffer.channels[i], rect.left, rect.right, rect.left, baseY, wavePaint);
			if (standRectVisible) {
				drawStandRect(canvas, rect.left, baseY);
			}
			// baseY - rowHeight / 2 is the row's top edge, so the label sits two text heights
			// below it.
			canvas.drawText("CH" + (i + 1), rect.left + textSize, baseY - rowHeight / 2 + textSize * 2, paint);
		}
		if (speedGainVisible) {
			paint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(scale.speed + Scale.MM_PER_SEC + "  " + scale.gain + Scale.MM_PER_MV,
					rect.right - textSize, rect.top + textSize * 2, paint);
		}
	}

	/**
	 * 标准定标框：1 mV 高，0.2 s 宽
	 */
	private void drawStandRect(Canvas canvas, int left, int baseY) {
		// speed times 0.2 s gives millimetres; at a speed of 25 that is 5 mm before conversion to
		// pixels.
		float width = dpiConverter.toPixel(scale.speed * 0.2f);
		float top = (float) (baseY - scale.gainPixels);
		// The path runs flat for a quarter of the width, rises to the 1 mV height, runs flat for
		// half the width, drops back, and runs flat for the last quarter.
		Path path = new Path();
		path.moveTo(left, baseY);
		path.lineTo(left + width / 4, baseY);
		path.lineTo(left + width / 4, top);
		path.lineTo(left + width * 3 / 4, top);
		path.lineTo(left + width * 3 / 4, baseY);
		path.lineTo(left + width, baseY);
		standPaint.setStyle(Paint.Style.STROKE);
		standPaint.setStrokeWidth(2f);
		canvas.drawPath(path, standPaint);
	}
}
