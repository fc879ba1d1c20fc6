/*
 * Callback that receives the five decoded settings values, widened to int.
 */
package com.dallatec.reader.protocol;

public interface SettingsListener {

	/**
	 * 设置命令
	 */
	void onSettings(int param_0, int param_1, int param_2, int param_3, int param_4);
}
