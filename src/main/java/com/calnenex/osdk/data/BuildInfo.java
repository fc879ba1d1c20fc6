/*
 * Holds the SDK build tag and build date as string constants.
 */
package com.calnenex.osdk.data;

public final class BuildInfo {
	
	// SDK 构建信息
	public final static String SDK_BUILD_TAG = "201509(na)";
	public final static String SDK_BUILD_DATE = "20150924";
}
