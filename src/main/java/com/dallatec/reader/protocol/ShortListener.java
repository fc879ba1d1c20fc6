/*
 * Callback that receives single shorts decoded from TYPE_SHORT packets, one per call.
 */
package com.dallatec.reader.protocol;

public interface ShortListener {

	/**
	 * 处理短整型
	 */
	void onShort(short data);
}
