/*
 * Callback interface with one no-argument reset notification, onReset.
 */
package com.dallatec.reader.protocol;

public interface ResetListener {

	/**
	 * 复位
	 */
	void onReset();
}
