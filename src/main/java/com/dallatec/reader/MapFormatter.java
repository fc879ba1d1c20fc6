/*
 * Turns a map of strings into readable text lines and declares the shape of a decoder that turns
 * bytes into such a map.
 */
package com.dallatec.reader;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class MapFormatter {
	interface MapDecoder {
		HashMap decode(byte[] data);
	}

	private static String toText(HashMap map) {
		StringBuffer text = new StringBuffer();
		Iterator iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			String key = (String) entry.getKey();
			String value = (String) entry.getValue();
			// Each entry gives one line such as [id:42] ended by CR LF; an empty map gives an
			// empty string.
			text.append("[" + key + ":" + value + "]\r\n");
		}
		return text.toString();
	}
}
