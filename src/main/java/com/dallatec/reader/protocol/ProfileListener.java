/*
 * Callback that receives each EcgRecord once ProfileDecoder has decoded the whole payload.
 */
package com.dallatec.reader.protocol;

public interface ProfileListener {

	/**
	 * 当取心电数据时
	 */
	void onProfile(EcgRecord record);

}
