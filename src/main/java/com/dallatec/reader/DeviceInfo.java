/*
 * Maps seven short key codes, such as T01, to label strings. The ENTRIES pairs are copied into a
 * static raw HashMap once, when the class is loaded, and getInfo looks a key up there, giving null
 * for any code not in the table.
 */
package com.dallatec.reader;

import java.util.HashMap;

public final class DeviceInfo {

	public static final String KEY_MANUFACTURER = "T01";
	public static final String KEY_MODEL = "T02";
	public static final String KEY_OS = "T03";
	public static final String KEY_OS_VERSION = "T04";
	public static final String KEY_CLIENT_TYPE = "T05";
	public static final String KEY_CLIENT_VERSION = "T06";
	public static final String KEY_LIB = "T07";

	final static String[][] ENTRIES = {
			{ KEY_MANUFACTURER, "\u5236\u9020\u5546" },
			{ KEY_MODEL, "\u578b\u53f7" },
			{ KEY_OS, "\u64cd\u4f5c\u7cfb\u7edf" },
			{ KEY_OS_VERSION, "\u64cd\u4f5c\u7cfb\u7edf\u7248\u672c\u53f7" },
			{ KEY_CLIENT_TYPE, "\u5ba2\u6237\u7aef\u7c7b\u578b" },
			{ KEY_CLIENT_VERSION, "\u5ba2\u6237\u7aef\u7248\u672c\u53f7" },
			{ KEY_LIB, "ECG_LIB" } };
	static HashMap lookup = null;
	static {
		lookup = new HashMap();
		for (String[] ss : ENTRIES) {
			// Each pair is key then label, and a repeated key would replace the earlier label.
			lookup.put(ss[0], ss[1]);
		}
	}

	private static String getInfo(String key) {
		return (String) lookup.get(key);

	}

}
