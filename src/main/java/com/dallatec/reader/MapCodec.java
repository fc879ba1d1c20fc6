/*
 * Encodes a HashMap by delegating to XmlMapCodec.encode. formatEntries reads the entries as String
 * pairs and formats each one as [key:value] followed by CRLF.
 */
package com.dallatec.reader;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MapCodec {
    public static byte[] encode(HashMap map) {
        return XmlMapCodec.encode(map);
    }

    private static void formatEntries(HashMap map) {
        MapCodec.class.getSimpleName();

        StringBuffer buffer = new StringBuffer();
        for (Map.Entry<String, String> entry : (Set<Map.Entry>)map.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            buffer.append("[" + key + ":" + value + "]\r\n");
        }
    }
}
