/*
 * Shows a window of ECG data read from a DataSourceReader on top of RealTimeEcgBrowser, with a
 * scrollbar strip that marks the visible part of the source and a time ruler. Every move request
 * (setDataSourceReader, setOffsetTimeTo, moveX, reloadPackages) ends in setOffsetPackageTo, which
 * only stores the wanted package in targetPackage. checkOnDrawing compares targetPackage with
 * lastPackage and, when they differ, loadPackagesAt reads the window around the target, feeds each
 * packet to ecgPackage and sets the scrollbar indices and scrollOffset. drawFrame then paints the
 * scrollbar and ruler from that state. Without a reader, move requests return false.
 */
package com.calnenex.osdk.ecgbrowser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 基于数据源的心电浏览控件：支持时间标尺、横向滚动条和横向移动
 */
public class DataSourceEcgBrowser extends RealTimeEcgBrowser {

	/* 横向滚动条 */
	private WaveRenderer scrollbar = new WaveRenderer();
	/* 标尺 */
	private TimeRuler timeRuler = new TimeRuler();
	/* 是否显示时间标尺 */
	private boolean showTimeString = true;

	/* 数据源 */
	private DataSourceReader dataSourceReader;
	/* 数据源中的指针 */
	private DataSourceIndex dataSourceIndex;
	/* 需要绘制的数据包,原子性 */
	AtomicLong targetPackage = new AtomicLong(-1);
	/* 上次绘制的数据包,原子性 */
	AtomicLong lastPackage = new AtomicLong(-1);

	/**
	 * Horizontal pixel shift handed to the time ruler. loadPackagesAt sets it to 0 when the
	 * channel is wider than the source, and otherwise to minus the left edge of the loaded window
	 * in pixels.
	 */
	private float scrollOffset = 0;

	// 标尺
	public boolean isShowTimeString() {
		return showTimeString;
	}

	public void setShowTimeString(boolean showTimeString) {
		this.showTimeString = showTimeString;
	}

	public DataSourceEcgBrowser(Context context) {
		this(context, null, 0);
	}

	public DataSourceEcgBrowser(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DataSourceEcgBrowser(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setMyScrollbarColor(Color.WHITE, 0x44FF0000);
	}

	/**
	 * 指示器的更新
	 * 
	 * @param indexer
	 */
	public void setDataSourceIndex(DataSourceIndex indexer) {
		this.dataSourceIndex = indexer;
	}

	/**
	 * 设置数据源
	 * 
	 * @param dataSourceReader
	 */
	public void setDataSourceReader(DataSourceReader dataSourceReader) {
		this.dataSourceReader = dataSourceReader;
		// The reader's sample unit becomes the scale resolution. A null reader throws
		// NullPointerException here, after the field has already been set.
		getScale().setResolution(dataSourceReader.getSample());
		// 移动包到0,加载数据包
		// Resetting last makes the new source load even where package 0 is already shown.
		lastPackage.set(-1);
		setOffsetPackageTo(0);
	}

	/**
	 * 移动到指定的时间
	 * 
	 * @param second
	 *            单位为秒
	 */
	public boolean setOffsetTimeTo(int second) {

		if (dataSourceReader == null) {
			return false;
		}

		if (second == -1) {
			return setOffsetPackageTo(-1);
		}

		// getSample is used as packages per second, so 3 seconds at a sample of 250 targets
		// package 750. Out-of-range results make setOffsetPackageTo return false.
		int unit_packetTime = dataSourceReader.getSample();
		long offsetPackage = second * unit_packetTime;

		return setOffsetPackageTo(offsetPackage);

	}

	/**
	 * 移动到指定的包,如果包的位置非法，返回false。
	 * 
	 * @param offsetPackage
	 *            如果为-1，则代表移动到最后的位置
	 */
	public boolean setOffsetPackageTo(long offsetPackage) {

		if (dataSourceReader == null) {
			return false;
		}

		long packageCount = dataSourceReader.getPackageNum();

		// The accepted range is -1 to packageCount - 1. With zero packages, -1 still passes and
		// resolves back to -1, so true is returned while nothing can load.
		if (offsetPackage < -1 || offsetPackage >= packageCount) {
			return false;
		}

		if (offsetPackage == -1) {
			offsetPackage = packageCount - 1;
		}

		// Only records the request; the read happens later, when checkOnDrawing sees targetPackage
		// differ from lastPackage.
		targetPackage.set(offsetPackage);

		return true;
	}

	/**
	 * 移动到offsetPackage 代表的位置。
	 */
	private void loadPackagesAt(long offsetPackage) {

		if (dataSourceReader == null) {
			return;
		}

		long numberOfPackages = dataSourceReader.getPackageNum();

		if (offsetPackage < 0 || offsetPackage > numberOfPackages - 1) {
			return;
		}

		// The window is channel-width packages wide, centred on the target and clamped to the
		// source. With width 1000 and 5000 packages, target 3000 gives 2500 to 3500 with centre
		// 3000, target 4800 gives 4000 to 5000, and target 100 gives 0 to 1000 with centre 500.
		float widthFloat = this.getNewChannelWidth();

		long offsetRightFloat = (long) (Math.min((long) (numberOfPackages
				- widthFloat / 2f), offsetPackage) - widthFloat / 2f);
		long offsetLeftFloat = offsetRightFloat < 0 ? 0 : offsetRightFloat;
		long offFloat = (long) (offsetLeftFloat + widthFloat / 2f);
		long rightFloat = Math.min((long) (offsetLeftFloat + widthFloat),
				numberOfPackages);

		// Read indices are package positions divided by the sample unit. With a sample of 250, the
		// window 2500 to 3500 reports centre 12, left 10 and right 14.
		int packetSample = dataSourceReader.getSample();
		int offReadIndex = (int) (offFloat / packetSample);
		int leftReadIndex = (int) (offsetLeftFloat / packetSample);
		int rightReadIndex = (int) (rightFloat / packetSample);

		long from = offsetLeftFloat;
		int length = (int) (rightFloat - offsetLeftFloat);

		// 更新位置数据
		dataSourceReader.updateIndex(offReadIndex);
		scrollbar.startIndex = (int) offsetLeftFloat;
		scrollbar.endIndex = (int) rightFloat;

		// 指示器作用
		markUpdated(offReadIndex, leftReadIndex, rightReadIndex);
		// 读取数据
		ArrayList list = dataSourceReader.read(from, length);

		for (Object object : list) {
			int[] values = (int[]) object;
			ecgPackage(values);
		}
		
		// 读完，绘制基准线
		int drawLeft = (int) (widthFloat - numberOfPackages);
		// When the channel is wider than the whole source, the gap is filled with single zero
		// packets and the ruler is not shifted; for example, width 1000 and 600 packages give 400
		// zero packets. Otherwise the ruler shifts by the window start in pixels, so 2 pixels per
		// sample and left 2500 give -5000.
		if (drawLeft > 0) {
			for (int i = 0; i < drawLeft; i++) {
				int[] values = new int[] { 0 };
				ecgPackage(values);
			}
			scrollOffset = 0;
		} else {
			// 剩余位置
			scrollOffset = getScale().pixelsPerSample * -offsetLeftFloat;
		}

	}

	/**
	 * 数据变化伴随指示器更新
	 * 
	 * @param offReadIndex
	 * @param leftReadIndex
	 * @param rightReadIndex
	 */
	private void markUpdated(int offReadIndex, int leftReadIndex,
			int rightReadIndex) {
		if (dataSourceIndex != null) {
			dataSourceIndex.updateIndex(offReadIndex, leftReadIndex,
					rightReadIndex);
		}
	}

	/**
	 * Runs the superclass check first. It then does inline the same steps as
	 * rebuildBufferIfNeeded, updateScrollbarBounds and updateRulerPaint.
	 */
	@Override
	public void checkOnDrawing() {
		super.checkOnDrawing();

		// 防止新的通道数为0，然后报错
		if (!(getNewChannelWidth() <= 0)) {
			// 检测包是否已经改变移动到Index
			long current = targetPackage.get();
			long last = lastPackage.get();

			if (current != last) {
				// lastPackage is set before loading so the same target is not loaded twice. A
				// request that arrives during the load leaves the two values different and is
				// picked up on the next check.
				lastPackage.set(current);
				loadPackagesAt(current);
			}
		}

		// 更新标尺参数

		// 基准线下划的高度
		float tickHight = dpiConverter.toPixel(0.15F);

		float standRectHeight = dpiConverter.toPixel(0.5F);

		if (dataSourceReader != null) {
			long pkgNum = dataSourceReader.getPackageNum();
			Rect measure = getRect();
			int left = measure.left;
			int top = measure.top;
			int right = measure.right;
			int bottom = (int) (measure.top + standRectHeight);
			// The strip spans the view's width along its top edge and is dpiConverter.toPixel(0.5)
			// tall. Until a reader is set, the bounds keep their previous value.
			scrollbar.bounds.set(new Rect(left, top, right, bottom));
			scrollbar.totalCount = (int) pkgNum;
			scrollbar.padding = (int) tickHight;
		}

		float gridTitleSize = dpiConverter.toPixel(getSpeedGainFontSize());
		timeRuler.textSize = gridTitleSize;
		timeRuler.lineColor = getStandLineColor();
		timeRuler.textColor = getLeadTagColor();
		float realPixel = getScale().density * getScale().speed;
		timeRuler.scale = realPixel;
		float realTickHeight = dpiConverter.toPixel(0.15F);
		timeRuler.barHalfHeight = realTickHeight;
		float realTickOffset = dpiConverter.toPixel(2.5F);
		timeRuler.baseOffset = realTickOffset;
		float realTickUint = dpiConverter.toPixel(0.5F);

		timeRuler.tickHeight = realTickUint;

	}

	/**
	 * 更新标尺的绘制参数
	 */
	private void updateRulerPaint() {
		float gridTitleSize = dpiConverter.toPixel(getSpeedGainFontSize());
		timeRuler.textSize = gridTitleSize;
		timeRuler.lineColor = getStandLineColor();
		timeRuler.textColor = getLeadTagColor();
		float realPixel = getScale().density * getScale().speed;
		timeRuler.scale = realPixel;
		float realTickHeight = dpiConverter.toPixel(0.15F);
		timeRuler.barHalfHeight = realTickHeight;
		float realTickOffset = dpiConverter.toPixel(2.5F);
		timeRuler.baseOffset = realTickOffset;
		float realTickUint = dpiConverter.toPixel(0.5F);
		timeRuler.tickHeight = realTickUint;
	}

	/**
	 * 更新滚动条的位置参数
	 */
	private void updateScrollbarBounds() {
		float tickHight = dpiConverter.toPixel(0.15F);
		float standRectHeight = dpiConverter.toPixel(0.5F);

		if (dataSourceReader == null) {
			return;
		}

		long pkgNum = dataSourceReader.getPackageNum();
		Rect measure = getRect();
		int left = measure.left;
		int top = measure.top;
		int right = measure.right;
		int bottom = (int) (measure.top + standRectHeight);
		scrollbar.bounds.set(new Rect(left, top, right, bottom));
		scrollbar.totalCount = (int) pkgNum;
		scrollbar.padding = (int) tickHight;
	}

	/**
	 * 自定义颜色
	 * 
	 * @param color
	 *            滚动条的颜色
	 * @param barColor
	 *            滚动条滑块的颜色
	 */
	public void setMyScrollbarColor(int color, int barColor) {
		this.scrollbar.setColors(color, barColor);
	}

	/**
	 * 重新进行包的装填和读入
	 */
	private void rebuildBufferIfNeeded() {

		// 防止新的通道数为0，然后报错
		float widthFloat = this.getNewChannelWidth();

		// With a non-positive channel width no window can be computed, so loading waits for a
		// later call.
		if (widthFloat <= 0) {
			return;
		}

		// 检测包是否已经改变移动到Index
		long current = targetPackage.get();
		long last = lastPackage.get();

		if (current == last) {
			return;
		}

		lastPackage.set(current);
		loadPackagesAt(current);

	}

	/**
	 * Clearing lastPackage and re-requesting the current target forces a reload even though the
	 * target did not move. If nothing was requested yet (target -1) and the source has packages,
	 * this moves to the last package.
	 */
	@Override
	protected final void reloadPackages() {
		long current = targetPackage.get();
		lastPackage.set(-1);
		setOffsetPackageTo(current);
	}

	@Override
	protected final void onChannelChanged() {
		super.onChannelChanged();
		reloadPackages();
	}

	@Override
	protected final void onScrolled(float value) {
		super.onScrolled(value);
		moveX(value);
	}

	public boolean moveX(float deltaX) {
		// Pixels become packages through samplesPerPixel, truncated toward zero: target 3000, a
		// 50-pixel drag and 2 samples per pixel give 3100.
		long target = (long) (targetPackage.get() + deltaX
				* getScale().samplesPerPixel);

		// A drag past either end stops at the first or the last package.
		if (target < 0) {
			target = 0;
		}
		if (dataSourceReader != null && target >= dataSourceReader.getPackageNum()) {
			target = dataSourceReader.getPackageNum() - 1;
		}

		return setOffsetPackageTo(target);
	}

	public boolean moveY(float deltaY) {

		// Shifts the inherited yOffset opposite to deltaY, and only when canScroll allows it.
		if (this.canScroll(deltaY)) {
			yOffset = (int) (yOffset - deltaY);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void drawFrame(Canvas canvas) {
		super.drawFrame(canvas);

		// 绘制外框

		canvas.drawRect(scrollbar.bounds, scrollbar.highlightPaint);

		// 绘制滑块
		Rect bounds = scrollbar.bounds;
		int totalCount = scrollbar.totalCount;
		int padding = scrollbar.padding;
		Rect highlightRect;
		// No slider is drawn while totalCount is zero or less, which also avoids dividing by zero.
		// The slider maps package indices onto the padded width: width 1000, padding 3, 5000
		// packages and a window of 2500 to 3500 give x from 500 to 698.
		if (totalCount <= 0) {
			highlightRect = null;
		} else {
			int end = Math.min(totalCount, scrollbar.endIndex);
			int start = Math.max(0, scrollbar.startIndex);
			float unit = (float) (bounds.width() - padding - padding) / totalCount;
			highlightRect = new Rect((int) (bounds.left + padding + start * unit),
					bounds.top + padding, (int) (bounds.left + padding + end * unit),
					bounds.bottom - padding);
		}
		if (highlightRect != null) {
			canvas.drawRect(highlightRect, scrollbar.backgroundPaint);
		}

		if (showTimeString) {
			timeRuler.drawRuler(canvas, getRect(), scrollOffset);
		}

	}

	/**
	 * Receives the centre, left and right read indices computed in loadPackagesAt.
	 */
	public static interface DataSourceIndex {
		/**
		 * 待读入的包和包头
		 * 
		 */
		public void updateIndex(int current, int offset, int shouldRead);
	}

	/**
	 * getSample serves as the scale resolution, the per-second factor in setOffsetTimeTo and the
	 * divisor for read indices. Each entry in the list returned by read must be an int[].
	 */
	public static interface DataSourceReader {
		/**
		 * 包的总数
		 */
		public long getPackageNum();

		/**
		 * 读取逻辑上定义的数据
		 * 
		 */
		public ArrayList read(long from, int length);

		/**
		 * 更新到某个位置
		 * 
		 * @param packageIndex
		 */
		public void updateIndex(int packageIndex);

		/**
		 * 包的单位
		 */
		public int getSample();

		/**
		 * 包开始的时间
		 */
		public long getDataStartTime();
	}
}
