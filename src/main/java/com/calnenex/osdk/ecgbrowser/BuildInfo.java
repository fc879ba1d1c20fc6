package com.calnenex.osdk.ecgbrowser;

/**
 *  build date and version
 */
public final class BuildInfo {
	/**
	 * Fixed at build time, in yyyyMMdd form.
	 */
	public static final String buildDate="20151202";
	public static final String versionName = "1.1";

}
