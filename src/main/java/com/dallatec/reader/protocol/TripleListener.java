/*
 * Callback that receives three shorts decoded together from one six-byte group of a TYPE_TRIPLE
 * payload.
 */
package com.dallatec.reader.protocol;

public interface TripleListener {

	/**
	 * 处理3个short
	 */
	void onTriple(short value1, short value2, short value3);
}
