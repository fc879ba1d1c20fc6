package com.calnenex.osdk.ecgbrowser;

/**
 * 功能:绘图接口
 * 
 */
public interface EcgBrowserInterface {

	/**
	 * 设置屏幕的DPI参数，最好在最开始调用
	 * 
	 * @param screenDPI 屏幕的dpi
	 */
	void setScreenDPI(float screenDPI);

	/**
	 * 设置屏幕的DPI参数，最好在最开始调用
	 * 
	 * @param screenDPI 屏幕的dpi
	 */
	void setScreenDPI(float screenDPI,int is_land,int screenSize);

	/**
	 * 设置网格的显示速度和密度
	 *
	 * @param speed mm/s
	 * @param gain  mv/mm
	 */
	void setSpeedAndGain(float speed, float gain);

	/**
	 * 设置监听接口。能够监听到外部的速度改变和增益改变的时间。
	 *
	 * @param ecgBrowserInteractive
	 */
	void setEcgBrowserInteractive(EcgBrowserInteractive ecgBrowserInteractive);

	/**
	 * 设置正常一条线占用的像素数目
	 *
	 * @param pixels 像素数目
	 */
	void setSample(int pixels);

	/**
	 * 设置触摸
	 *
	 * @param bool
	 */
	void setOpenTouch(boolean bool);

	/**
	 * 设置主线条的颜色(中央横线的颜色）
	 *
	 * @param colorInt
	 */
	void setEcgColor(int colorInt);

	/**
	 * 设置通道名称颜色
	 *
	 * @param colorInt
	 */
	void setTagColor(int colorInt);

	/**
	 * 设置坐标系的颜色(大方块代表的颜色和小方块代表的颜色）
	 *
	 * @param largeGridColor 大方块的颜色
	 * @param smallGridColor 小方块的颜色
	 */
	void setGridColor(int largeGridColor, int smallGridColor);

	/**
	 * 读入新包
	 *
	 * @param packet 包
	 */
	void ecgPackage(int[] packet);

	/**
	 * 显示支持帧率
	 *
	 * @param bool
	 */
	void showFps(boolean bool);

	/**
	 * 清除数据
	 */
	void clearEcg();

	/**
	 * 是否显示速度和增益
	 *
	 * @param bool
	 */
	void setSpeedGainVisible(boolean bool);

	/**
	 * 设置速度和增益的字体大小
	 *
	 * @param fontSize 字体大小，相对于密度归一的大小
	 */

	void setSpeedGainFontSize(float fontSize);

	/**
	 * 是否显示标准定位框,级基准点
	 *
	 * @param bool
	 */
	void setStandRectVisible(boolean bool);

	/**
	 * 设置基准线条的颜色
	 *
	 * @param color
	 */
	void setStandLineColor(int color);

	/**
	 * 设置网格显示还是隐藏
	 *
	 * @param bool
	 */
	void setGridVisible(boolean bool);

	/**
	 * 设置是否保留能量
	 *
	 * @param bool
	 */
	void setSavePower(boolean bool);
}
