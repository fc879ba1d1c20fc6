/*
 * Callback that receives one group of shorts, sized according to the packet type.
 */
package com.dallatec.reader.protocol;

public interface ShortArrayListener {

	/**
	 * 处理短整型阵列
	 */
	void onShorts(short[] data);
}
